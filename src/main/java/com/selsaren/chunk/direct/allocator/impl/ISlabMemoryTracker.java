package com.selsaren.chunk.direct.allocator.impl;

/**
 *
 * Interface for {@link SlabMemoryAllocator} to track memory allocation and
 * modes (cache or not)
 *
 *
 */
public interface ISlabMemoryTracker {

	/**
	 * @return true to use the cache or false otherwise
	 */
	public boolean useCache();

	/**
	 * @return the ratio of the total memory used to cache blocks
	 */
	public double getCacheRatio();

	/**
	 * @return the maximum memory that can be reserved
	 */
	public long getMaxMemory();

	/**
	 * Add memory as reserved
	 * 
	 * @param size the memory size
	 */
	public void addReservedMemory(long size);

	/**
	 * @return the reserved memory
	 */
	public long getReservedMemory();

	/**
	 * Add memory as available for caching
	 * 
	 * @param size the memory size
	 */
	public void addCacheMemory(long size);

	/**
	 * @return the available memory for caching
	 */
	public long getCacheMemory();

}
