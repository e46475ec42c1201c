package com.ixdaro.database.commons.internal.agg.impl.history;

import com.ixdaro.database.commons.internal.agg.impl.AReadOnlyDecoratedArray;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.array.impl.ArrayDoubleVector;

/**
 * Array of the averages computed from a column of sums and a column of counts: the average of a
 * row is its sum divided by its count, null when the row counts nothing.
 *
 * @param <D> the type of the averages
 */
public abstract class AAverageDecoratedArray<D> extends AReadOnlyDecoratedArray<D> {

  /** The sums. */
  protected final IArrayReader sums;

  /** The counts. */
  protected final IArrayReader counts;

  /**
   * Constructor.
   *
   * @param sums the sums
   * @param counts the counts
   */
  protected AAverageDecoratedArray(final IArrayReader sums, final IArrayReader counts) {
    this.sums = sums;
    this.counts = counts;
  }

  /**
   * Creates the array of the averages of sums of the given type: vectors are averaged component
   * by component.
   *
   * @param sums the sums
   * @param counts the counts
   * @param dataType the type of the sums
   * @return the array of the averages
   */
  public static IArrayReader getAverageDecoratedArray(
      final IArrayReader sums, final IArrayReader counts, final int dataType) {
    return Types.isArray(dataType) ? new VectorAverageArray(sums, counts) : new ScalarAverageArray(sums, counts);
  }

  @Override
  public D getDecoratedValue(final int offset) {
    if (this.counts.isNull(offset) || this.sums.isNull(offset)) {
      return null;
    }
    final long count = this.counts.readLong(offset);
    return count == 0L ? null : average(offset, count);
  }

  /**
   * Computes the average of a row that counts something.
   *
   * @param offset the row
   * @param count the count of the row, not 0
   * @return the average
   */
  protected abstract D average(int offset, long count);

  /** Averages of scalar sums. */
  private static final class ScalarAverageArray extends AAverageDecoratedArray<Double> {

    private ScalarAverageArray(final IArrayReader sums, final IArrayReader counts) {
      super(sums, counts);
    }

    @Override
    protected Double average(final int offset, final long count) {
      return this.sums.readDouble(offset) / count;
    }
  }

  /** Averages of vector sums, component by component. */
  private static final class VectorAverageArray extends AAverageDecoratedArray<IVector> {

    private VectorAverageArray(final IArrayReader sums, final IArrayReader counts) {
      super(sums, counts);
    }

    @Override
    protected IVector average(final int offset, final long count) {
      final IVector sum = (IVector) this.sums.read(offset);
      final double[] averages = new double[sum.size()];
      for (int i = 0; i < averages.length; i++) {
        averages[i] = sum.readDouble(i) / count;
      }
      return new ArrayDoubleVector(averages);
    }
  }
}
