package com.syvirel.fwk.types.impl;

import com.syvirel.fwk.types.IPluginValue;

import java.io.Serializable;

/**
 * Base class of the plugin values.
 */
public abstract class PluginValue implements IPluginValue, Serializable {

	/** UID */
	private static final long serialVersionUID = -4384283606003245207L;

	/** The name of the value, <code>null</code> if it has none */
	protected final String name;

	/**
	 * Creates a value without name.
	 */
	protected PluginValue() {
		this(null);
	}

	/**
	 * @param name The name of the value
	 */
	protected PluginValue(String name) {
		this.name = name;
	}

	@Override
	public abstract Object key();

	@Override
	public abstract String description();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " (key=" + key() + ")";
	}

}
