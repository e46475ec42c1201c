package com.syvirel.biz.pivot.cube.hierarchy.impl;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import java.util.Properties;

/**
 * Base of the named elements of a cube (members, measures), with their properties.
 */
public abstract class OlapElement implements IOlapElement, Cloneable {

	private static final long serialVersionUID = 1L;

	/** The name. */
	protected final String name;

	/** The properties, created on first use when none are given. */
	protected Properties properties;

	/**
	 * @param name the name
	 */
	protected OlapElement(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	@Override
	public Properties getProperties() {
		if (properties == null) {
			properties = new Properties();
		}
		return properties;
	}

	/**
	 * @return a field-by-field copy, sharing the properties
	 * @throws CloneNotSupportedException never, as elements are cloneable
	 */
	@Override
	protected Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

}
