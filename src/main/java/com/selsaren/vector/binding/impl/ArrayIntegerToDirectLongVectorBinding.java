/*
 * Applies element-wise arithmetic in place. The right operand is an int-array vector and the left
 * is a long vector whose elements live in off-heap memory reached through a block and a position;
 * each int is widened to long. Every mutating method follows the same path: cast both arguments,
 * range-check left against right's size, get a block and position that ABlockVector.validateBlock
 * accepts, turn them into a start address with getPos, then walk that address with UNSAFE, four
 * elements per unrolled pass up to getMaxUnroll and one per step up to getMaxPos. applyAsLong
 * sends each element through a caller-supplied operator using the static helpers applyOperation
 * and doRemains, and falls back to slowApplyAsLong when the first block read is not valid. Int,
 * double and float operators are rejected with UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectLongVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * Declares no fields of its own. Every method keeps its working values in locals, and in all of
 * them the right vector's size sets the element count.
 */
public class ArrayIntegerToDirectLongVectorBinding extends AVectorBinding {

    public ArrayIntegerToDirectLongVectorBinding() {
        super();
    }

    /**
     * Adds right[i] to left[i] for each index below right.size(). The result stays in left's
     * memory and nothing is returned.
     */
    @Override
    public void plus(IVector left, IVector right) {
        // Both casts throw ClassCastException when the binding is given vectors of other kinds,
        // before any memory is touched.
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        // Called with 0 and right's length before any raw write, because UNSAFE.putLong below does
        // no bounds checking of its own.
        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        // The plain getBlock/getPosition pair is tried first. Only if validateBlock rejects it
        // does the loop spin, re-reading both through their volatile getters until a pair passes.
        // A valid pair is the loop's only exit, so a left vector that never validates keeps this
        // thread here.
        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        // The int array is indexed directly from 0 upward, one entry per 8-byte left element.
        final int[] rghtArray = rght.getUnderlying();

        // One unrolled pass covers four longs of 8 bytes each, hence 32 bytes; lftShift 3 matches
        // the 8-byte element size as 2^3.
        final int buLen = 32;
        final int lftShift = 3; // logarithm of space
        // lftPos is a raw address: every loop below reads and writes through it and moves it
        // forward by the element width.
        long lftPos = getPos(lftBlock, lftPosition, lftShift);
        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        // maxUnroll bounds the four-at-a-time loop and maxPos bounds the whole walk. Both are
        // derived from the start address and right's length, so they must be computed after
        // lftPos.
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

		// i and the address advance together, so i always equals (lftPos - start) / 8. For
		// example, after two passes lftPos is start + 64 and i is 8. The tail loop relies on this
		// to continue at the right index.
		while (lftPos < maxUnroll) {
			// rghtArray[i] is widened to long before the addition, so Integer.MAX_VALUE adds
			// 2147483647 without int overflow; the long sum itself wraps on overflow.
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + rghtArray[i]);
			UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + rghtArray[i + 3]);

			lftPos += buLen;
			i += 4;
		}

		// Finishes the elements the unrolled loop did not reach, one 8-byte step and one index at
		// a time, until the address reaches maxPos.
		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
    }

    /**
     * Same walk as plus, but each right value is clamped to at least 0, so negative entries leave
     * left unchanged: left 10 with right -3 stays 10, and with right 4 becomes 14.
     */
    @Override
    public void plusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int buLen = 32;
        final int lftShift = 3; // logarithm of space
        long lftPos = getPos(lftBlock, lftPosition, lftShift);
        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + Math.max(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + Math.max(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + Math.max(0, rghtArray[i + 3]));

			lftPos += buLen;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
    }

    /**
     * Same walk as plus, adding only the negative part. Math.min(0, r) turns positive entries into
     * 0, so left 10 with right 6 stays 10, and with right -6 becomes 4.
     */
    @Override
    public void plusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int buLen = 32;
        final int lftShift = 3; // logarithm of space
        long lftPos = getPos(lftBlock, lftPosition, lftShift);
        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) + Math.min(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) + Math.min(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) + Math.min(0, rghtArray[i + 3]));

			lftPos += buLen;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) + Math.min(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
    }

    /**
     * Subtracts right[i] from left[i] over the same walk as plus. Because of widening, a right
     * value of Integer.MIN_VALUE subtracts -2147483648, that is, adds 2147483648, with no int
     * overflow.
     */
    @Override
    public void minus(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int buLen = 32;
        final int lftShift = 3; // logarithm of space
        long lftPos = getPos(lftBlock, lftPosition, lftShift);
        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - rghtArray[i]);
			UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - rghtArray[i + 3]);

			lftPos += buLen;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
    }

    /**
     * Subtracts only positive right values: left 10 with right 3 becomes 7, while right -3 is
     * clamped to 0 and leaves 10.
     */
    @Override
    public void minusPositiveValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int buLen = 32;
        final int lftShift = 3; // logarithm of space

        long lftPos = getPos(lftBlock, lftPosition, lftShift);

        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, rghtArray[i]));
			UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - Math.max(0, rghtArray[i + 1]));
			UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - Math.max(0, rghtArray[i + 2]));
			UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - Math.max(0, rghtArray[i + 3]));

			lftPos += buLen;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.max(0, rghtArray[i]));
			lftPos += 8;
			i += 1;
		}
    }

    /**
     * Subtracting Math.min(0, r) raises left by the size of each negative entry and ignores
     * positive ones: left 10 with right -5 becomes 15, and with right 7 stays 10. For
     * Integer.MIN_VALUE the clamped value is widened before the subtraction, so left grows by
     * 2147483648.
     */
    @Override
    public void minusNegativeValues(IVector left, IVector right) {
        final ArrayIntegerVector rght = (ArrayIntegerVector)right;
        @SuppressWarnings("unchecked")
        final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

        final int rghtLen = rght.size();

        lft.checkIndex(0, rghtLen);

        DirectLongVectorBlock lftBlock = lft.getBlock();
        long lftPosition = lft.getPosition();

        if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
            while (!ABlockVector.validateBlock(
                lftBlock = lft.getBlockVolatile(),
                lftPosition = lft.getPositionVolatile())) {
                    ;
            }
        }

        final int[] rghtArray = rght.getUnderlying();

        final int buLen = 32;
        final int lftShift = 3; // logarithm of space

        long lftPos = getPos(lftBlock, lftPosition, lftShift);

        final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
        final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

        int i = 0;

        while (lftPos < maxUnroll) {
            UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, rghtArray[i]));
            UNSAFE.putLong(lftPos + 8, UNSAFE.getLong(lftPos + 8) - Math.min(0, rghtArray[i + 1]));
            UNSAFE.putLong(lftPos + 16, UNSAFE.getLong(lftPos + 16) - Math.min(0, rghtArray[i + 2]));
            UNSAFE.putLong(lftPos + 24, UNSAFE.getLong(lftPos + 24) - Math.min(0, rghtArray[i + 3]));

            lftPos += buLen;
            i += 4;
        }

        while (lftPos < maxPos) {
            UNSAFE.putLong(lftPos, UNSAFE.getLong(lftPos) - Math.min(0, rghtArray[i]));
            lftPos += 8;
            i += 1;
        }
    }

   /**
    * Overwrites left[i] with right[i] instead of combining them, and never reads the old left
    * values. Widening sign-extends, so -1 is stored as the long -1.
    */
   @Override
   public void copyFrom(IVector left, IVector right) {
		final ArrayIntegerVector rght = (ArrayIntegerVector)right;
		@SuppressWarnings("unchecked")
		final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

		final int rghtLen = rght.size();

		lft.checkIndex(0, rghtLen);

		DirectLongVectorBlock lftBlock = lft.getBlock();
		long lftPosition = lft.getPosition();

		if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
			while (!ABlockVector.validateBlock(
					lftBlock = lft.getBlockVolatile(),
					lftPosition = lft.getPositionVolatile())) {
						;
			}
		}

		final int[] rghtArray = rght.getUnderlying();

		final int buLen = 32;
		final int lftShift = 3; // logarithm of space
		long lftPos = getPos(lftBlock, lftPosition, lftShift);

		final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
		final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

		int i = 0;

		while (lftPos < maxUnroll) {
			UNSAFE.putLong(lftPos, rghtArray[i]);
			UNSAFE.putLong(lftPos + 8, rghtArray[i + 1]);
			UNSAFE.putLong(lftPos + 16, rghtArray[i + 2]);
			UNSAFE.putLong(lftPos + 24, rghtArray[i + 3]);

			lftPos += buLen;
			i += 4;
		}

		while (lftPos < maxPos) {
			UNSAFE.putLong(lftPos, rghtArray[i]);
			lftPos += 8;
			i += 1;
		}
	}

   @Override
   public boolean equals(IVector left, IVector right) {
       return false;
   }

   /**
    * Only long operators are supported by this binding. This method and the double and float
    * variants below throw UnsupportedOperationException without touching either vector.
    */
   @Override
   public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
       throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
   }

   /**
    * Replaces each left[i] with operator.applyAsLong(left[i], right[i]), with the left value as
    * the first argument. Unlike the arithmetic methods it does not spin here: if the first block
    * read is not valid, it hands the whole call to slowApplyAsLong and returns.
    */
   @Override
   public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
       final ArrayIntegerVector rght = (ArrayIntegerVector)right;
       @SuppressWarnings("unchecked")
	final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

       final int rghtLen = rght.size();

       lft.checkIndex(0, rghtLen);

       DirectLongVectorBlock lftBlock = lft.getBlock();
       long lftPosition = lft.getPosition();

       // Nothing has been written yet at this point, so slowApplyAsLong can redo the whole
       // operation from the start, including the casts and the range check.
       if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
    	   slowApplyAsLong(left, right, operator);
    	   return;
       }

       final int[] rghtArray = rght.getUnderlying();

       final int buLen = 32;
       final int lftShift = 3; // logarithm of space
       long lftPos = getPos(lftBlock, lftPosition, lftShift);

       final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
       final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

       int i = 0;

       while (lftPos < maxUnroll) {
           // Each call reads, transforms and writes one element, so the operator runs once per
           // element in ascending index order.
           applyOperation(i, operator, rghtArray, lftPos);
           applyOperation(i+1, operator, rghtArray, lftPos+8);
           applyOperation(i+2, operator, rghtArray, lftPos+16);
           applyOperation(i+3, operator, rghtArray, lftPos+24);

           lftPos += buLen;
           i += 4;
       }
       // Skips the tail call when the unrolled loop already reached maxPos. In that case lftPos is
       // at or past maxPos, so doRemains would do nothing anyway.
       if(maxPos != maxUnroll) {
    	   doRemains(i, operator, rghtArray, lftPos, maxPos);
       }
   }

   @Override
   public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
       throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
   }

   @Override
   public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
       throw new UnsupportedOperationException("This method is not implemented for this class " + this.getClass().getName());
   }

   /**
    * Fallback for applyAsLong. The per-element work is the same, but it first spins on the
    * volatile block and position getters until validateBlock accepts a pair, as the arithmetic
    * methods do.
    */
   protected void slowApplyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
       final ArrayIntegerVector rght = (ArrayIntegerVector)right;
       @SuppressWarnings("unchecked")
	final IBlockVector<DirectLongVectorBlock> lft = (IBlockVector<DirectLongVectorBlock>)left;

       final int rghtLen = rght.size();

       lft.checkIndex(0, rghtLen);

       DirectLongVectorBlock lftBlock = lft.getBlock();
       long lftPosition = lft.getPosition();

       if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
    	    while (!ABlockVector.validateBlock(
    	    		lftBlock = lft.getBlockVolatile(),
    	    		lftPosition = lft.getPositionVolatile())) {
    	          	;
    	    }
       }

       final int[] rghtArray = rght.getUnderlying();

       final int buLen = 32;
       final int lftShift = 3; // logarithm of space
       long lftPos = getPos(lftBlock, lftPosition, lftShift);

       final long maxPos = getMaxPos(lftPos, rghtLen, lftShift);
       final long maxUnroll = getMaxUnroll(lftPos, rghtLen, lftShift, buLen);

       int i = 0;

       while (lftPos < maxUnroll) {
           applyOperation(i, operator, rghtArray, lftPos);
           applyOperation(i+1, operator, rghtArray, lftPos+8);
           applyOperation(i+2, operator, rghtArray, lftPos+16);
           applyOperation(i+3, operator, rghtArray, lftPos+24);

           lftPos += buLen;
           i += 4;
       }
       if(maxPos != maxUnroll) {
    	   doRemains(i, operator, rghtArray, lftPos, maxPos);
       }
   }


/**
 * Reads the long at lftPos, passes it together with rghtArray[i] widened to long to the operator,
 * and stores the result at the same address. It takes a raw address and checks neither the index
 * nor the address, so callers must have range-checked both.
 */
public static void applyOperation(int i, LongBinaryOperator operator, int[] rghtArray, long lftPos) {
	UNSAFE.putLong(lftPos,
	               operator.applyAsLong(UNSAFE.getLong(lftPos), rghtArray[i]));
}



/**
 * Applies the operator element by element, starting at index i and address lftPos, until the
 * address reaches maxPos. Both are parameters, so advancing them leaves the caller's values
 * unchanged, and an lftPos already at or past maxPos does nothing.
 */
public static void doRemains(int i, LongBinaryOperator operator, int[] rghtArray, long lftPos, final long maxPos) {
	while (lftPos < maxPos) {
		applyOperation(i, operator, rghtArray, lftPos);
		lftPos += 8;
		i += 1;
	}
}
}
