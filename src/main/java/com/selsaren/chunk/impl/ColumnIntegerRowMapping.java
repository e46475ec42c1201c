package com.selsaren.chunk.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * Implementation of an {@link IWritableRowMapping} that uses one {@link IChunkInteger}. The array
 * contains as many elements as the actual columns that have a mapping with the chunk key, i.e. the
 * size corresponding to the chunk. Its index corresponds to the key, and its content is currently
 * used to identify a relation or not. If there is no mapping with a key then it contains a value of
 * -1.
 *
 */
public class ColumnIntegerRowMapping implements IRowMapping.IWritableRowMapping {

  protected final IChunkInteger delegate;

  protected final int size;

  public ColumnIntegerRowMapping(int size) {
    // Every slot starts at -1, which marks an unmapped row. As a result, -1 can never be stored as
    // a target row.
    this.delegate = Chunks.allocator().allocateChunkInteger(size, -1);
    this.size = size;
  }

  /**
   * Computes the estimated size of a ColumnIntegerRowMapping with <code>rows</code> ids
   * in the row mapping.
   *
   * @param rows The number of distinct ids in the row mapping
   * @return The estimated size
   */
  public static long estimateSize(final int rows) {
    return rows * 4 * Byte.SIZE;
  }

  /** @see com.selsaren.chunk.IRowMapping#get(int) */
  @Override
  public int get(int row) {
    assert row < size
        : "Mapping maximum capacity exceeded (row: " + row + " >= " + size + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    int value = delegate.readInt(row);
    // Reading an unmapped row throws here, whereas getOrDefault returns the caller's default
    // instead.
    if (value == -1) {
      throw new DiscardedDataException();
    }
    return value;
  }

  /** @see com.selsaren.chunk.IRowMapping#getOrDefault(int, int) */
  @Override
  public int getOrDefault(int row, int defaultValue) {
    assert row < size
        : "Mapping maximum capacity exceeded (row: " + row + " >= " + size + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    int value = delegate.readInt(row);
    if (value == -1) {
      return defaultValue;
    }
    return value;
  }

  /** @see com.selsaren.chunk.IRowMapping#size() */
  @Override
  public int size() {
    return size;
  }

  /** @see com.selsaren.chunk.ICleanable#destroy() */
  @Override
  public Runnable destroy() {
    // The backing chunk owns the storage, so releasing it is delegated to that chunk.
    return this.delegate.destroy();
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return new DefaultMemoryStatistic.Builder().withName("RowMapping").withChild(this.delegate.getMemoryStatistic()).withCreatorClasses(getClass()).build(); //$NON-NLS-1$
  }

  @Override
  public void map(int fromRow, int toRow) {
    assert fromRow < size
        : "Mapping maximum capacity exceeded (row: " + fromRow + " >= " + size + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    // Each source row may be mapped only once. This is checked only when assertions are enabled;
    // otherwise a second map call overwrites the first.
    assert delegate.readInt(fromRow) == -1
        : "A duplicated key (row: " + fromRow + ") is not allowed"; // $NON-NLS-1$ $NON-NLS-2$
    this.delegate.writeInt(fromRow, toRow);
  }
}
