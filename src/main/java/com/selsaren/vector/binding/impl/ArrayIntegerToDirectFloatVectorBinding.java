/*
 * Applies element-wise arithmetic between floats stored in directly addressed memory (the left
 * operand, changed in place) and a plain int array (the right operand). Each operation casts both
 * operands, passes the right length to the left's checkIndex, and reads the left block and
 * position until validateBlock accepts the pair. It then turns the pair into a start address and
 * two end bounds. A loop handles four floats per step, and a second loop finishes the leftover
 * elements one at a time. Ints are widened to float before each write, and applyAsFloat sends
 * every element through applyOperation with a caller-supplied operator.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectFloatVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Implementation of IVectorBinding that allows operation between a direct float block vector as the left
 * operand and an ArrayIntegerVector as the right operand.
 */
public class ArrayIntegerToDirectFloatVectorBinding extends AVectorBinding {

	@Override
	public void plus(IVector left, IVector right) {
		// A right operand of another class fails here with ClassCastException before anything is
		// written; the generic cast on the left is unchecked, so only the IBlockVector interface
		// is checked at run time.
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		// The right length alone decides how many left elements are touched, and it goes to
		// checkIndex before any address is computed; left elements at or past rghtLen are never
		// written.
		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		// The first attempt uses the plain getters; only when validateBlock rejects that pair does
		// the loop below switch to the volatile getters, with no limit on retries.
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				// Block and position are re-read together on each try, so the pair that passes
				// validation comes from the same iteration.
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		// The backing array is indexed directly; the loop bounds keep i below rghtLen, so only the
		// first rghtLen entries are read.
		final int[] rghtArray = rght.getUnderlying();

		// lftPos is an absolute address; maxPos bounds the whole run and maxUnroll the part done
		// four elements at a time, both derived from the start address and rghtLen.
		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		// Each step handles four consecutive floats 4 bytes apart and advances i by 4 and lftPos
		// by 16, so i stays equal to (lftPos - start) / 4; after two steps lftPos is start + 32
		// and i is 8.
		for (; lftPos < maxUnroll; i += 4) {
			// float + int promotes the int to float, so ints above 2^24 in magnitude may round:
			// 16777217 is added as 16777216.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + rghtArray[i + 3]);
			lftPos += 16L;
		}
		// Finishes the elements the unrolled loop left, one float (4 bytes) and one index per
		// step; it does nothing if lftPos has already reached maxPos.
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + rghtArray[i]);
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public void plusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Math.max(0, x) turns negative right values into 0, so a right value of -3 leaves the
			// left float as it was, while 5 adds 5.0.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.max(0, rghtArray[i + 3]));
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public void plusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Math.min(0, x) keeps only negative right values: 7 adds 0 and -7 adds -7.0, so no
			// left value rises.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) + Math.min(0, rghtArray[i + 3]));
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public void minus(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Subtracts the widened int, so a left value of 2.5 with a right value of 3 becomes
			// -0.5.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - rghtArray[i + 3]);
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - rghtArray[i]);
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public void minusPositiveValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Only positive right values are subtracted; a right value of -4 subtracts 0 and
			// leaves the left float unchanged.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.max(0, rghtArray[i + 3]));
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public void minusNegativeValues(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Math.min(0, x) is zero or negative, so subtracting it adds the size of negative
			// right values: right -4 turns left 1.0 into 5.0, and right 4 subtracts 0.
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));
			UNSAFE.putFloat(lftPos + 4L, UNSAFE.getFloat(lftPos + 4L) - Math.min(0, rghtArray[i + 1]));
			UNSAFE.putFloat(lftPos + 8L, UNSAFE.getFloat(lftPos + 8L) - Math.min(0, rghtArray[i + 2]));
			UNSAFE.putFloat(lftPos + 12L, UNSAFE.getFloat(lftPos + 12L) - Math.min(0, rghtArray[i + 3]));
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, UNSAFE.getFloat(lftPos) - Math.min(0, rghtArray[i]));
			lftPos += 4L;
			++i;
		}
	}
	
	@Override
	public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// Overwrites instead of combining: the left float is never read, and each int is
			// stored as its float conversion, so 7 becomes 7.0.
			UNSAFE.putFloat(lftPos, rghtArray[i]);
			UNSAFE.putFloat(lftPos + 4L, rghtArray[i + 1]);
			UNSAFE.putFloat(lftPos + 8L, rghtArray[i + 2]);
			UNSAFE.putFloat(lftPos + 12L, rghtArray[i + 3]);
			lftPos += 16L;
		}
		for (; lftPos < maxPos;) {
			UNSAFE.putFloat(lftPos, rghtArray[i]);
			lftPos += 4L;
			++i;
		}
	}

	@Override
	public boolean equals(IVector left, IVector right) {
		return false;
	}

	/**
	 * Only the float operator variant is implemented; the int, long and double variants throw on
	 * every call.
	 */
	@Override
	public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
		throw new UnsupportedOperationException(
				"This method is not implemented for this class " + this.getClass().getName());
	}

	@Override
	public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Unlike the other operations, this reads the pair once and does not retry here; an
		// invalid pair hands the whole call to slowApplyAsFloat, which casts and checks the index
		// again, then retries with the volatile getters.
		final DirectFloatVectorBlock lftBlock = lft.getBlock();
		final long lftPosition = lft.getPosition();

		// Fall back to the path that re-reads the block until it is consistent
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			slowApplyAsFloat(left, right, operator);
			return;
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			// The operator is called for i, i + 1, i + 2 and i + 3 in that order, each call
			// reading and writing its own float, so an operator that keeps state sees elements in
			// ascending order.
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 8L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 12L);
			lftPos += 16L;
		}
		// doRemains loops only while lftPos < maxPos, so when maxPos equals maxUnroll it would do
		// nothing; otherwise it handles the tail from the current i and lftPos.
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Called by applyAsFloat when its single read fails validation; it starts over from the casts
	 * rather than reusing the caller's block and position, and runs the same four-then-one element
	 * loop.
	 */
	protected void slowApplyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
		final ArrayIntegerVector rght = (ArrayIntegerVector) right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectFloatVectorBlock> lft = (IBlockVector<DirectFloatVectorBlock>) left;

		final int rghtLen = rght.size();
		lft.checkIndex(0, rghtLen);

		// Re-read the block and position until they form a consistent pair

		DirectFloatVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();
		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (true) {
				lftBlock = lft.getBlockVolatile();
				lftPosition = lft.getPositionVolatile();
				if (ABlockVector.validateBlock(lftBlock, lftPosition)) {
					break;
				}
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		long lftPos = getPos(lftBlock, lftPosition, 2);
		final long maxPos = getMaxPos(lftPos, rghtLen, 2);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 2, 16);
		int i = 0;
		for (; lftPos < maxUnroll; i += 4) {
			applyOperation(i, operator, rghtArray, lftPos);
			applyOperation(i + 1, operator, rghtArray, lftPos + 4L);
			applyOperation(i + 2, operator, rghtArray, lftPos + 8L);
			applyOperation(i + 3, operator, rghtArray, lftPos + 12L);
			lftPos += 16L;
		}
		if (maxPos != maxUnroll) {
			doRemains(i, operator, rghtArray, lftPos, maxPos);
		}
	}

	/**
	 * Reads the float at lftPos, passes it as the first argument and rghtArray[i] widened to float
	 * as the second, and stores the operator's result back at the same address.
	 */
	public static void applyOperation(int i, FloatBinaryOperator operator,
			int[] rghtArray, long lftPos) {
		UNSAFE.putFloat(lftPos,
				operator.applyAsFloat(UNSAFE.getFloat(lftPos), rghtArray[i]));
	}

	/**
	 * lftPos and i are local copies, so advancing them here does not change the caller's values;
	 * each step covers one 4-byte float and the next array index until maxPos is reached.
	 */
	public static void doRemains(int i,
			FloatBinaryOperator operator, int[] rghtArray, long lftPos,
			final long maxPos) {
		for (; lftPos < maxPos;) {
			applyOperation(i, operator, rghtArray, lftPos);
			lftPos += 4L;
			++i;
		}
	}

}
