package com.selsaren.store;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.ICompressibleMultiVersion;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.multiversion.UnknownBranchException;
import com.selsaren.multiversion.UnknownEpochException;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Multi-version schema of a datastore.
 */
@InternalApi(since = "6.0.5")
public interface IMultiVersionDatastoreSchema extends ICompressibleMultiVersion, ISelectionManager {

	/** Identifier of the datastore schema. */
	public final String IDENTIFIER = "Datastore schema";

	/** @return the identifier of this schema. */
	public String getId();

	/**
	 * @return the head version of the given branch.
	 * @throws UnknownBranchException In case of unknown branch
	 */
	public IInternalDatastoreSchemaVersion getHead(String branchName)
			throws UnknownBranchException;

	/**
	 * Head information for every entry, keyed by name. The values expose schema versions rather
	 * than datastore versions.
	 */
	public Map<String, ? extends IHeadInfo<? extends IInternalDatastoreSchemaVersion>> getHeadInfos();

	/**
	 * Checks out the datastore schema version corresponding to the provided epochId.
	 *
	 * @param epochId the ID of the epoch to get
	 * @return a snapshot of the datastore schema at the epoch <tt>epochId</tt>.
	 * @throws UnknownEpochException In case of unknown epoch
	 */
	public IInternalDatastoreSchemaVersion getVersion(long epochId) throws UnknownEpochException;

	/**
	 * Returns the {@link IMultiVersionStore} with the given store ID.
	 *
	 * @param storeId a store ID
	 * @return the store
	 */
	public IMultiVersionStore getStore(int storeId);

	/**
	 * Returns the {@link IMultiVersionStore} that has the specified name.
	 *
	 * @param name the store name
	 * @return the store
	 */
	public IMultiVersionStore getStore(String name);

	/**
	 * Returns the {@link IDatastoreSchemaMetadata} describing the expected schema of the datastore.
	 * 
	 * @see #getQueryMetadata()
	 */
	default IDatastoreSchemaMetadata getMetadata() {
		// Delegates to the query metadata, so the two views cannot disagree. Implementations only
		// need to supply getQueryMetadata.
		return this.getQueryMetadata().getMetadata();
	}

	/**
	 * Returns the {@link IDatastoreSchemaQueryMetadata} of this {@link IMultiVersionDatastoreSchema}.
	 */
	public IDatastoreSchemaQueryMetadata getQueryMetadata();

	/**
	 * Narrows the return type to the internal schema version, matching getHead and getVersion.
	 */
	@Override
	public IInternalDatastoreSchemaVersion getMostRecentVersion();

	/**
	 * Names of the branches known to this schema.
	 */
	public Set<String> getBranches();

	public IDictionaryManager getDictionaryManager();

	public IAdvancedEpochManager getEpochManager();

	/**
	 * Returns the {@link IEpochCreator} associated with the datastore.
	 *
	 * @return the {@link IEpochCreator} associated with the datastore
	 */
	public IEpochCreator getEpochCreator();

	/**
	 * Returns the version history, containing all versions of the datastore.
	 *
	 * @return the history of all the versions.
	 */
	public IVersionHistory<? extends IInternalDatastoreSchemaVersion> getVersionHistory();

	/**
	 * Prepares a commit of the given stores.
	 *
	 * @param storeIds which stores are involved in the transaction
	 */
	void prepareCommit(int[] storeIds);

	/**
	 * Takes the same store ids as prepareCommit and rollback. Returns the schema version created
	 * for the given epoch.
	 */
	IInternalDatastoreSchemaVersion commit(IEpoch epoch, int[] storeIds);

	/**
	 * Discards the pending changes of the given stores instead of committing them.
	 */
	public void rollback(int[] storeIds);

	/**
	 * Applies the procedure to the rows of store storeId matched by the compiled query, writing
	 * only the positions in fieldsToUpdate.
	 */
	void updateWhere(
			int storeId,
			ICompiledQuery query,
			ITransactionManager.IUpdateWhereProcedure updateWhereProcedure,
			int[] fieldsToUpdate);

	/**
	 * Registers a named trigger that runs at commit time on the rows of the store matching the
	 * condition.
	 */
	public void registerCommitTimeUpdateWhereTrigger(
			String name,
			int storeId,
			ISelection selection,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updater)
			throws DatastoreTransactionException;

	/**
	 * Same as the commit-time variant, but the trigger is registered in the insertion-time group.
	 */
	public void registerInsertionTimeUpdateWhereTrigger(
			String name,
			int storeId,
			ISelection selection,
			ICondition condition,
			ITransactionManager.IUpdateWhereProcedure updater)
			throws DatastoreTransactionException;

	/**
	 * A trigger is identified by store, name and group. isCommitTime picks between the commit-time
	 * and insertion-time groups, so the same name can exist in both.
	 */
	public void unregisterUpdateWhereTrigger(int storeId, String name, boolean isCommitTime)
			throws DatastoreTransactionException;

	/**
	 * Brings the schema back to the content of the given version.
	 */
	public void revertToVersion(IDatastoreSchemaVersion version);

	/**
	 * Operates on the same store id arrays as the other transaction methods.
	 */
	void flushStoresTransactions(int[] storeIds);

	/**
	 * @return the graph of the references between stores.
	 */
	public IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> getStoreGraph();

	/**
	 * Dictionaries of the fields of the schema's stores.
	 */
	public ISchemaDictionaryProvider getDictionaries();

	/**
	 * Pairs with tearDownTransactionContext. A store's own setTransactionContext throws
	 * IllegalStateException when a context is already set, so the two calls must not be
	 * unbalanced.
	 */
	void setUpTransactionContext(int[] storeIds);

	/**
	 * Counterpart of setUpTransactionContext for the same store ids.
	 */
	void tearDownTransactionContext(int[] storeIds);

	/**
	 * Returns the names of the stores with provided ids.
	 *
	 * @param storeIds ids of the stores
	 * @return the names of the stores with provided ids
	 */
	public default Set<String> getStoreNames(int[] storeIds) {
		// A set, so duplicate ids collapse to one name. The result can be smaller than storeIds,
		// and its order is unspecified. An empty array gives an empty set.
		final Set<String> storeNames = new HashSet<>();
		for (int storeId : storeIds) {
			storeNames.add(getStore(storeId).getMetadata().getName());
		}
		return storeNames;
	}

	/**
	 * Returns the ids of the stores with provided names, sorted.
	 * 
	 * @param storeNames names of the stores
	 * @return the ids of the stores with provided names
	 */
	public default int[] getStoreIds(Collection<String> storeNames) {
		// Sized by the collection, so duplicate names are kept and produce duplicate ids.
		final int[] storeIds = new int[storeNames.size()];

		int i = 0;
		for (String storeName : storeNames) {
			// The id is taken from the metadata as returned, with no check for unknown names.
			storeIds[i++] = getMetadata().getStoreId(storeName);
		}

		// Sorting makes the result independent of the collection's iteration order. For example,
		// names mapping to 4, 1 and 3 give [1, 3, 4].
		Arrays.sort(storeIds);
		return storeIds;
	}
}
