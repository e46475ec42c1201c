package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.ISubCubeDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.dimension.IDimensionInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.util.Properties;

/**
 * 
 * Base implementation of an {@link ISubCubeDimension}
 *
 * @param <H> the base type of {@link IHierarchy}
 */
public abstract class ASubCubeDimension<H extends IHierarchy> implements ISubCubeDimension<H> {

	/** Serial version UID */
	private static final long serialVersionUID = -742976872437899971L;
	/**
	 * Wrapped dimension. Info, ordinal, name and properties are all read from it, so the sub-cube
	 * view reports the same identity as the base.
	 */
	protected final IDimension<? extends H> element;
	protected final IContext context;

	/**
	 * Build a sub-cube dimension
	 * 
	 * @param context      the context
	 * @param dim the dimension
	 */
	protected ASubCubeDimension(IContext context, IDimension<? extends H> dim) {
		this.element = dim;
		// Set before a subclass constructor body runs, so createSubCubeHierarchies can read it.
		this.context = context;
	}

	@Override
	public IDimensionInfo getDimensionInfo() {
		return element.getDimensionInfo();
	}

	@Override
	public int getOrdinal() {
		return element.getOrdinal();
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
	public IDimension<? extends H> getBaseDimension() {
		return element;
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " (" + element + ")";
	}

}
