package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import java.util.Properties;

/**
 * Base of the views of a cube element restricted by a subcube: the view is named and described as
 * the element it wraps.
 *
 * @param <ElementT> the type of the wrapped element
 */
public abstract class ASubCubeElement<ElementT extends IOlapElement> implements IOlapElement {

	private static final long serialVersionUID = 1L;

	/** The wrapped element. */
	protected final ElementT element;

	/**
	 * @param element the wrapped element
	 */
	protected ASubCubeElement(ElementT element) {
		this.element = element;
	}

	@Override
	public String getName() {
		return element.getName();
	}

	@Override
	public Properties getProperties() {
		return element.getProperties();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + element + "]";
	}

}
