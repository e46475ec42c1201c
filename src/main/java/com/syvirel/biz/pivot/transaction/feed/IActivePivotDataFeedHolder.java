package com.syvirel.biz.pivot.transaction.feed;

/**
 *
 * Interface for objects that hold technical information regarding the data being fed during a queued transaction.
 *
 */
public interface IActivePivotDataFeedHolder {

  /**
   * @return the number of facts that are about to be contributed to the associated {@link IDataFeed}.
   */
  long getNumAdds();

  /**
   * @return the number of facts that are about to be removed from the associated {@link IDataFeed}.
   */
  long getNumRemovals();

}
