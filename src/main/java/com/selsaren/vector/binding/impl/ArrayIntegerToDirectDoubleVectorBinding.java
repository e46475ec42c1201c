/*
 * Adds, subtracts, copies or combines int values from a heap int array into a run of doubles in
 * off-heap memory, writing results back in place on the left vector while right is only read. The
 * arithmetic, copy and applyAsDouble methods share one path. Each casts right to
 * ArrayIntegerVector and left to a block vector of DirectDoubleVectorBlock, checks the length and
 * obtains a block and position that pass ABlockVector.validateBlock. It then turns them into a raw
 * address and walks that memory in 8-byte steps, with a four-way unrolled loop followed by a tail
 * loop. The int operand is widened to double before arithmetic, and the int, long and float
 * operator variants throw UnsupportedOperationException.
 */
package com.selsaren.vector.binding.impl;

import com.ixdaro.util.function.FloatBinaryOperator;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.direct.impl.DirectDoubleVectorBlock;
import com.selsaren.vector.impl.ABlockVector;

import java.util.function.DoubleBinaryOperator;
import java.util.function.IntBinaryOperator;
import java.util.function.LongBinaryOperator;

/**
 * {@link IVectorBinding} between a source {@link ArrayIntegerVector} and a destination {@link
 * DirectDoubleVectorBlock}.
 *
 * @see IVectorBinding
 */
public class ArrayIntegerToDirectDoubleVectorBinding extends AVectorBinding {

  /**
   * Adds each right int to the matching left double in place, so left[k] becomes left[k] +
   * right[k] for every k below right.size(); for example 1.5 plus 2 stores 3.5. The int is widened
   * to double, which is exact for every int value. A right operand that is not an
   * ArrayIntegerVector fails with ClassCastException at the first cast.
   */
  @Override
  public void plus(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    // The generic cast is unchecked, so only the raw IBlockVector type is verified here; a block
    // of another type fails with ClassCastException when getBlock is assigned below.
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    // Both loops below write rghtLen doubles starting at the left vector's position, so this check
    // against the left vector has to come before any raw memory access.
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    // A plain read of block and position is tried first. Only if validateBlock rejects that pair
    // does the code fall back to volatile reads, repeating them until the pair validates. The pair
    // must be consistent because the address computed from it decides where every write lands. The
    // retry loop has no bound while validation keeps failing.
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    // getPos turns block and position into a raw address, with shift 3 matching 8-byte doubles (1
    // << 3). maxPos is where the tail loop stops after rghtLen steps of 8 bytes, and maxUnroll
    // bounds the whole 32-byte groups of four doubles.
    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    // Each pass handles four elements: addresses lftPos, +8, +16 and +24 pair with indices i to
    // i+3. Address and index advance together, by 32 bytes and 4 indices, so they stay in step.
    // Example: with 10 elements and the unroll bound 64 bytes past the start, this loop covers
    // indices 0 to 7.
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + rghtArray[i + 1]);
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + rghtArray[i + 2]);
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + rghtArray[i + 3]);

      lftPos += 32L;
      i += 4;
    }

    // The tail loop finishes the elements left after the last whole group, one double per 8-byte
    // step; in the 10-element example it handles indices 8 and 9.
    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + rghtArray[i]);
      lftPos += 8;
      i++;
    }
  }

  /**
   * Works like plus, but Math.max(0, x) drops negative right values before adding, so only
   * positive entries change left. Left 2.0 with right -4 stays 2.0, and with right 4 it becomes
   * 6.0. The clamp is done in int arithmetic and widened afterwards.
   */
  @Override
  public void plusPositiveValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.max(0, rghtArray[i + 1]));
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.max(0, rghtArray[i + 2]));
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.max(0, rghtArray[i + 3]));

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.max(0, rghtArray[i]));
      lftPos += 8;
      i++;
    }
  }

  /**
   * Adds only the negative right values, because Math.min(0, x) turns positive entries into 0.
   * Left 2.0 with right 4 stays 2.0, and with right -4 it becomes -2.0.
   */
  @Override
  public void plusNegativeValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) + Math.min(0, rghtArray[i + 1]));
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) + Math.min(0, rghtArray[i + 2]));
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) + Math.min(0, rghtArray[i + 3]));

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) + Math.min(0, rghtArray[i]));
      lftPos += 8;
      i++;
    }
  }

  /**
   * Subtracts each widened right int from the matching left double in place; left 5.0 minus right
   * 3 stores 2.0.
   */
  @Override
  public void minus(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - rghtArray[i + 1]);
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - rghtArray[i + 2]);
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - rghtArray[i + 3]);

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - rghtArray[i]);
      lftPos += 8;
      i++;
    }
  }

  /**
   * Subtracts only positive right values, with negatives clamped to 0; left 5.0 with right 3
   * becomes 2.0, and with right -3 it stays 5.0.
   */
  @Override
  public void minusPositiveValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.max(0, rghtArray[i + 1]));
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.max(0, rghtArray[i + 2]));
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.max(0, rghtArray[i + 3]));

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.max(0, rghtArray[i]));
      lftPos += 8;
      i++;
    }
  }

  /**
   * Subtracts only negative right values, which raises left by their magnitude. Left 5.0 with
   * right -3 becomes 8.0, and with right 3 it stays 5.0.
   */
  @Override
  public void minusNegativeValues(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
      // Block 1
      UNSAFE.putDouble(lftPos + 8, UNSAFE.getDouble(lftPos + 8) - Math.min(0, rghtArray[i + 1]));
      // Block 2
      UNSAFE.putDouble(lftPos + 16, UNSAFE.getDouble(lftPos + 16) - Math.min(0, rghtArray[i + 2]));
      // Block 3
      UNSAFE.putDouble(lftPos + 24, UNSAFE.getDouble(lftPos + 24) - Math.min(0, rghtArray[i + 3]));

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, UNSAFE.getDouble(lftPos) - Math.min(0, rghtArray[i]));
      lftPos += 8;
      i++;
    }
  }

  /**
   * Overwrites each left double with the widened right int, ignoring the old left contents; right
   * 7 stores 7.0. Only the first rghtLen doubles of left are written.
   */
  @Override
  public void copyFrom(IVector left, IVector right) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      // Block 0
      UNSAFE.putDouble(lftPos, rghtArray[i]);
      // Block 1
      UNSAFE.putDouble(lftPos + 8, rghtArray[i + 1]);
      // Block 2
      UNSAFE.putDouble(lftPos + 16, rghtArray[i + 2]);
      // Block 3
      UNSAFE.putDouble(lftPos + 24, rghtArray[i + 3]);

      lftPos += 32L;
      i += 4;
    }

    while (lftPos < maxPos) {
      UNSAFE.putDouble(lftPos, rghtArray[i]);
      lftPos += 8;
      i++;
    }
  }

  @Override
  public boolean equals(IVector left, IVector right) {
    return false;
  }

  /**
   * Int, long and float operators are not supported for this int-to-double pairing, so this method
   * and the long and float variants below always throw UnsupportedOperationException.
   */
  @Override
  public void applyAsInt(IVector left, IVector right, IntBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  @Override
  public void applyAsLong(IVector left, IVector right, LongBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /**
   * Stores operator.applyAsDouble(left[k], right[k]) into left[k], passing the old left double
   * first and the widened int second; with (a, b) -> a * b, left 1.5 and right 4 give 6.0. If the
   * first validation fails, this method does not retry but hands the whole call to
   * slowApplyAsDouble. That method repeats the length check and the reads.
   */
  @Override
  public void applyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    final long lftPosition = lft.getPosition();

    // Returning right after delegating matters, because continuing would compute addresses from
    // the rejected block and position.
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      slowApplyAsDouble(left, right, operator);
      return;
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    // Uses the same four-way stepping as plus, with applyOperation doing each read-modify-write,
    // so the operator is called once per element in index order.
    while (lftPos < maxUnroll) {
      applyOperation(i, operator, rghtArray, lftPos);
      applyOperation(i + 1, operator, rghtArray, lftPos + 8);
      applyOperation(i + 2, operator, rghtArray, lftPos + 16);
      applyOperation(i + 3, operator, rghtArray, lftPos + 24);

      lftPos += 32L;
      i += 4;
    }

    // Remains
    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtArray, lftPos, maxPos);
    }
  }

  @Override
  public void applyAsFloat(IVector left, IVector right, FloatBinaryOperator operator) {
    throw new UnsupportedOperationException(
        "This method is not implemented for this class " + getClass().getName());
  }

  /** Used when {@link ABlockVector#validateBlock} fails on the first read of the left block. */
  protected void slowApplyAsDouble(IVector left, IVector right, DoubleBinaryOperator operator) {
    final ArrayIntegerVector rght = (ArrayIntegerVector) right;
    @SuppressWarnings("unchecked")
    final IBlockVector<DirectDoubleVectorBlock> lft = ((IBlockVector<DirectDoubleVectorBlock>) left);

    // Check for same sizes.
    final int rghtLen = rght.size();
    lft.checkIndex(0, rghtLen);

    // Retrieve the left block.
    DirectDoubleVectorBlock lftBlock = lft.getBlock();
    // Unlike the fast path, this path keeps re-reading with volatile reads until validation
    // passes, then performs the same writes as applyAsDouble.
    long lftPosition = lft.getPosition();
    if (!ABlockVector.validateBlock(lftBlock, lftPosition)) {
      do {
        lftBlock = lft.getBlockVolatile();
        lftPosition = lft.getPositionVolatile();
      } while (!ABlockVector.validateBlock(lftBlock, lftPosition));
    }

    final int[] rghtArray = rght.getUnderlying();

    long lftPos = getPos(lftBlock, lftPosition, 3);
    final long maxPos = getMaxPos(lftPos, rghtLen, 3);
    final long maxUnroll = getMaxUnroll(lftPos, rghtLen, 3, 32);

    // Loop unrolling.
    int i = 0;
    while (lftPos < maxUnroll) {
      applyOperation(i, operator, rghtArray, lftPos);
      applyOperation(i + 1, operator, rghtArray, lftPos + 8);
      applyOperation(i + 2, operator, rghtArray, lftPos + 16);
      applyOperation(i + 3, operator, rghtArray, lftPos + 24);

      lftPos += 32L;
      i += 4;
    }

    // Remains
    if (maxPos != maxUnroll) {
      doRemains(i, operator, rghtArray, lftPos, maxPos);
    }
  }

  // --------------------------------------------------- //
  // Helper methods
  // --------------------------------------------------- //

  public static void applyOperation(
      int i, DoubleBinaryOperator operator, int[] rghtArray, long lftPos) {
    // Reads the double at lftPos and passes it, together with rghtArray[i] widened to double, to
    // the operator, then writes the result back to the same address. Nothing here checks i or
    // lftPos, so callers must keep them paired and in range.
    UNSAFE.putDouble(
        lftPos, operator.applyAsDouble(UNSAFE.getDouble(lftPos), rghtArray[i]));
  }

  /**
   * Continues from index i and address lftPos one element at a time until maxPos. Both are
   * parameters passed by value, so the caller's copies are unchanged.
   */
  public static void doRemains(
      int i, DoubleBinaryOperator operator, int[] rghtArray, long lftPos, long maxPos) {
    while (lftPos < maxPos) {
      applyOperation(i, operator, rghtArray, lftPos);
      lftPos += 8;
      i++;
    }
  }
}
