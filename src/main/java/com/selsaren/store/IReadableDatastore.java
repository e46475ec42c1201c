package com.selsaren.store;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.annotations.InternalApi;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.AbandonedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochManager;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IMultiVersion;
import com.selsaren.security.IBranchPermissionsManager;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.IContinuousCompositeSelection;
import com.selsaren.store.selection.IContinuousSelection;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;

import java.util.Map;
import java.util.Set;

/**
 * API group of the of the read interactions with the ixdaro datastore.
 *
 * <p>It contains methods that allow to:
 * <ul>
 * 	<li>read the stores of the datastore,</li>
 * 	<li>manage the multiversion aspects of the datastore (get the head),</li>
 * 	<li>check out versions and explore the history,</li>
 * 	<li>register selections to explore and receive the updates of the datastore.</li>
 * </ul>
 * </p>
 */
public interface IReadableDatastore extends IDatabase, IMultiVersion{

	/**
	 * Updates the content of the following selection whenever a transaction commits.
	 * 
	 * <p>This method must be called before starting the transactions that will have an impact on the
	 * datastore */
	@InternalApi(since = "6.0.6")
	IContinuousSelection register(ISelection selection);

	/**
	 * Prepare the provided selection to be maintained at the end of a transaction.
	 *
	 * @param selection to be maintained
	 * @param scheduler to schedule the selection maintenance task that has to be completed before publishing a new epoch
	 */
	@InternalApi(since = "6.0.6")
	IContinuousCompositeSelection register(ICompositeSelection selection, ITransactionPublishingScheduler scheduler);

	/** Returns the most recent version of the datastore. */
	@Override
	@InternalApi(since = "6.0.6")
	IDatastoreVersion getMostRecentVersion();

	/**
	 * Returns the head version of the master branch of the datastore.
	 *
	 * @deprecated since 6.0.0, use {@link #getHead(String)} with {@link IEpoch#MASTER_BRANCH_NAME} parameter instead
	 */
	@Deprecated(since = "6.0.0", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0")
	default IDatastoreVersion getHead() {
		// Equivalent to calling getHead(IEpoch.MASTER_BRANCH_NAME). Callers of this deprecated
		// overload can switch to that call with no change in behaviour. Implementations only need
		// to provide the branch-name overload, since this default always delegates to it.
		return this.getHead(IEpoch.MASTER_BRANCH_NAME);
	}

	/**
	 * Returns a checked out version at the head of the provided branch.
	 *
	 * @param branchName the name of the branch to get the head of
	 * @return the head of the specified branch
	 */
	@Override
	@InternalApi(since = "6.0.6")
	IDatastoreVersion getHead(String branchName);

	/**
	 * Get information about the head versions of all the datastore branches.
	 *
	 * @return the head version of all branches
	 */
	Map<String, ? extends IHeadInfo<? extends IDatastoreVersion>> getHeadInfos();

	/**
	 * Get all branches defined on the datastore.
	 *
	 * @return the set of branch names
	 */
	@Deprecated(since = "6.0.0")
	Set<String> getBranches();

	/**
	 * Returns a checked out version at the provided id.
	 *
	 * @param branchName the name of the branch to look in
	 * @param epochId the ID of the epoch to get
	 * @return a snapshot of the datastore at the epoch <tt>epochId</tt>.
	 * @throws AbandonedEpochException In case of abandoned epoch or branch
	 */
	@InternalApi(since = "6.0.6")
	IDatastoreVersion getVersion(String branchName, long epochId) throws AbandonedEpochException;

	/**
	 * Returns the query metadata of this datastore's schema.
	 *
	 * @return the queryMetadata
	 */
	@InternalApi(since = "6.0.6")
	IDatastoreSchemaQueryMetadata getQueryMetadata();

	/**
	 * Epoch manager of this datastore. The schema-side counterpart returns the wider
	 * IAdvancedEpochManager type, while readers only get this interface.
	 */
	IEpochManager getEpochManager();

	/**
	 * Manager of the branch permissions of this datastore. It sits next to the epoch manager in
	 * the read API because both apply to the branches and versions exposed here.
	 */
	IBranchPermissionsManager getBranchPermissionsManager();

	/**
	 * Returns the {@link IMemoryStatistic} of the store with the given id.
	 *
	 * @param storeId the id of the store
	 * @return a {@link IMemoryStatistic}
	 */
	@DeprecatedApi(forRemoval = "6.1.0")
	@InternalApi(since = "6.0.5")
	IMemoryStatistic getMemoryStatisticForStore(int storeId);

	/**
	 * @return the {@link CreationContext} corresponding to this datastore.
	 */
	@Deprecated(since = "6.0.0", forRemoval = true)
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Hack to make sure manager and datastore settings are aligned")
	CreationContext getCreationContext();
}
