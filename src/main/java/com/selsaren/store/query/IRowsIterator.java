package com.selsaren.store.query;

/**
 * Iterator used to iterate over the rows of a query result with the possibility to iterate over the
 * cubes corresponding to a row.
 *
 */
public interface IRowsIterator {

  /** Indicates whether there is a next row to iterate on. */
  boolean hasNextRow();

  /**
   * Returns the next row on which this {@link IRowsIterator} is pointing at.
   *
   * @return the next row on which this {@link IRowsIterator} is pointing at.
   */
  int nextRow();

  /** Rewinds to the beginning. */
  void rewind();

  /** Returns the size of the iteration. */
  int size();

  /**
   * Returns the sizes of the cubes corresponding to the provided row. Beware that if the cubes are
   * flattened, the returned size for this row will be 1.
   *
   * @param row the row to return the flatten cube size as index
   * @return the size of the cubes corresponding to the provided row.
   */
  int size(int row);
}
