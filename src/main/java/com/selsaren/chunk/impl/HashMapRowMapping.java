package com.selsaren.chunk.impl;

import com.ixdaro.memory.DiscardedDataException;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import gnu.trove.map.hash.TIntIntHashMap;

/**
 * Implementation of an {@link IWritableRowMapping} that uses an {@link TIntIntHashMap}. A mapping
 * is defined with a key and a value. The key is the row id of the source chunk while the value is
 * the position in the array. During the iteration, instead of looking at for the source row index
 * until it is found, the mapping is fetched at the index corresponding to the key. As per the
 * definition of the hashmap, the key must be unique in order to work.
 *
 */
public class HashMapRowMapping implements IRowMapping.IWritableRowMapping {
  /**
   * With a load factor of 0.5 the table keeps about twice as many slots as entries.
   */
  private static final float LOAD_FACTOR = 0.5f;
  /**
   * Each entry costs 9 bytes: a 4-byte key, a 4-byte value and 1 state byte.
   */
  private static final int BYTES_PER_ENTRY = Integer.BYTES * 2 + Byte.BYTES;

  protected final TIntIntHashMap delegate;

  protected final int size;

  /**
   * Creates a new mapping.
   *
   * @param capacity The capacity of the internal array
   * @param size The number of valid elements
   */
  public HashMapRowMapping(int capacity, int size) {
    // Trove returns -1 for a missing key, so an unmapped row reads as -1, just like in
    // ColumnIntegerRowMapping.
    this.delegate = new TIntIntHashMap(capacity, LOAD_FACTOR, -1, -1);
    this.size = size;
  }

  /**
   * Computes the estimated size of a HashMapRowMapping with <code>mappedRows</code> ids in the
   * row mapping.
   *
   * @param mappedRows The number of distinct ids in the row mapping
   * @return The estimated size
   */
  public static long estimateSize(final int mappedRows) {
    return (long) (mappedRows * BYTES_PER_ENTRY / LOAD_FACTOR * Byte.SIZE);
  }

  /** @see com.selsaren.chunk.IRowMapping#get(int) */
  @Override
  public int get(int row) {
    assert row < size
        : "Mapping maximum capacity exceeded (row: " + row + " >= " + size + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    int value = delegate.get(row);
    // A row that is unmapped, or explicitly mapped to -1, throws here. getOrDefault returns the
    // default instead.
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
    int value = delegate.get(row);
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
    return destroyer(this);
  }

  /**
   * @param mapping The mapping whose data is to be released
   * @return A cleaner capable of releasing chunks holding the map data.
   */
  static Runnable destroyer(final HashMapRowMapping mapping) {

    // Only the map is captured, so the cleaner does not keep the mapping object reachable.
    final TIntIntHashMap delegate = mapping.delegate;

    return delegate::clear;
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // The footprint counts table slots, via capacity, rather than mapped rows.
    return new DefaultMemoryStatistic.Builder()
        .withName("RowMapping") // $NON-NLS-1$
        .withMemoryFootPrint(0L, this.delegate.capacity() * BYTES_PER_ENTRY)
        .withCreatorClasses(getClass())
        .build();
  }

  @Override
  public void map(int fromRow, int toRow) {
    assert fromRow < size
        : "Mapping maximum capacity exceeded (row: " + fromRow + " >= " + size + ")"; // $NON-NLS-1$ $NON-NLS-2$ $NON-NLS-3$
    // Each source row may be mapped only once. This is checked only with assertions enabled;
    // otherwise put overwrites the earlier value.
    assert delegate.get(fromRow) == -1
        : "A duplicated key (row: " + fromRow + ") is now allowed"; // $NON-NLS-1$ $NON-NLS-2$
    this.delegate.put(fromRow, toRow);
  }
}
