package com.selsaren.chunk.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;

/**
 * Simple implementation of a {@link ITableCursor} that reads values given the corresponding
 * implementation of an {@link IArrayReader}. It is meant to be used when iterating on a full
 * ColumnFragment and should not be used on selected or randomly picked rows.
 *
 * @see com.selsaren.column.ColumnsReader
 * @see MissingColumnsReader
 */
public class ColumnsReaderWithCursor implements ITableCursor {

  /** Current position in the {@link IArrayReader}s */
  protected int currentPosition;

  /** {@link IArrayReader}s to read for each column */
  protected final IArrayReader[] columns;

  /**
   * The given array is kept as is, not copied, so later changes to it are seen by this cursor.
   */
  public ColumnsReaderWithCursor(final IArrayReader... sources) {
    this.columns = sources;
    this.currentPosition = 0;
  }

  /**
   * The position is not checked here. An invalid row only fails when a column is read.
   */
  @Override
  public void moveToRow(final int currentPosition) {
    this.currentPosition = currentPosition;
  }

  @Override
  public boolean isNull(final int col) {
    // Every read uses the current row, and col indexes the readers array in the order passed to
    // the constructor.
    return this.columns[col].isNull(this.currentPosition);
  }

  @Override
  public Object read(final int col) {
    return this.columns[col].read(this.currentPosition);
  }

  @Override
  public boolean readBoolean(final int col) {
    return this.columns[col].readBoolean(this.currentPosition);
  }

  @Override
  public int readInt(final int col) {
    return this.columns[col].readInt(this.currentPosition);
  }

  @Override
  public long readLong(final int col) {
    return this.columns[col].readLong(this.currentPosition);
  }

  @Override
  public double readDouble(final int col) {
    return this.columns[col].readDouble(this.currentPosition);
  }

  @Override
  public float readFloat(final int col) {
    return this.columns[col].readFloat(this.currentPosition);
  }
}
