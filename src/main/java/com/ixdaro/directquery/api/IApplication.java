package com.ixdaro.directquery.api;

import com.ixdaro.pivot.contribution.impl.CubeFeedingPromise;
import com.selsaren.security.IBranchPermissionsManager;
import com.syvirel.biz.pivot.IActivePivotManager;

/**
 * Represents an ActivePivot application. It embeds an ActivePivot manager plus its dependencies.
 */
public interface IApplication extends AutoCloseable {

  /**
   * Starts the Application.<br>
   *
   * The data is loaded sequentially. In case of big data feeding or HEAVY aggregations, the operation is slow.
   * You can use the asynchronous method {@link #startAsync()} to extract the loading process from your main thread.
   *
   * @see #startAsync()
   */
  void start();

  /**
   * Starts the ActivePivot Application asynchronously in a dedicated Thread.<br>
   *
   * Use {@link CubeFeedingPromise#isCompleted()} to monitor the feeding state.<br>
   * Use {@link CubeFeedingPromise#get()} to join the feeding thread as long as the error report is not null.
   *
   * @see CubeFeedingPromise#getErrorReport()
   */
  CubeFeedingPromise startAsync();

  /**
   * @return the {@link IActivePivotManager} associated to the application
   */
  IActivePivotManager getManager();

  /**
   * @return the {@link IBranchPermissionsManager} associated to the application
   */
  IBranchPermissionsManager getBranchPermissionManager();
}
