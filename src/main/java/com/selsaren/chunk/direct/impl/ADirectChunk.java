package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.util.impl.UnsafeUtil;

import java.lang.ref.Cleaner;

import sun.misc.Unsafe;

/**
 * Base of the chunks storing their values in a block of native memory. The block is freed by
 * {@link #destroy()}, or once the chunk becomes unreachable.
 *
 * @param <K> the type of the values
 */
public abstract class ADirectChunk<K> extends AChunk<K> {

	private static final long serialVersionUID = 1L;

	/** Unsafe used to read and write the native memory */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Cleaner freeing the blocks of the unreachable chunks */
	static final Cleaner cleaner = Cleaner.create();

	/** Address of the block */
	protected final long address;

	/** Size of the block in bytes */
	protected final long size;

	/** Frees the block, at most once */
	protected final Cleaner.Cleanable cleanable;

	/**
	 * Allocates the block of the chunk and fills it with a byte.
	 *
	 * @param sizeInBytes the size of the block in bytes
	 * @param initialValue the byte written in the whole block
	 * @param allocator the allocator of the block
	 */
	protected ADirectChunk(final int sizeInBytes, final byte initialValue, final INativeMemoryAllocator allocator) {
		final int numaNodeId = allocator.getNode();
		this.size = sizeInBytes;
		this.address = allocateMemory(allocator, sizeInBytes, numaNodeId, this);
		// The deallocator holds no reference to this chunk, so the chunk can become unreachable.
		this.cleanable = cleaner.register(this, new Deallocator(this.address, this.size, numaNodeId, allocator));
		initialize(initialValue);
	}

	/**
	 * Allocates a block of native memory.
	 *
	 * @param allocator the allocator
	 * @param size the size of the block in bytes
	 * @param numaNodeId the NUMA node of the block
	 * @param owner the chunk that will own the block
	 * @return the address of the block
	 */
	static long allocateMemory(final INativeMemoryAllocator allocator, final long size, final int numaNodeId,
			final Object owner) {
		try {
			return allocator.allocateMemory(size, numaNodeId);
		} catch (OutOfMemoryError e) {
			final OutOfMemoryError error = new OutOfMemoryError("Could not allocate " + size + " bytes of native memory for "
					+ owner.getClass().getSimpleName() + " with " + allocator);
			error.initCause(e);
			throw error;
		}
	}

	/**
	 * Writes a byte in a whole block.
	 *
	 * @param address the address of the block
	 * @param size the size of the block in bytes
	 * @param value the byte to write
	 */
	static void initialize(final long address, final long size, final byte value) {
		UnsafeUtil.setMemory(address, size, value);
	}

	/**
	 * Writes a byte in the whole block of this chunk.
	 *
	 * @param value the byte to write
	 */
	protected void initialize(final byte value) {
		initialize(this.address, this.size, value);
	}

	@Override
	public void reset() {
		initialize((byte) 0);
	}

	@Override
	public Runnable destroy() {
		// Only the cleanable is captured, so the action does not keep the chunk reachable.
		final Cleaner.Cleanable c = this.cleanable;
		return c::clean;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.size;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// The chunk id, the address, the size and the cleanable.
		return 4L * Long.BYTES;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [capacity=" + capacity() + ", size=" + this.size + "]";
	}

	/**
	 * Frees a block of native memory.
	 */
	static class Deallocator implements Runnable {

		/** Address of the block */
		protected final long address;
		/** Size of the block */
		protected final long size;
		/** NUMA node of the block */
		protected final int numaNodeId;
		/** The allocator of the block */
		protected final INativeMemoryAllocator allocator;

		/**
		 * Constructor.
		 *
		 * @param address the address of the block
		 * @param size the size of the block
		 * @param numaNodeId the NUMA node of the block
		 * @param allocator the allocator of the block
		 */
		Deallocator(final long address, final long size, final int numaNodeId, final INativeMemoryAllocator allocator) {
			this.address = address;
			this.size = size;
			this.numaNodeId = numaNodeId;
			this.allocator = allocator;
		}

		@Override
		public void run() {
			this.allocator.freeMemory(this.address, this.size, this.numaNodeId);
		}

	}

}
