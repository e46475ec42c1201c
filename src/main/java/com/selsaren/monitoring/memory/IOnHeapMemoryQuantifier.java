package com.selsaren.monitoring.memory;

import com.syvirel.fwk.types.IPluginValue;

/**
 * Plugin estimating the on-heap memory used by an inspected object, when it cannot be measured.
 *
 * @param <T> the type of the inspected objects
 */
public interface IOnHeapMemoryQuantifier<T> extends IPluginValue {

	/**
	 * Estimates the on-heap footprint of an object.
	 *
	 * @param inspected the inspected object
	 * @return the estimated on-heap size, in bytes
	 */
	long computeStatistics(T inspected);

}
