package com.syvirel.biz.pivot.cellset;

import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.IPointLocationReader;

/**
 * Visits an {@link IAggregatesRetrievalResult} location and the values associated with it, in a flat
 * and sequential fashion.
 * <p>
 * Implementations of this interface must be reentrant.
 */
public interface IValuesProcedure {

  /**
   * @param point the point in the result grid
   * @param index The index of the visited row (useful for e.g. aggregation).
   * @param values the reader of values at {@code index}
   * @return {@code false} if the visit can stop.
   */
  boolean execute(IPointLocationReader point, int index, IRecordReader values);
}
