package com.selsaren.store.impl;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.lic.impl.IxdaRoLicense;
import com.ixdaro.lic.impl.LicenseRuntimeException;
import com.ixdaro.lic.impl.Licensing;
import com.ixdaro.store.structure.IDatastoreStructure;
import com.ixdaro.store.structure.IInternalDatastoreStructure;
import com.ixdaro.store.structure.impl.DatastoreStructureUtil;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.dic.ISchemaDictionaryProvider;
import com.selsaren.dic.impl.SchemaDictionaryProvider;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.memory.ICompressible;
import com.selsaren.multiversion.IAdvancedEpochManager;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IEpochCreator;
import com.selsaren.multiversion.IHasId;
import com.selsaren.multiversion.IVersionHistory;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IDatastoreSchemaMetadata;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IDictionaryManager;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStoreAction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.plan.IDatastoreQueryMonitor;
import com.selsaren.store.query.plan.impl.DatastoreQueryMonitor;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Base shared by all the versions of a datastore schema.
 */
public class DatastoreSchemaBase implements ICompressible {

	/**
	 * Store actions run against each store through doForEachStore. These two capture nothing, so
	 * one shared instance serves every call.
	 */
	protected static final IStoreAction ROLLBACK_ACTION = (sync, target) -> target.rollback();
	protected static final IStoreAction DESTROY_ACTION = (sync, target) -> target.destroy();
	/**
	 * Name of the schema, provided by the caller.
	 */
	protected final String id;
	/** Structure of the datastore. */
	protected final IInternalDatastoreStructure datastoreStructure;
	protected final IDatastoreSchemaQueryMetadata queryMetadata;

	/** Stores the different dictionaries for all partitions of all stores. */
	protected final IDictionaryManager dictionaryManager;
	/** Navigation graph between stores of this database. */
	protected final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;
	/**
	 * {@link IMultiVersionStore stores} contained in this schema, indexed by store ID. Entries may be null.
	 */
	protected final MultiVersionStore[] stores;

	/**
	 * Counter of the transactions and commits currently running.
	 */
	protected final AtomicInteger currentTransactions;
	/** For internal mechanisms. */
	protected final CreationContext creationContext;
	/**
	 * Contains all the versions of this schema.
	 */
	protected final IVersionHistory<IInternalDatastoreSchemaVersion> versionHistory;

	/**
	 * IDs of all the non-null stores of this schema.
	 */
	protected final int[] allStoresIds;

	/**
	 * The version history is created last, after id and the stores are set, since its HistoryEntry
	 * key reports id and compresses through allStoresIds.
	 */
	public DatastoreSchemaBase(
			String id,
			IDatastoreStructure datastoreStructure,
			IDatastoreSchemaMetadata metadata,
			MultiVersionStore[] stores,
			IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			IDictionaryManager dictionaryManager,
			CreationContext creationContext) {
		// The license is checked before any field is set, so a refused license throws
		// LicenseRuntimeException and no schema is built.
		checkLicense(stores, id);

		this.id = id;
		this.datastoreStructure = (IInternalDatastoreStructure) datastoreStructure;
		this.stores = stores;
		this.dictionaryManager = dictionaryManager;
		this.creationContext = creationContext;
		this.storeGraph = storeGraph;
		this.currentTransactions = new AtomicInteger(0);
		// Every store name in the metadata must already have dictionaries in dictionaryManager,
		// since one provider is built per name.
		this.queryMetadata = createQueryMetadata(metadata, dictionaryManager);
		// Null slots are dropped here, so loops over allStoresIds never meet a null store.
		this.allStoresIds = collectStoreIds(this.stores);
		final HistoryEntry historyKey = new HistoryEntry();
		final IVersionHistory<IInternalDatastoreSchemaVersion> versionHistory = this.creationContext.getEpochManager().createVersionHistory(true, historyKey, null);
		this.versionHistory = versionHistory;
	}

	/**
	 * Checks the license.
	 *
	 * @param stores  The stores that would be contained in a new database based on the given
	 *                parameters.
	 * @param id      the ID of the schema
	 */
	private static void checkLicense(final MultiVersionStore[] stores, final String id) {
		final IxdaRoLicense license = Licensing.getLicense();
		if (!Licensing.checkLicense()) {
			throw new LicenseRuntimeException("Check that your license is correctly installed.");
		} else if (!license.getDatastoreEnabled() && stores.length > 1) {
			throw new LicenseRuntimeException("Check that your license enables the 'datastore' component. If not, only one store can be defined in the schema of " + id + ", instead of " + stores.length);
		}
	}

	/**
	 * Creates the metadata relevant for querying. This includes the schema metadata, a dictionary
	 * provider and a query monitor.
	 *
	 * @param metadata          the schema metadata
	 * @param dictionaryManager the manager managing the dictionaries of all stores
	 * @return the query metadata
	 */
	protected static DatastoreSchemaQueryMetadata createQueryMetadata(IDatastoreSchemaMetadata metadata, IDictionaryManager dictionaryManager) {
		// Collectors.toMap throws IllegalStateException if a store name appears twice.
		final Map<String, DictionaryProviderFromArray> providersByStoreNames = metadata.getStoreNames().stream().collect(Collectors.toMap(
				Function.identity(),
				storeName -> new DictionaryProviderFromArray(dictionaryManager.getDictionaries(storeName))));
		return new DatastoreSchemaQueryMetadata(
				metadata,
				new SchemaDictionaryProvider(metadata, providersByStoreNames),
				new DatastoreQueryMonitor()
		);
	}

	/**
	 * @return the IDs of all non null stores contained in this context.
	 */
	protected static int[] collectStoreIds(final IMultiVersionStore[] stores) {
		// Example: slots [s0, null, s2] with ids 0 and 2 give {0, 2}.
		return Stream.of(stores).filter(Objects::nonNull).mapToInt(store -> store.getMetadata().getId()).toArray();
	}

	/**
	 * Returns the dictionary manager containing all dictionaries for this datastore schema.
	 *
	 * @return the dictionary manager
	 */
	public IDictionaryManager getDictionaryManager() {
		return this.dictionaryManager;
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		// Only gathers the compression tasks of every store and then of the dictionaries into one
		// set; running them is left to the caller.
		final TasksPerNumaNode toRun = TasksPerNumaNode.empty();
		for (final int storeId : this.allStoresIds) {
			toRun.merge(this.getStore(storeId).compress(destroyOnly));
		}

		toRun.merge(this.dictionaryManager.compress(destroyOnly));
		return toRun;
	}

	public int getMaxStoreId() {
		// Gives -1 for a schema with no store, so a range from 0 to this value is empty.
		return Arrays.stream(this.allStoresIds).max().orElse(-1);
	}

	/**
	 * @param storeId the ID of the store
	 * @return the {@link MultiVersionStore} with the given ID.
	 */
	public MultiVersionStore getStore(int storeId) {
		// No bounds or null check: an id without a store gives null, and an id past the array
		// throws ArrayIndexOutOfBoundsException.
		return this.stores[storeId];
	}

	/**
	 * @param storeName the name of the store
	 * @return the {@link MultiVersionStore} with the given name.
	 */
	public MultiVersionStore getStore(String storeName) {
		// The id comes from the schema metadata, so the metadata ids must match the indexes of
		// this array.
		return this.stores[(this.queryMetadata.getMetadata().getStoreId(storeName))];
	}

	/**
	 * @return a {@link ISchemaDictionaryProvider} providing the dictionaries managed by this database
	 * schema.
	 */
	public ISchemaDictionaryProvider getDictionaryProvider() {
		return this.queryMetadata.getDictionaries();
	}

	/**
	 * @return the monitor to use when querying the database
	 */
	public IDatastoreQueryMonitor getQueryMonitor() {
		return this.queryMetadata.getQueryMonitor();
	}

	public IAdvancedEpochManager getEpochManager() {
		return this.creationContext.getEpochManager();
	}

	public IEpochCreator getEpochCreator() {
		return this.creationContext.getEpochCreator();
	}

	/**
	 * Row i holds the id of store i plus the ids graph.getReached returns for it, in HashSet
	 * order, not sorted. Ids with no store keep a null row. Example: A(0) reaching B(1) gives row
	 * 0 = {0, 1} and row 1 = {1}.
	 */
	protected static int[][] computeReachedIds(IDirectedMultiGraph<String, IMultiVersionStore, ?> graph) {
		int maxStoreId = graph.getNodes().stream().mapToInt(current -> current.getValue().getMetadata().getId()).max().orElse(-1);
		int[][] result = new int[maxStoreId + 1][];

		for (Map.Entry<String, IMultiVersionStore> e : graph.entrySet()) {
			Set<String> included = new HashSet<>();
			included.add(e.getKey());
			included.addAll(graph.getReached(included));
			int[] subResult = new int[included.size()];
			int i = 0;
			for (String s : included) {
				subResult[i++] = graph.get(s).getMetadata().getId();
			}
			result[e.getValue().getMetadata().getId()] = subResult;

		}
		return result;

	}

	/**
	 * Indicate that the given stores are going to be committed and all their transactions should be flushed
	 * to the corresponding epoch in order to prepare the commit phase.
	 *
	 * @param storeIds the IDs of the stores to flush
	 */
	public void prepareCommit(final int[] storeIds) {
		this.flushStoresTransactions(storeIds);
		this.flushStoresTransactions(storeIds);
	}

	/**
	 * Rolls back the given stores.
	 *
	 * @param storeIds The IDs of the stores to roll back
	 */
	public void rollback(final int[] storeIds) {
		this.doForEachStore(storeIds, ROLLBACK_ACTION);
	}

	/**
	 * Commit the given stores at the given epoch.
	 *
	 * @param epoch the commit epoch
	 * @param storeIds the IDs of the stores to commit
	 */
	public void commitStores(final IEpoch epoch, final int[] storeIds) {
		this.doForEachStore(storeIds, (sync, target) -> target.asyncCommit(sync, epoch));
	}

	protected void doForEachStore(final int[] ids, final IStoreAction action) {
		// Every action is submitted on one CompletionSync before invoke() runs them. Ids whose
		// slot is null are skipped rather than failing.
		final CompletionSync sync = new CompletionSync();

		// Submit all tasks.
		for (int storeLocked : ids) {
			final MultiVersionStore store = this.getStore(storeLocked);
			if (store != null) {
				action.submit(sync, store);
			}
		}
		// Invoke them.
		sync.invoke();
	}

	/**
	 * Destroys all the stores of this schema.
	 */
	public void destroy() {
		// Only ids of non-null stores are passed.
		this.doForEachStore(this.allStoresIds, DESTROY_ACTION);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName();
	}

	public void revertToVersion(final IDatastoreSchemaVersion targetVersion) {
		// Example: a store count of 4 gives ids 0..3. Gap ids hit null slots that doForEachStore
		// skips.
		final int[] ids = new int[this.queryMetadata.getMetadata().getStoreCount()];
		for (int i = 0; i < ids.length; i++) {
			ids[i] = i;
		}
		this.doForEachStore(ids, (completer, target) -> {
			// Every store of this schema must be found by name in targetVersion.
			final IStoreVersion targetStoreVersion = DatastoreStructureUtil.unwrap(targetVersion.getStore(target.getMetadata().getName()));
			final IStoreVersion latestStoreVersion = target.getMostRecentVersion();
			// Stores already at the target epoch are left untouched. The others get a revert
			// submitted in their transaction, which is created if absent.
			if (latestStoreVersion.getEpochId() != targetStoreVersion.getEpochId()) {
				target.getOrCreateTransaction().submitRevertToVersion(targetStoreVersion);
			}
		});
	}

	/**
	 * A store with no open transaction has nothing to flush and is skipped.
	 */
	protected static final IStoreAction FLUSH_STORE_ACTION = (sync, target) -> {
		final IStoreTransaction t = target.getTransaction();
		if (null != t) {
			t.flushStore(sync);
		}
	};

	/**
	 * Flush all transactions of the given stores.
	 *
	 * @param storeIds the IDs of the stores to flush
	 */
	public void flushStoresTransactions(final int[] storeIds) {
		this.doForEachStore(storeIds, FLUSH_STORE_ACTION);
	}

	/**
	 * Unlike doForEachStore, these loops do not skip null slots, so every id must name an existing
	 * store.
	 */
	public void setUpTransactionContext(final IDatastoreTransactionContext context, final int[] storeIdsToLock) {
		for (final int id : storeIdsToLock) {
			this.getStore(id).setTransactionContext(context);
		}
	}

	public void tearDownTransactionContext(final int[] storeIdsToLock) {
		for (final int id : storeIdsToLock) {
			this.getStore(id).unsetTransactionContext();
		}
	}

	public String getId() {
		return this.id;
	}

	public IInternalDatastoreStructure getDatastoreStructure() {
		return this.datastoreStructure;
	}

	public IDatastoreSchemaQueryMetadata getQueryMetadata() {
		return this.queryMetadata;
	}

	public IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> getStoreGraph() {
		return this.storeGraph;
	}

	public IVersionHistory<IInternalDatastoreSchemaVersion> getVersionHistory() {
		return this.versionHistory;
	}

	/**
	 * Key of the version history. Compressing it compresses the whole schema, and its id is the
	 * schema id.
	 */
	protected class HistoryEntry implements ICompressible, IHasId {

		@Override
		public ATasksPerNumaNode compress(final boolean destroyOnly) {
			return DatastoreSchemaBase.this.compress(destroyOnly);
		}

		@Override
		public String getId() {
			return DatastoreSchemaBase.this.id;
		}
	}
}
