package com.selsaren.chunk.direct.allocator.impl;

/**
 * Implementation of {@link IDirectMemoryChunkAllocator} based on Unsafe. It allows allocations
 * larger than a configurable threshold with "mmap".
 *
 */
public class MmapDirectChunkAllocator extends ADirectChunkAllocator {

  /**
   * Constructor
   */
  public MmapDirectChunkAllocator() {
    // Requests of at least MMAP_THRESHOLD bytes are mmapped; smaller ones use Unsafe.
    super(new MmapNativeMemoryAllocator());
  }
}
