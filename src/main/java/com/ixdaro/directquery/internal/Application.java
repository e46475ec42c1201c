package com.ixdaro.directquery.internal;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.directquery.api.IApplication;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.contribution.impl.CubeFeedingPromise;
import com.ixdaro.pivot.contribution.impl.WaitForFeedingUtil;
import com.ixdaro.pivot.externaldb.internal.builder.ApplicationBuilding;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IDatastore;
import com.selsaren.store.build.IDatastoreBuilder.IBuildableDatastore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.impl.ActivePivotManagerBuilder;
import com.syvirel.fwk.AgentException;

import java.util.concurrent.CompletableFuture;

/**
 * An {@link IApplication} made of a datastore and of the manager built on it. Both share the
 * {@link CreationContext} of the application, with the default epoch policy and branch
 * permissions.
 */
public class Application implements IApplication {

  private final IBuildableDatastore datastoreBuilder;
  private final IActivePivotManagerDescription managerDescription;
  private final CreationContext creationContext = ApplicationBuilding.buildContext(null, null);
  private IDatastore datastore;
  private IActivePivotManager manager;

  /**
   * Constructor.
   *
   * @param datastoreBuilder the described datastore, built when the application starts
   * @param managerDescription the description of the manager built on the datastore
   */
  public Application(final IBuildableDatastore datastoreBuilder,
      final IActivePivotManagerDescription managerDescription) {
    this.datastoreBuilder = datastoreBuilder;
    this.managerDescription = managerDescription;
  }

  /**
   * Builds the datastore, then builds and starts the manager on it, and waits for the feeding of
   * its cubes, all on the calling thread.
   */
  @Override
  public void start() {
    this.datastore = this.datastoreBuilder.setCreationContext(this.creationContext).build();
    try {
      this.manager = new ActivePivotManagerBuilder(this.managerDescription)
          .setCreationContext(this.creationContext)
          .setDatabase(this.datastore)
          .buildAndStart();
    } catch (final AgentException e) {
      throw new IxdaRoRuntimeException("The manager " + this.managerDescription.getName() + " did not start", e);
    }
    WaitForFeedingUtil.waitForAllSchemas(this.manager);
  }

  /**
   * Runs {@link #start()} in a daemon thread of its own.
   *
   * @return a promise completed once the feeding of the cubes is, or failed with the error of the start
   */
  @Override
  public CubeFeedingPromise startAsync() {
    final CompletableFuture<Void> started = new CompletableFuture<>();
    final Thread thread = new Thread(() -> {
      try {
        start();
        started.complete(null);
      } catch (final Throwable e) {
        started.completeExceptionally(e);
      }
    }, "ixdaro-" + this.managerDescription.getName() + "-start");
    thread.setDaemon(true);
    thread.start();
    return new CubeFeedingPromise(started, this.managerDescription.getName());
  }

  @Override
  public IActivePivotManager getManager() {
    return this.manager;
  }

  @Override
  public IBranchPermissionsManager getBranchPermissionManager() {
    return this.creationContext.getBranchPermissionsManager();
  }

  /** Stops the manager, then closes its datastore, each if it was built. */
  @Override
  public void close() throws AgentException {
    if (this.manager != null) {
      this.manager.stop();
    }
    if (this.datastore != null) {
      this.datastore.close();
    }
  }
}
