package com.selsaren.chunk.direct.allocator;

/**
 * Allocator that allocate on contiguous block of memory.
 */
public interface IBlockAllocator {

    /**
     * Value used to signify a failed allocation and a general invalid address.
     */
    long NULL_POINTER = -1;

    long size();

    /**
     * Allocates a new memory block.
     *
     * @return its address pointer or NULL_POINTER if the allocation failed. See {@link #hasCache()}.
     */
    long allocate();

    /**
     * Takes a pointer returned by allocate(); NULL_POINTER is never a valid block address.
     */
    void free(long pointer);

    void release();

    /**
     * @return if the allocator can have multiple tries on successive allocations, {@link #cacheEvictOperation(long)}, ...
     */
    boolean hasCache();

    /**
     * Evicts a block from the cache and returns its address pointer, or {@link #NULL_POINTER} if the eviction failed
     * or the cache contains no block.
     *
     * @param size the size of the block to be allocated.
     *
     * @return a pointer to the newly freed block or NULL_POINTER.
     */
    long cacheEvictOperation(long size);
}
