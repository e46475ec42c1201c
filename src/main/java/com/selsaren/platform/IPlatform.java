package com.selsaren.platform;

import com.selsaren.platform.impl.JavaPlatform;

/**
 * The operations that depend on the platform the JVM runs on: processors, NUMA nodes and memory
 * mappings.
 */
public interface IPlatform {

	/** The platform the JVM runs on */
	IPlatform CURRENT_PLATFORM = new JavaPlatform();

	/**
	 * @return The number of processors available to the JVM
	 */
	int getProcessorCount();

	/**
	 * @return <code>true</code> if memory can be placed on given NUMA nodes
	 */
	boolean isNumaAvailable();

	/**
	 * @return The NUMA node on which the current thread runs
	 */
	int getCurrentNumaNode();

	/**
	 * Maps anonymous memory, filled with zeros.
	 *
	 * @param bytes The size of the memory, in bytes
	 * @return The address of the memory
	 * @throws OutOfMemoryError if the memory cannot be mapped
	 */
	long mmapAnon(long bytes);

	/**
	 * Unmaps memory given by {@link #mmapAnon(long)}.
	 *
	 * @param address The address of the memory
	 * @param bytes The size of the memory, in bytes
	 */
	void munmap(long address, long bytes);

}
