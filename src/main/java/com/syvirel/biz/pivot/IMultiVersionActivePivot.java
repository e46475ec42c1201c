package com.syvirel.biz.pivot;

import com.ixdaro.annotations.InternalApi;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.ixdaro.time.ITimeSupplier;
import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.missing.IMissingLocationsSolver;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ICompositeActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IContinuouslyQueryable;
import com.syvirel.fwk.query.IQueryable;
import com.syvirel.fwk.types.IFactoryValue;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeoutException;

/**
 * A multi-version {@link IActivePivot}.
 */
public interface IMultiVersionActivePivot extends
        ITransactionalMultiVersion,
        IContinuouslyQueryable,
        IQueryable,
        IAgent,
        IHasId,
        IRebuildable<IActivePivotVersion>,
        IMemoryMonitored {

    //********* Activation infos ************************************************

    /** Activation info for data type */
    String DATA_TYPE = "ActivePivot-DIST";

    /** Activation info for regular type */
    String DEFAULT_TYPE = "ActivePivot";

    // Aggregate provider functional keys
    /** Key associated with the service providing access to aggregate values */
    String AGGREGATE_PROVIDER = "AggregateProvider";
    /** Key associated with the service {@link IQueryManager} that executes queries */
    String QUERY_MANAGER = "QueryManager";
    /** Key associated with the continuous query engines */
    String CONTINUOUS_QUERY_ENGINE = "ContinuousQueryEngine";
    /** Key associated with the aggregate cache */
    String AGGREGATES_CACHE = "AggregatesCache";
    /** Key associated with the query plan */
    String QUERY_PLAN = "QueryPlan";

    /**
     * Creates a non-distributed multi-version pivot through the plugin registered under
     * DEFAULT_TYPE. The parameters are those of createDistributedPivot, minus the cluster
     * definition.
     */
    @InternalApi(since = "6.0.6")
    static IMultiVersionActivePivot createPivot(
            String id,
            IActivePivotDescription description,
            IActivePivotSchemaSelectionSession selectionSession,
            IEpochManager epochManager,
            IPartitioningManager partitioningManager,
            ITimeSupplier clock,
            IBranchPermissionsManager branchPermissionsManager,
            IDomainDictionaryProvider pivotDictionaryProvider) {

        // DEFAULT_TYPE selects the local plugin. createDistributedPivot selects DATA_TYPE instead.
        IFactoryValue<IMultiVersionActivePivot> factory = getFactory(DEFAULT_TYPE);

        // The arguments reach the registered factory by position only, so this order must match
        // what that plugin's create expects.
        return factory.create(
                id,
                description,
                selectionSession,
                epochManager,
                partitioningManager,
                clock,
                branchPermissionsManager,
                pivotDictionaryProvider);
    }

    /**
     * Looks up the factory registered for IMultiVersionActivePivot under an activation key. Both
     * create methods pass either DEFAULT_TYPE or DATA_TYPE.
     */
    @InternalApi(since = "6.0.6")
    static IFactoryValue<IMultiVersionActivePivot> getFactory(String key) {
        return Registry.getExtendedPluginValue(IMultiVersionActivePivot.class, key);
    }

    /**
     * Create a multi-version active-pivot instance in a distributed system.
     *
     * @param id The name of the active-pivot instance.
     * @param description The description of the active-pivot instance.
     * @param clusterDefinition The definition of the data cluster.
     * @param selectionSession A session to get injected objects.
     * @param epochManager The instance used to manage version epoch.
     * @param partitioningManager The partitioning manager, to be used by aggregate providers.
     * @param clock The time supplier to use.
     * @param branchPermissionsManager manager of permissions over branches
     * @param pivotDictionaryProvider the provider of pivot dictionaries
     * @return A multi-version active-pivot instance.
     */
    @InternalApi(since = "6.0.6")
    static IMultiVersionActivePivot createDistributedPivot(
            String id,
            IActivePivotDescription description,
            IDataClusterDefinition clusterDefinition,
            IActivePivotSchemaSelectionSession selectionSession,
            IEpochManager epochManager,
            IPartitioningManager partitioningManager,
            ITimeSupplier clock,
            IBranchPermissionsManager branchPermissionsManager,
            IDomainDictionaryProvider pivotDictionaryProvider) {

        // DATA_TYPE selects the distributed plugin rather than the local one.
        IFactoryValue<IMultiVersionActivePivot> factory = getFactory(DATA_TYPE);

        // This is the same positional order as createPivot, with clusterDefinition inserted third.
        // Keep both calls in step with the matching factory's create signature.
        return factory.create(
                id,
                description,
                clusterDefinition,
                selectionSession,
                epochManager,
                partitioningManager,
                clock,
                branchPermissionsManager,
                pivotDictionaryProvider);
    }

    /**
     * @return The most recent available version
     */
    @Override
    @InternalApi(since = "6.0.6")
    IActivePivotVersion getMostRecentVersion();

    /**
     * Returns the names of all the branches of this {@link IMultiVersionActivePivot}.
     * <p>
     * This set might not be fully accurate for an underlying distributed implementation.
     *
     * @return A Set containing all branches name of this {@link IMultiVersionActivePivot}.
     */
    Set<String> getBranches();

    /**
     * Convenience method returning the active {@link IActivePivotVersion} of the Master branch.
     *
     * <p>Equivalent to {@link IMultiVersionActivePivot#getHead(String)}
     * calling with {@link IBranchingContext#MASTER_BRANCH}.
     *
     * @return The Head of the Master branch or <code>null</code> if this multiversion does not have an Head for the
     * Master branch.
     */
    IActivePivotVersion getHead();

    /**
     * Returns the active {@link IActivePivotVersion} of the specified branch (or <code>null</code> if this multiversion
     * does not have a version for this branch).
     *
     * <p>
     * A branch might be created or deleted after the call to this method, but there will always be a branch
     * for the {@link IBranchingContext#MASTER_BRANCH master} branch.
     *
     * @param branchName The name of the branch for which the head should be returned.
     * @return The Head of the given branch or <code>null</code> if the specified branch exists but does not have an Head.
     * @throws UnknownBranchException if no branch with the given name exists.
     *
     */
    IActivePivotVersion getHead(String branchName) throws UnknownBranchException;

    /**
     * Returns a {@link Map} with information about the head version of each branch.
     * <p>
     * This map might not be fully accurate for an underlying distributed implementation.
     *
     * @return A {@link Map} of branches name to {@link IHeadInfo}.
     */
    Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads();

    /**
     * Redeclared so that committing yields an IActivePivotVersion directly, with no cast.
     */
    @Override
    IActivePivotVersion commit(IEpoch epoch);

    /**
     * Redeclared so callers get the pivot-specific transaction type.
     */
    @Override
    IActivePivotTransaction getTransaction();

    /**
     * Same as getTransaction, but creates the transaction when none is open.
     */
    @Override
    IActivePivotTransaction getOrCreateTransaction();

    /**
     * @return The unique cube identifier
     */
    @Override
    String getId();

    /**
     * @return The default context
     */
    IActivePivotContext getContext();

    /**
     * @return The description of the Cube
     */
    IActivePivotDescription getDescription();

    /**
     * Waits for the completion of all notifications pending at the time of calling this method.
     *
     * <p>A notification is considered completed once it has been fully processed by the pivot's
     * {@link ITransactionListener listeners}, batch by batch. However listeners may be out of sync and not
     * have processed batches yet, if they do asynchronous work.
     */
    void awaitNotifications();

    /**
     * Wait for the next notification up to the given timeout.
     *
     * @param timeoutMillis the time to wait for, in milliseconds, if <code> 0</code> will wait for ever
     * @throws TimeoutException thrown if the timeout is reached before the actions are complete
     */
    void awaitNotifications(long timeoutMillis) throws TimeoutException;

    /**
     * Wait for the next notification up to the given timeout.
     *
     * @param duration the time to wait for. If <code>Duration.ZERO</code>, will wait forever.
     * @throws TimeoutException thrown if the timeout is reached before the actions are complete.
     *
     * @see #awaitNotifications(long)
     */
    default void awaitNotifications(Duration duration) throws TimeoutException {
        // toMillis truncates, so any duration under one millisecond becomes 0 and waits forever,
        // just like Duration.ZERO. For example, Duration.ofNanos(500) gives 0. A duration too
        // large for a long in milliseconds throws ArithmeticException before any wait.
        awaitNotifications(duration.toMillis());
    }

    /**
     * @return The listeners registered on the cube
     * @see ITransactionListener
     */
    List<ITransactionListener<? super IActivePivotTransactionInfo>> getListeners();

    /**
     * Set information on the transaction.
     *
     * @param transactionProperties the transaction properties
     */
    void setTransactionProperties(Properties transactionProperties);

    /**
     * @return The continuous query engine
     * @see IAggregatesContinuousQueryEngine
     */
    IAggregatesContinuousQueryEngine getAggregatesContinuousQueryEngine();

    /**
     * @return The drillthrough continuous query engine
     * @see IDrillthroughContinuousQueryEngine
     */
    IDrillthroughContinuousQueryEngine getDrillthroughContinuousQueryEngine();

    /**
     * @return the {@link IMissingLocationsSolver} used by this pivot
     */
    IMissingLocationsSolver getMissingLocationsSolver();

    /**
     * The hierarchies of this pivot across versions.
     */
    List<? extends IMultiVersionHierarchy> getHierarchies();

    /**
     * The history of the committed versions of this pivot.
     */
    IVersionHistory<? extends IActivePivotVersion> getVersionHistory();

    /**
     * @return the maximum time in millis of any activity on this pivot
     */
    long getLastActivityTime();

    /**
     * @return true if the execution is distributed
     */
    boolean isDistributed();

    /**
     * Creates a composite transaction information.
     */
    ICompositeActivePivotTransactionInfo createCompositeTransactionInfo();

    /**
     * @return the {@link IBranchPermissionsManager} associated with this cube.
     * @see IBranchPermissionsManager
     */
    IBranchPermissionsManager getBranchPermissionsManager();

    /**
     * Returns all the branches readable by the user and its roles
     */
    default Set<String> getReadableBranches(Set<String> userNameAndRoles) {
        // The user name and the roles are checked together as one set, so a branch readable by any
        // one of them is included.
        IBranchPermissionsManager branchPermissionsManager = getBranchPermissionsManager();
        // The manager's own readable set is the starting point. It is extended in place and
        // returned, so it must accept add.
        Set<String> authorizedBranches = branchPermissionsManager.getReadableBranches(userNameAndRoles);

        // getBranches may be inaccurate when distributed. A branch created after this snapshot is
        // not picked up by this loop.
        for (String branchName : getBranches()) {
            // Each known branch is checked on its own. This adds branches the manager's set may
            // not have listed.
            if (branchPermissionsManager.canReadBranch(userNameAndRoles, branchName)) {
                // Set semantics drop a branch already present from the manager's set.
                authorizedBranches.add(branchName);
            }
        }
        // The result may hold names the manager reported that are absent from getBranches.
        return authorizedBranches;
    }

    /**
     * Rewrite the epoch tree (prune older epochs, create a new tree) of the active pivot.
     *
     * @param rewriteContext an object providing options on the actual rewriting.
     */
    @InternalApi(since = "6.0.6")
    void rewriteEpochs(IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext);
}
