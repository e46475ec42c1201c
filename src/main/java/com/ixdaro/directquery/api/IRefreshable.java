package com.ixdaro.directquery.api;

import com.ixdaro.pivot.contribution.impl.CubeFeedingPromise;

/**
 * Allows to manually perform a refresh.
 */
public interface IRefreshable {
  /**
   * Runs a DirectQuery refresh.
   */
  void refresh();

  /**
   * Runs asynchronously a DirectQuery refresh.
   *
   * @return the Promise of the refresh completion.
   * @see #refresh()
   */
  CubeFeedingPromise refreshAsync();
}
