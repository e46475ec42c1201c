/*
 * Supplies the slab allocator with its memory limit and block factory. The public constructor uses
 * the platform's maximum direct memory and the default ratio. Each factory call builds a
 * BlockAllocator sharing the parent's tracker. The space check compares a request against the
 * tracker's reserved total.
 */
package com.selsaren.chunk.direct.allocator.impl;

import com.selsaren.jmx.JmxAttribute;
import com.selsaren.memory.impl.PlatformOperations;
import com.selsaren.pool.IThreadPoolSelector;

/**
 * {@link ASlabMemoryAllocator} implementation based on Unsafe.
 *
 * <p>Its block allocator factory crafts {@link BlockAllocator}s.
 *
 */
@SuppressWarnings("javadoc")
public class SlabMemoryAllocator extends ASlabMemoryAllocator {

  public SlabMemoryAllocator(IThreadPoolSelector poolSelector) {
    this(PlatformOperations.getMaxDirectMemory(), RATIO, poolSelector);
  }

  protected SlabMemoryAllocator(
      long maxMemory, double cacheRatio, IThreadPoolSelector poolSelector) {
    super(maxMemory, cacheRatio, poolSelector);
  }

  @Override
  protected ASlabMemoryAllocator.IBlockAllocatorFactory createBlockAllocatorFactory(int nodeId) {
    return (size, blockSize, useHugePage) -> {
      // create the block allocator
      final BlockAllocator ba = new BlockAllocator(tracker, size, blockSize, useHugePage);
      // The block allocator is initialized here, before the factory returns it.
      ba.init();
      return ba;
    };
  }

  @Override
  protected boolean hasEnoughMemorySpace(long size) {
    // The comparison is strict: with a maximum of 100 and 60 reserved, a request of 40 is refused
    // and 39 is accepted.
    return size < tracker.getMaxMemory() - tracker.getReservedMemory();
  }

  @Override
  @JmxAttribute(desc = "Max Direct Memory")
  public String getMaxDirectMemory() {
    return super.getMaxDirectMemory();
  }
}
