package com.selsaren.chunk.direct.allocator.impl;

import java.util.concurrent.atomic.LongAdder;

/**
 * Class that keeps track of the memory availability in order for {@link SlabMemoryAllocator} to
 * decide whether to allocate a new slab or not and whether to use the cache.
 *
 *
 */
class SlabMemoryTracker implements ISlabMemoryTracker {

	protected final boolean cacheEnabled;

	protected final double cacheRatio;

	protected final long maxMemory;

	/**
	 * LongAdder gives cheap concurrent updates, but a sum may miss updates that are still in
	 * progress.
	 */
	protected final LongAdder reservedMemory = new LongAdder();

	protected final LongAdder cacheMemory = new LongAdder();

	/**
	 * Constructor
	 */
	public SlabMemoryTracker(boolean cacheEnabled, double cacheRatio, long maxMemory) {
		this.cacheEnabled = cacheEnabled;
		this.cacheRatio = cacheRatio;
		this.maxMemory = maxMemory;
	}

	@Override
	public long getMaxMemory() {
		return maxMemory;
	}

	@Override
	public double getCacheRatio() {
		return cacheRatio;
	}

	@Override
	public boolean useCache() {
		if (cacheEnabled) {
			// The cache is used while cached memory stays below cacheRatio of maxMemory. With max
			// 1000 and ratio 0.1, it is used until cached memory reaches 100. With maxMemory 0,
			// the quotient is NaN or infinite and the cache is never used.
			return (double) cacheMemory.sum() / (double) maxMemory < cacheRatio;
		} else {
			return false;
		}
	}

	@Override
	public void addReservedMemory(long size) {
		reservedMemory.add(size);
	}

	@Override
	public long getReservedMemory() {
		return reservedMemory.sum();
	}

	@Override
	public void addCacheMemory(long size) {
		cacheMemory.add(size);
	}

	@Override
	public long getCacheMemory() {
		return cacheMemory.sum();
	}

}
