package com.ixdaro.database.commons.internal.agg;

import com.ixdaro.type.IFieldType;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.chunk.impl.SimpleCompositeReadableColumn;

import java.util.List;

/**
 * Utilities giving the partial results of the aggregations computed by the database to the
 * user-defined aggregation functions.
 */
public final class AggregationUdafUtil {

  private AggregationUdafUtil() {}

  /**
   * Gathers the columns of the partial results of an aggregation into one reader, read by the
   * user-defined aggregation as a composite column of the given types. Read as an array, a row
   * is the tuple of the values of the columns.
   *
   * @param columns the columns of the partial results
   * @param types the types of the columns
   * @return the reader
   */
  public static IArrayReader createUdafReader(final List<IArrayReader> columns, final List<IFieldType> types) {
    if (columns.size() != types.size()) {
      throw new IllegalArgumentException(columns.size() + " columns for " + types.size() + " types");
    }
    return new UdafReader(
        columns.toArray(new IArrayReader[0]),
        types.stream().mapToInt(IFieldType::getDataType).toArray());
  }

  /** Composite column of the partial results, also readable row by row. */
  private static final class UdafReader extends SimpleCompositeReadableColumn implements IArrayReader {

    private UdafReader(final IArrayReader[] columns, final int[] types) {
      super(columns, types);
    }

    @Override
    public boolean isNull(final int position) {
      for (final IArrayReader column : this.underlyingReaders) {
        if (!column.isNull(position)) {
          return false;
        }
      }
      return true;
    }

    @Override
    public Object read(final int position) {
      final Object[] row = new Object[this.underlyingReaders.length];
      for (int i = 0; i < row.length; i++) {
        row[i] = this.underlyingReaders[i].read(position);
      }
      return row;
    }

    @Override
    public boolean readBoolean(final int position) {
      return single().readBoolean(position);
    }

    @Override
    public int readInt(final int position) {
      return single().readInt(position);
    }

    @Override
    public long readLong(final int position) {
      return single().readLong(position);
    }

    @Override
    public double readDouble(final int position) {
      return single().readDouble(position);
    }

    @Override
    public float readFloat(final int position) {
      return single().readFloat(position);
    }

    /** The column read by the primitive reads, which need a single column. */
    private IArrayReader single() {
      if (this.underlyingReaders.length != 1) {
        throw new IllegalStateException(
            "A row of " + this.underlyingReaders.length + " partial results cannot be read as a single value");
      }
      return this.underlyingReaders[0];
    }
  }
}
