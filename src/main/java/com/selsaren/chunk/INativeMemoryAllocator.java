package com.selsaren.chunk;

/**
 * Allocator of native memory blocks.
 */
public interface INativeMemoryAllocator {

	/** Size in bytes of a memory page. */
	long PAGE_SIZE = 4096L;

	/**
	 * Allocates a block of native memory.
	 *
	 * @param bytes the size of the block in bytes
	 * @param nodeId the NUMA node on which to allocate
	 * @return the address of the block
	 */
	long allocateMemory(long bytes, int nodeId);

	/**
	 * Frees a block allocated by {@link #allocateMemory(long, int)}.
	 *
	 * @param address the address of the block
	 * @param bytes the size of the block, as given at its allocation
	 * @param numaNodeId the NUMA node of the block
	 */
	void freeMemory(long address, long bytes, int numaNodeId);

	/**
	 * @return the NUMA node on which this allocator allocates
	 */
	int getNode();

}
