package com.ixdaro.database.internal.query;

import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;

/**
 * Point-aggregate structure used to represent aggregated relational data in a cube. One can think
 * of this structure as a hash map mapping coordinates, represented as integer keys in the
 * dictionary, to aggregates, represented as records in the store.
 */
public interface IPointAggregateStore {

  /**
   * Returns the dictionary encoding and decoding points.
   *
   * @return The points.
   */
  IFixedLengthIntegerArrayDictionary getPoints();

  /**
   * Returns the aggregates holding the values for each point.
   *
   * @return The aggregates.
   */
  IAggregateStore getAggregates();

  /**
   * Returns the tracker with the statistics on the query results.
   *
   * @return The tracker if the query was run with one.
   */
  IRetrievalResultTracker getResultTracker();
}
