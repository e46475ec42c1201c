package com.selsaren.vector.binding.impl;

import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.IVectorBinding;
import com.selsaren.vector.direct.impl.ADirectVectorBlock;

import sun.misc.Unsafe;

/**
 * Base of the {@link IVectorBinding}s, with the address arithmetic of the bindings working on the raw
 * memory of the blocks of the direct vectors.
 */
public abstract class AVectorBinding implements IVectorBinding {

	/** Unsafe used to read and write the native memory */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/**
	 * @param block a block of native memory
	 * @param position the index of an element in the block
	 * @param shift the log2 of the size of the elements in bytes
	 * @return the address of the element
	 */
	protected static long getPos(final ADirectVectorBlock block, final long position, final int shift) {
		return block.getAddress() + (position << shift);
	}

	/**
	 * @param pos the address of the first element
	 * @param length the number of elements
	 * @param shift the log2 of the size of the elements in bytes
	 * @return the address just after the last element
	 */
	protected static long getMaxPos(final long pos, final int length, final int shift) {
		return pos + ((long) length << shift);
	}

	/**
	 * @param pos the address of the first element
	 * @param length the number of elements
	 * @param shift the log2 of the size of the elements in bytes
	 * @param unroll the number of bytes handled by one unrolled pass
	 * @return the address just after the last whole group of {@code unroll} bytes
	 */
	protected static long getMaxUnroll(final long pos, final int length, final int shift, final int unroll) {
		final long bytes = (long) length << shift;
		return pos + bytes - bytes % unroll;
	}

	/**
	 * Acquires what keeps the blocks read by a binding from being freed during the operation. The
	 * blocks of the direct vectors are only freed once the last reference on their vectors is
	 * released, which the callers of the bindings hold, so no fence is needed.
	 *
	 * @return the fence to release after the operation, or null when there is none
	 */
	protected Object acquireFence() {
		return null;
	}

	/**
	 * Releases a fence returned by {@link #acquireFence()}.
	 *
	 * @param fence the fence, never null
	 */
	protected void releaseFence(final Object fence) {
		if (fence instanceof AutoCloseable) {
			try {
				((AutoCloseable) fence).close();
			} catch (Exception e) {
				throw new IllegalStateException("Could not release the fence " + fence, e);
			}
		}
	}

}
