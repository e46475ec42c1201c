/*
 * Adds, subtracts, copies, or combines through a float operator the elements of an off-heap int
 * vector into an off-heap float vector, writing every result in place into the float side with raw
 * Unsafe reads and writes. The arithmetic and copy methods share one path: acquire a fence, cast
 * both vectors to their block types, range-check the left vector, get a block and position for
 * each side that pass validateBlock, turn them into raw addresses, then run a four-element
 * unrolled loop followed by a one-element tail loop. The fence is released in a finally block when
 * acquireFence returned one. applyAsFloat tries the plain reads once and hands off to
 * slowApplyAsFloat when a block fails validation. applyOperation and doRemains are the per-element
 * helpers those two methods share.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Unsafe implementation of {@link IVectorBinding} methods applying the values of a {@link DirectIntegerVectorBlock} to a {@link DirectFloatVectorBlock}.
 */
@SuppressWarnings("restriction")
public class DirectIntegerToDirectFloatVectorBinding extends AVectorBinding {

	/**
	 * Adds each int of o to the float at the same index of v, in place; v is the float operand and
	 * o the int one. Each int is converted to float before the addition, so ints beyond 2^24 in
	 * magnitude may round: 16777217 is added as 16777216f.
	 */
	@Override
	public void plus(IVector v, IVector o) {
		// The fence is taken before either vector's block is read and is released in the finally
		// below, so it is released even when a cast or checkIndex throws; a null fence leaves
		// nothing to release.
		Object fence = acquireFence();
		try {
			// Only the IBlockVector part of this cast is checked here; the block type argument is
			// erased, so a vector holding another block type fails with a ClassCastException when
			// getBlock's result is assigned below.
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			// The loop bounds are derived from this length and the right position, so the number
			// of elements processed follows o's size, not v's.
			final int rghtLen = rght.size();

			// The range check on v runs before any address is computed, over the span starting at
			// index 0 with rghtLen elements, which is the span the loops below write.
			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// The first attempt uses the plain getters; only when that pair fails validateBlock
			// are block and position re-read through the volatile getters, spinning until a pair
			// validates. Both values are re-read together on each test, so a fresh block is not
			// paired with an older position.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			// The same validate-then-spin step for the float side, done after the int side is
			// settled.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			// Both sides get the same arguments, and both loops advance the two addresses by equal
			// byte counts, so element i of o always lines up with element i of v.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			// maxUnroll bounds the four-element loop and maxPos the tail loop. For example, if o
			// has 10 elements and maxUnroll lies 32 bytes past the start, two unrolled passes
			// cover elements 0 to 7 and the tail loop covers elements 8 and 9.
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				// Offsets 0, 4, 8 and 12 are the four consecutive 4-byte elements of the current
				// group; each line reads the float and the int at the same offset.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getInt(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + UNSAFE.getInt(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + UNSAFE.getInt(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + UNSAFE.getInt(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}

			// Handles the elements after the last whole group, one 4-byte step at a time, and does
			// nothing when the unrolled loop already reached maxPos.
			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Like plus, but Math.max(0, x) drops negative ints: an int of 5 adds 5.0f, while -3 adds 0.
	 */
	@Override
	public void plusPositiveValues(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				// The clamp is applied to the int before it is widened to float and added.
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Keeps only non-positive ints via Math.min(0, x): -3 adds -3.0f, while 5 adds 0.
	 */
	@Override
	public void plusNegativeValues(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.min(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each int of o from the float at the same index of v, with the same int-to-float
	 * rounding as plus.
	 */
	@Override
	public void minus(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getInt(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - UNSAFE.getInt(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - UNSAFE.getInt(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - UNSAFE.getInt(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only the positive ints: with a float of 10.0f, an int of 5 leaves 5.0f, while -3
	 * subtracts 0 and leaves 10.0f.
	 */
	@Override
	public void minusPositiveValues(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.max(0, UNSAFE.getInt(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.max(0, UNSAFE.getInt(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.max(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts Math.min(0, x), so negative ints raise the float: 1.0f - (-3) gives 4.0f, while a
	 * positive int subtracts 0.
	 */
	@Override
	public void minusNegativeValues(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.min(0, UNSAFE.getInt(rghtPos + 4L)));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.min(0, UNSAFE.getInt(rghtPos + 8L)));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.min(0, UNSAFE.getInt(rghtPos + 12L)));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites each float of v with the int from o after the widening int-to-float conversion,
	 * without reading v's old values; an int of 7 is stored as 7.0f.
	 */
	@Override
	public void copyFrom(IVector v, IVector o) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				UNSAFE.putFloat(lftPos, UNSAFE.getInt(rghtPos));
				UNSAFE.putFloat(lftPos + 4L, UNSAFE.getInt(rghtPos + 4L));
				UNSAFE.putFloat(lftPos + 8L, UNSAFE.getInt(rghtPos + 8L));
				UNSAFE.putFloat(lftPos + 12L, UNSAFE.getInt(rghtPos + 12L));
				rghtPos += 16L;
				lftPos += 16L;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putFloat(lftPos, UNSAFE.getInt(rghtPos));
				rghtPos += 4L;
				lftPos += 4L;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	@Override
	public boolean equals(IVector v, IVector o) {
		return false;
	}

	/**
	 * Of the operator methods, this binding implements only applyAsFloat; the int, long and double
	 * variants always throw UnsupportedOperationException naming the runtime class.
	 */
	@Override
	public void applyAsInt(IVector lft, IVector rght, IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this
				.getClass()
				.getName());
	}

	@Override
	public void applyAsLong(IVector lft, IVector rght, LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this
				.getClass()
				.getName());
	}

	@Override
	public void applyAsDouble(IVector lft, IVector rght, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this
				.getClass()
				.getName());
	}

	/**
	 * Stores operator(current float of v, int of o) back into v for each index. Unlike the methods
	 * above, a failed first validation does not spin here; the call is delegated instead.
	 */
	@Override
	public void applyAsFloat(IVector v, IVector o, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				// The return keeps the fast loop below from also running. slowApplyAsFloat
				// acquires its own fence while this one is still held, and the finally here still
				// releases this method's fence after the return.
				slowApplyAsFloat(v, o, operator);
				return;
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				slowApplyAsFloat(v, o, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				// The per-element work goes through applyOperation, so the fast and slow paths
				// share one definition of how the operator is applied.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 4L);
				applyOperation(operator, rghtPos + 8L, lftPos + 8L);
				applyOperation(operator, rghtPos + 12L, lftPos + 12L);
				rghtPos += 16L;
				lftPos += 16L;
			}

			// The tail is skipped when the two bounds coincide, because the unrolled loop then
			// ended exactly at maxPos.
			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Same as {@link #applyAsFloat}, but waits until both blocks are valid before applying the operator.
	 */
	protected void slowApplyAsFloat(IVector v, IVector o, FloatBinaryOperator operator) {
		Object fence = acquireFence();
		try {
			@SuppressWarnings("unchecked") final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) o;
			@SuppressWarnings("unchecked") final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) v;
			final int rghtLen = rght.size();

			lft.checkIndex(0, rghtLen);
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();
			// Unlike applyAsFloat, this path waits on the volatile getters until the right block
			// validates; the same wait follows for the left block.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				while (!ABlockVector.validateBlock(rghtBlock = rght.getBlockVolatile(), rghtPosition = rght.getPositionVolatile())) {
				}
			}

			DirectFloatVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				while (!ABlockVector.validateBlock(lftBlock = lft.getBlockVolatile(), lftPosition = lft.getPositionVolatile())) {

				}
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 2);
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Unroll
			while (rghtPos < maxUnroll) {
				// From this point on, the work matches applyAsFloat's fast path, using the block
				// and position pairs that passed validation.
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4L, lftPos + 4L);
				applyOperation(operator, rghtPos + 8L, lftPos + 8L);
				applyOperation(operator, rghtPos + 12L, lftPos + 12L);
				rghtPos += 16L;
				lftPos += 16L;
			}

			if (maxPos != maxUnroll) {
				doRemains(operator, rghtPos, lftPos, maxPos);
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Reads the float at lftPos and the int at rghtPos, passes them to the operator with the float
	 * first, and writes the result back to lftPos. No range or validity check is made here, so
	 * both addresses must already point into validated blocks.
	 */
	public static void applyOperation(FloatBinaryOperator operator, final long rghtPos, final long lftPos) {
		UNSAFE.putFloat(lftPos, operator.applyAsFloat(UNSAFE.getFloat(lftPos), UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Calls applyOperation at 4-byte steps from rghtPos up to, but not including, maxPos. The
	 * position parameters are local copies, so the caller's variables are unchanged, and a start
	 * at or past maxPos does nothing.
	 */
	public static void doRemains(FloatBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 4L;
			lftPos += 4L;
		}
	}
}
