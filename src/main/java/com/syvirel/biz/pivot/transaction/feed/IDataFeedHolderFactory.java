package com.syvirel.biz.pivot.transaction.feed;

/**
 *
 * Interface for objects responsible for creating instances of {@link IActivePivotDataFeedHolder}
 *
 */
public interface IDataFeedHolderFactory {

  /**
   * @return a new instance of {@link IActivePivotDataFeedHolder}
   */
  IActivePivotDataFeedHolder create();

}
