package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * A block of native memory from which the elements of several direct vectors are allocated one after
 * the other. The block is freed once it is full and all its vectors were released.
 */
public abstract class ADirectVectorBlock {

	/** Address of the block */
	protected final long address;

	/** Number of elements the block holds */
	protected final int capacity;

	/** log2 of the size of the elements in bytes */
	protected final int shift;

	/** The allocator of the block */
	protected final INativeMemoryAllocator allocator;

	/** NUMA node of the block */
	protected final int nodeId;

	/** Number of elements handed out to vectors */
	protected final AtomicInteger allocated = new AtomicInteger();

	/** Number of elements of the vectors not released yet */
	protected final AtomicInteger live = new AtomicInteger();

	/** Whether the memory of the block was freed */
	protected volatile boolean freed;

	/**
	 * Allocates a block of zeros.
	 *
	 * @param capacity the number of elements
	 * @param shift log2 of the size of the elements in bytes
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectVectorBlock(final int capacity, final int shift, final INativeMemoryAllocator allocator) {
		this.capacity = capacity;
		this.shift = shift;
		this.allocator = allocator;
		this.nodeId = allocator.getNode();
		final long bytes = sizeInBytes();
		this.address = allocator.allocateMemory(bytes, this.nodeId);
		UnsafeUtil.setMemory(this.address, bytes, (byte) 0);
	}

	/**
	 * @return the size of the block in bytes
	 */
	protected long sizeInBytes() {
		return (long) this.capacity << this.shift;
	}

	/**
	 * @return the address of the block
	 */
	public long getAddress() {
		return this.address;
	}

	/**
	 * @return the number of elements the block holds
	 */
	public int getCapacity() {
		return this.capacity;
	}

	/**
	 * @param position the index of an element
	 * @return whether the element can be read in this block
	 */
	public boolean isValid(final long position) {
		return !this.freed && position >= 0 && position < this.capacity;
	}

	/**
	 * Hands out consecutive elements to a vector.
	 *
	 * @param size the number of elements
	 * @return the index of the first element, or -1 when the block has not enough room left
	 */
	public long allocate(final int size) {
		this.live.addAndGet(size);
		while (true) {
			final int current = this.allocated.get();
			if (size > this.capacity - current) {
				release(size);
				return -1L;
			}
			if (this.allocated.compareAndSet(current, current + size)) {
				return current;
			}
		}
	}

	/**
	 * Releases the elements of a vector. The block is freed when it is full and holds no more vectors.
	 *
	 * @param size the number of elements of the vector
	 */
	public void release(final int size) {
		if (this.live.addAndGet(-size) == 0 && isFull()) {
			free();
		}
	}

	/**
	 * Marks the block full, so that it is freed with its last vector.
	 */
	public void close() {
		this.allocated.set(this.capacity);
		if (this.live.get() == 0) {
			free();
		}
	}

	/**
	 * @return whether no more vector can be allocated in this block
	 */
	protected boolean isFull() {
		return this.allocated.get() >= this.capacity;
	}

	/**
	 * Frees the memory of the block, once.
	 */
	protected synchronized void free() {
		if (!this.freed) {
			this.freed = true;
			this.allocator.freeMemory(this.address, sizeInBytes(), this.nodeId);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [capacity=" + this.capacity + ", allocated=" + this.allocated.get()
				+ ", live=" + this.live.get() + ", freed=" + this.freed + "]";
	}

}
