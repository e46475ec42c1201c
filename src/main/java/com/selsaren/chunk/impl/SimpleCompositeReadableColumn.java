package com.selsaren.chunk.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.column.ICompositeReadableColumn;

/**
 * Basic implementation of an {@link ICompositeReadableColumn} based on an array of {@link
 * IArrayReader}s.
 *
 * @see IArrayReader
 * @see com.selsaren.column.ColumnsReader
 * @see ColumnsReaderWithCursor
 */
public class SimpleCompositeReadableColumn implements ICompositeReadableColumn {

  /** Columns to read when using an {@link ITableCursor} */
  protected final IArrayReader[] underlyingReaders;

  /** Types of the above columns */
  protected final int[] underlyingTypes;

  /**
   * Create a {@link ICompositeReadableColumn} based on an array of {@link IArrayReader}s.
   *
   * @param underlyingReaders Columns to read when using an {@link ITableCursor}
   * @param underlyingTypes Types of the above columns
   */
  public SimpleCompositeReadableColumn(IArrayReader[] underlyingReaders, int[] underlyingTypes) {
    // Both arrays are stored as given, not copied.
    this.underlyingReaders = underlyingReaders;
    this.underlyingTypes = underlyingTypes;
  }

  @Override
  public ITableCursor createCursor() {
    // Each call returns a new cursor at row 0 that shares these readers. Cursors keep independent
    // positions but see the same data.
    return new ColumnsReaderWithCursor(this.underlyingReaders);
  }
}
