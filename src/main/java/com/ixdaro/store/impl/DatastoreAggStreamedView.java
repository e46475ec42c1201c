/*
 * Exposes a prepared aggregate query as an aggregated streamed view; the view holds no state of
 * its own beyond that query.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.internal.view.IQueryBasedStreamedView;

import gnu.trove.map.TIntIntMap;

/**
 * Aggregated streamed view based on a prepared aggregation query.
 */
class DatastoreAggStreamedView implements IQueryBasedStreamedView.IAggregateQueryBasedStreamedView {

  private final PreparedAggregateQuery underlyingQuery;

  /**
   * Delegates to the underlying query, so the mapping is whatever that query was prepared with.
   */
  public TIntIntMap getFieldMapping() {
    return getUnderlyingQuery().getFieldMapping();
  }

  public DatastoreAggStreamedView(final PreparedAggregateQuery underlyingQuery) {
    super();
    this.underlyingQuery = underlyingQuery;
  }

  @Override
  public PreparedAggregateQuery getUnderlyingQuery() {
    return underlyingQuery;
  }
}
