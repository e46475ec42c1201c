package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;

/**
 * Retrieval that can be merged with another retrieval. In other words a retrieval that returns a result that can be directly used
 * without modification (like {@link ExternalDatabaseRetrieval}) or that can be retrieved directly (like a merger that just bundles two results).
 *
 * @see ExternalDatabaseRetrieval
 *
 */
public interface IRetrievalMerger extends IAggregatesRetrieval {

  /**
   * Return true if the retrieval can be merged to another
   * 
   * @param rightRetrieval the retrieval to merge with
   * @return true if the retrieval can be merged
   */
  boolean shouldBeMerged(AAggregatesRetrieval rightRetrieval);

  void setSharedResultBetweenPlans();

}
