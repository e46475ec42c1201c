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

  @Override
  public void start() {
    startAsync().waitForCompletion();
  }

  /**
   * Builds the datastore, then builds and starts the manager on it. The feeding of the cubes goes
   * on in the background.
   */
  @Override
  public CubeFeedingPromise startAsync() {
    this.datastore = this.datastoreBuilder.setCreationContext(this.creationContext).build();
    try {
      this.manager = new ActivePivotManagerBuilder(this.managerDescription)
          .setCreationContext(this.creationContext)
          .setDatabase(this.datastore)
          .buildAndStart();
    } catch (final AgentException e) {
      throw new IxdaRoRuntimeException("The manager " + this.managerDescription.getName() + " did not start", e);
    }
    return WaitForFeedingUtil.getManagerAttachCompletion(this.manager);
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
