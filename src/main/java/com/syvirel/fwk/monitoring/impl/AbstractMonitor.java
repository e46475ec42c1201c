package com.syvirel.fwk.monitoring.impl;

import java.util.Set;

/**
 * A monitor records measures and exposes indicators computed from them, each under a key.
 */
public abstract class AbstractMonitor {

	/** The name of the monitor */
	protected final String name;

	/**
	 * @param name The name of the monitor
	 */
	public AbstractMonitor(String name) {
		this.name = name;
	}

	/**
	 * @return The name of the monitor
	 */
	public String getName() {
		return name;
	}

	/**
	 * @return The keys of the indicators of the monitor
	 */
	public abstract Set<String> getSupportedKeys();

	/**
	 * @param key The key of an indicator
	 * @return The class of the value of the indicator
	 */
	public abstract Class<?> getIndicatorClass(String key);

	/**
	 * @param key The key of an indicator
	 * @return The value of the indicator, or <code>null</code> if the key is not supported
	 */
	public abstract Object getIndicator(String key);

	/**
	 * Clears the recorded measures.
	 */
	public abstract void reset();

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + name + "]";
	}

}
