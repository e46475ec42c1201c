/*
 * Applies element-wise arithmetic in place to a left vector of doubles, using a right vector of
 * ints, with both held in native memory and accessed through UNSAFE at raw addresses. Every
 * operation follows the same path. It takes a fence from the base binding, casts both arguments to
 * block vectors, and checks that the left can hold as many elements as the right has. It then gets
 * a valid block and position for each side, turns them into start addresses, and walks both
 * buffers together, four elements per pass and then one at a time. The right pointer moves 4 bytes
 * per element and the left 8, so right element i always updates left element i.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.direct.impl.DirectIntegerVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Binding for a left side storing doubles and a right side storing ints. The class declares no
 * fields, so each call works only from the two vectors it is given and from what the base class
 * supplies.
 */
public class DirectIntegerToDirectDoubleVectorBinding extends AVectorBinding {

	/**
	 * Adds each right int, widened to double, onto the matching left double. Left elements at
	 * index rghtLen and beyond are not touched. Example: left {1.5, 2.0} with right {3, -4}
	 * becomes {4.5, -2.0}.
	 */
	@Override
	public void plus(final IVector left, final IVector right) {
		// acquireFence may return null, in which case there is nothing to release; the finally
		// block at the end checks for exactly that.
		final Object fence = this.acquireFence();
		try {
			// The generic cast is unchecked. An argument that is not an IBlockVector fails here,
			// while one holding a different block type fails with ClassCastException only when its
			// block is assigned to the typed local below.
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			// The right size alone sets how many elements are processed, so the left must be at
			// least this long and any extra left elements stay as they were.
			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// The plain reads of block and position are tried first. If that pair fails
			// validateBlock, the volatile getters are re-read in a loop until a pair passes, so
			// the call spins for as long as validation keeps failing.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			// The last argument is 2 for the int side and 3 for the double side, matching the
			// 4-byte and 8-byte element strides that the loops below use.
			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			// maxPos is the right-side address where all work stops. maxUnroll bounds the
			// four-at-a-time loop, which reads up to 16 bytes past its current right address on
			// each pass.
			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			// Each pass pairs right offsets 0, 4, 8 and 12 with left offsets 0, 8, 16 and 24. For
			// 10 elements with maxUnroll 32 bytes past the start, two passes cover elements 0 to 7
			// and the loop below covers elements 8 and 9.
			while (rghtPos < maxUnroll) {
				// The int is widened to double before the addition; every int is exact as a
				// double, so only the double sum itself can round.
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getInt(rghtPos));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + UNSAFE.getInt(rghtPos + 12));
				// Right moves 16 bytes (four ints) and left 32 bytes (four doubles), keeping both
				// pointers on the same element index.
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			// Finishes whatever the unrolled loop left over, one element per pass. It does all the
			// work when maxUnroll does not lie past the start.
			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			// Runs even if checkIndex or a memory access throws, so the fence is released whenever
			// one was handed out.
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	/**
	 * Adds only the positive part of each right value: Math.max(0, r) turns negatives into 0
	 * before widening. Left {1.0, 1.0} with right {5, -5} becomes {6.0, 1.0}.
	 */
	@Override
	public void plusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Adds only the negative part of each right value through Math.min(0, r). Left {1.0, 1.0} with
	 * right {5, -5} becomes {1.0, -4.0}. Integer.MIN_VALUE passes through the clamp unchanged and
	 * is widened exactly.
	 */
	@Override
	public void plusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts each right int from the matching left double. The subtraction happens in double
	 * after widening, so a right value of Integer.MIN_VALUE adds 2147483648.0 to the left instead
	 * of overflowing the way int negation would.
	 */
	@Override
	public void minus(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getInt(rghtPos));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - UNSAFE.getInt(rghtPos + 12));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracts only positive right values, since negatives clamp to 0. Left {1.0, 1.0} with right
	 * {5, -5} becomes {-4.0, 1.0}.
	 */
	@Override
	public void minusPositiveValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Subtracting Math.min(0, r) raises the left by the size of each negative right value and
	 * leaves it alone for positives. Left {1.0, 1.0} with right {5, -5} becomes {1.0, 6.0}.
	 */
	@Override
	public void minusNegativeValues(final IVector left, final IVector right) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0, UNSAFE.getInt(rghtPos + 4)));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0, UNSAFE.getInt(rghtPos + 8)));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0, UNSAFE.getInt(rghtPos + 12)));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, UNSAFE.getInt(rghtPos)));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}
	}

	/**
	 * Overwrites left elements 0 to rghtLen-1 with the right ints converted to double; the old
	 * left values are never read. Each int fits exactly in a double, so 7 is stored as 7.0 with no
	 * rounding.
	 */
	@Override
	public void copyFrom(final IVector left, final IVector right) {

		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				// putDouble takes a double, so the int read here is widened implicitly before the
				// store.
				UNSAFE.putDouble(lftPos, UNSAFE.getInt(rghtPos));
				UNSAFE.putDouble(lftPos + 8, UNSAFE.getInt(rghtPos + 4));
				UNSAFE.putDouble(lftPos + 16, UNSAFE.getInt(rghtPos + 8));
				UNSAFE.putDouble(lftPos + 24, UNSAFE.getInt(rghtPos + 12));
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			while (rghtPos < maxPos) {
				UNSAFE.putDouble(lftPos, UNSAFE.getInt(rghtPos));
				rghtPos += 4;
				lftPos += 8;
			}
		} finally {
			if (fence != null) {
				releaseFence(fence);
			}
		}

	}

	@Override
	public boolean equals(final IVector left, final IVector right) {
		return false;
	}

	/**
	 * Left elements are doubles and only the double operator form is implemented here; this call
	 * always throws UnsupportedOperationException.
	 */
	@Override
	public void applyAsInt(final IVector left, final IVector right, final IntBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Always throws UnsupportedOperationException, like the int variant above.
	 */
	@Override
	public void applyAsLong(final IVector left, final IVector right, final LongBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Follows the same walk as the arithmetic methods, but each element goes through the operator
	 * via applyOperation. Unlike those methods it does not spin on a failed validation. It tries
	 * the plain reads once, and on failure hands the whole call to slowApplyAsDouble and returns.
	 */
	@Override
	public void applyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// No element has been written yet, so the slow path can redo the whole operation from
			// the start. It takes a fence of its own while this one is still held, and this one is
			// released by the finally block after the return.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			// Still nothing has been written, so restarting in the slow path is complete; the
			// right block and position read above are discarded.
			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				this.slowApplyAsDouble(left, right, operator);
				return;
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4, lftPos + 8);
				applyOperation(operator, rghtPos + 8, lftPos + 16);
				applyOperation(operator, rghtPos + 12, lftPos + 24);
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
			}

			// doRemains walks the leftover tail; the guard skips the call when the unrolled bound
			// already equals the end address.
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
	 * Always throws UnsupportedOperationException; only the double operator form is supported by
	 * this binding.
	 */
	@Override
	public void applyAsFloat(final IVector left, final IVector right, final FloatBinaryOperator operator) {
		throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
	}

	/**
	 * Fallback for applyAsDouble that runs the same steps, except that block and position pairs
	 * failing validation are re-read through the volatile getters until they pass.
	 */
	protected void slowApplyAsDouble(final IVector left, final IVector right, final DoubleBinaryOperator operator) {
		final Object fence = this.acquireFence();
		try {
			@SuppressWarnings("unchecked")
			final IBlockVector<DirectIntegerVectorBlock> rght = (IBlockVector<DirectIntegerVectorBlock>) right;

			@SuppressWarnings("unchecked")
			final IBlockVector<DirectDoubleVectorBlock> lft = (IBlockVector<DirectDoubleVectorBlock>) left;

			final int rghtLen = rght.size();
			// Ensure that the indexes are valid with respect to the left size, the right position will be checked directly after.
			lft.checkIndex(0, rghtLen);

			// Right
			DirectIntegerVectorBlock rghtBlock = rght.getBlock();
			long rghtPosition = rght.getPosition();

			// Unlike the caller, this retries instead of giving up, so a call that reaches here
			// finishes once both sides validate.
			if (!ABlockVector.validateBlock(rghtBlock, rghtPosition)) {
				do {
					rghtBlock = rght.getBlockVolatile();
					rghtPosition = rght.getPositionVolatile();
				} while (!ABlockVector.validateBlock(rghtBlock, rghtPosition));
			}

			// Left
			DirectDoubleVectorBlock lftBlock = lft.getBlock();
			long lftPosition = lft.getPosition();

			if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
				do {
					lftBlock = lft.getBlockVolatile();
					lftPosition = lft.getPositionVolatile();
				} while (!ABlockVector.validateBlock(lftBlock, lftPosition));
			}

			long rghtPos = getPos(rghtBlock, rghtPosition, 2);
			long lftPos = getPos(lftBlock, lftPosition, 3);

			final long maxPos = getMaxPos(rghtPos, rghtLen, 2);
			final long maxUnroll = getMaxUnroll(rghtPos, rghtLen, 2, 16);

			while (rghtPos < maxUnroll) {
				applyOperation(operator, rghtPos, lftPos);
				applyOperation(operator, rghtPos + 4, lftPos + 8);
				applyOperation(operator, rghtPos + 8, lftPos + 16);
				applyOperation(operator, rghtPos + 12, lftPos + 24);
				rghtPos += 4 * 4;
				lftPos += 8 * 4;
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
	 * Reads the left double and right int at the given absolute addresses and passes them to the
	 * operator, left value first and the int widened to double. The result is stored back at the
	 * left address. Example: with (a, b) -> a * b, left 2.5 and right 4 give 10.0. No bounds are
	 * checked here, so callers must pass addresses inside both buffers.
	 */
	public static void applyOperation(final DoubleBinaryOperator operator, final long rghtPos, final long lftPos) {
		UNSAFE.putDouble(
				lftPos,
				operator.applyAsDouble(
						UNSAFE.getDouble(lftPos),
						UNSAFE.getInt(rghtPos)));
	}

	/**
	 * Steps one element at a time until the right address reaches maxPos, moving 4 bytes on the
	 * right and 8 on the left. The position parameters are local copies, so the caller's own
	 * pointers do not move.
	 */
	public static void doRemains(final DoubleBinaryOperator operator, long rghtPos, long lftPos, final long maxPos) {
		while (rghtPos < maxPos) {
			applyOperation(operator, rghtPos, lftPos);
			rghtPos += 4;
			lftPos += 8;
		}
	}
}
