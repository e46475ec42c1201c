package com.ixdaro.health.monitor.impl;

import com.selsaren.memory.impl.PlatformOperations;

/**
 * Checks on the resources of the JVM.
 */
public class JvmHealthCheck {

	/** Utility class */
	private JvmHealthCheck() {}

	/**
	 * @return The maximum size of the direct memory that the JVM may allocate, in bytes
	 */
	public static long getDirectMemorySize() {
		return PlatformOperations.getMaxDirectMemory();
	}

}
