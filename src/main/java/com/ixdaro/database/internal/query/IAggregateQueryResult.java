package com.ixdaro.database.internal.query;

import com.selsaren.dic.IDictionary;

import java.util.List;

/** Interface of an aggregate-query result. */
public interface IAggregateQueryResult {

  /**
   * Returns the point-aggregate store.
   *
   * @return The point-aggregate store.
   */
  IPointAggregateStore getPointAggregateStore();

  /**
   * Returns the number of aggregates in the result.
   *
   * @return The number of aggregates in the result.
   */
  default int getSize() {
    // The size counts the points in the dictionary, that is, one per distinct coordinate tuple.
    return getPointAggregateStore().getPoints().getSize();
  }

  /**
   * Returns the dictionary facilitating encoding/decoding between field name and the store-local
   * values.
   *
   * @param name The dictionary name.
   * @return The dictionary or {@code null} if it does not exist.
   */
  IDictionary<Object> getDictionary(String name);

  /**
   * Returns the coordinate format of this result.
   *
   * @return The coordinate format.
   */
  ICoordinatesFormat getCoordinatesFormat();

  /**
   * Creates and returns a new merged version of this result and the {@code others}.
   *
   * @param others The results to merge into a new one.
   * @return The merged result.
   */
  IAggregateQueryResult merge(List<? extends IAggregateQueryResult> others);

  /**
   * Creates a new result that contains the same data as the provided results.
   *
   * @param results The results to merge.
   * @return The merged results.
   */
  static IAggregateQueryResult mergeResults(final List<? extends IAggregateQueryResult> results) {
    // An empty list yields null rather than an empty result, so callers must handle null.
    if (results.isEmpty()) {
      return null;
    } else if (results.size() == 1) {
      // A single result is returned as the same instance; no new result is created.
      return results.get(0);
    }
    // The first result merges all the others. For example, [r0, r1, r2] gives r0.merge([r1, r2]).
    // The sublist is a view of the input list.
    return results.get(0).merge(results.subList(1, results.size()));
  }

  /**
   * Creates a new cursor on this query. The {@code next()} method of the cursor must be called
   * before the typed-based {@code read()} methods are invoked.
   *
   * @return The new cursor.
   */
  IAggregateCursor createCursor();
}
