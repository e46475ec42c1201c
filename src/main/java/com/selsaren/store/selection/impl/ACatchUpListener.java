package com.selsaren.store.selection.impl;

import com.ixdaro.database.commons.internal.transaction.TransactionInformation;
import com.ixdaro.store.IInternalStoreVersion;
import com.ixdaro.store.structure.impl.DatastoreStructureUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.APartitionTransactionContent;
import com.selsaren.plan.impl.DropPartitionTransactionContent;
import com.selsaren.plan.impl.IncrementalPartitionTransactionContentDeleteFirst;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IInternalDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.query.impl.DeltaQuery;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IDelegateCompositeSelectionListener;
import com.selsaren.store.selection.ISelectionMetadata;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Abstract catch-up listener.
 */
public abstract class ACatchUpListener implements IDelegateCompositeSelectionListener {
	private static final Logger LOGGER = MessagesDatastore.getLogger(ACatchUpListener.class);

	/** Delegated listener */
	protected final IAsyncCompositeSelectionListener delegate;

	/** Callback triggered upon catching up */
	protected final Consumer<Exception> onUpdateFinished;

	/** Flattening instructions indexed by selection id. */
	protected final Map<Integer, int[]> flatteningInstructions;
	/** Array of selection metadata indexed by selection id */
	protected final List<ISelectionMetadata> selectionsMetadata;
	/** Map associating a selection id to a store id */
	protected final ConcurrentMap<Integer, Integer> selectionIdToStoreId;

	/** The schema on which the DeltaQuery will be created */
	protected final IMultiVersionDatastoreSchema mvDatastoreSchema;

	/** State of the {@link ACatchUpListener} */
	protected enum State {
		/** We are creating and publishing partition transaction content for each type of store */
		CATCHING_UP,
		/** We have caught up and forward all updates */
		FORWARDING,
		/** We are applying a transaction and block notifications till it is done */
		BLOCKING
	}

	/** Current state of the listener */
	protected volatile State state = State.CATCHING_UP;

	/** DeltaQuery that will be ran to compute the changes that happened between two versions */
	protected final DeltaQuery deltaQuery;

	/**
	 * Constructor
	 *
	 * @param delegate               The delegated listener
	 * @param mvDatastoreSchema      The multi version datastore schema
	 * @param flatteningInstructions Flattening instructions indexed by selection id
	 * @param selectionsMetadata     Selection metadata indexed by selection id
	 * @param onUpdateFinished       The listener called once an update has finished
	 */
	protected ACatchUpListener(
			IAsyncCompositeSelectionListener delegate,
			IMultiVersionDatastoreSchema mvDatastoreSchema,
			Map<Integer, int[]> flatteningInstructions,
			List<ISelectionMetadata> selectionsMetadata,
			Consumer<Exception> onUpdateFinished) {
		this.delegate = delegate;
		this.flatteningInstructions = flatteningInstructions;
		this.selectionsMetadata = selectionsMetadata;
		// getSelectionIdToStoreId reads the delegate through getSelectionsIdsListenedToOrNull, so
		// delegate must be assigned before this line. The result is copied into a concurrent map
		// because the delta query and publish tasks read it from pool threads.
		this.selectionIdToStoreId = new ConcurrentHashMap<>(getSelectionIdToStoreId(selectionsMetadata));
		this.onUpdateFinished = onUpdateFinished;
		this.mvDatastoreSchema = mvDatastoreSchema;
		// The delta query is built over the distinct base store ids of the listened selections.
		// Several selections on one store count as one store here.
		this.deltaQuery = new DeltaQuery(mvDatastoreSchema, new HashSet<>(this.selectionIdToStoreId.values()), this.selectionsMetadata);
	}

	/**
	 * Returns the storeId for every given selection id.
	 * @param selectionsMetadata The metadata of the queried selections
	 * @return The storeId for the provided selections
	 */
	protected Map<Integer, Integer> getSelectionIdToStoreId(List<ISelectionMetadata> selectionsMetadata) {
		Map<Integer, Integer> selectionIdToStoreId = new HashMap<>();
		int[] selectionIds = getSelectionsIdsListenedToOrNull();
		// A null array from the delegate means every selection, numbered 0 to size - 1. Explicit
		// ids index the metadata list directly, so an id outside the list throws.
		if (selectionIds == null) {
			// Use all the selection ids
			for (int selectionId = 0; selectionId < selectionsMetadata.size(); selectionId++) {
				selectionIdToStoreId.put(selectionId, selectionsMetadata.get(selectionId).getBaseStoreId());
			}
		} else {
			for (int selectionId : selectionIds) {
				selectionIdToStoreId.put(selectionId, selectionsMetadata.get(selectionId).getBaseStoreId());
			}
		}
		return selectionIdToStoreId;
	}

	@Override
	public IAsyncCompositeSelectionListener getDelegate() {
		return delegate;
	}

	@Override
	public boolean isShadowAware() {
		return true;
	}

	@Override
	public int[] getSelectionsIdsListenedToOrNull() {
		return delegate.getSelectionsIdsListenedToOrNull();
	}

	/**
	 * Performs actions once a chain of delta queries has terminated its execution.
	 *
	 * @param fromVersion Old version
	 * @param toVersion New version
	 */
	protected abstract void onDeltaQueryRegularCompletion(
			final IInternalDatastoreSchemaVersion fromVersion,
			final IInternalDatastoreSchemaVersion toVersion);

	/**
	 * Performs actions once a chain of delta queries has failed.
	 */
	protected void onDeltaQueryExceptionalCompletion() {
		delegate.transactionRolledBack();
	}

	/**
	 * Generate the DeltaQuery {@link CountedCompleter} representing a chain of delta query.
	 *
	 * @param fromVersion Initial schema version
	 * @param toVersion   Final schema version
	 * @param branch      Name of the branch where to apply the changes
	 * @param parent      Parent {@link CountedCompleter}
	 * @return The Collection of {@link CountedCompleter} that will perform a chain of delta query
	 */
	protected Collection<CountedCompleter<?>> getDeltaQueryCompleters(
			final IInternalDatastoreSchemaVersion fromVersion,
			final IInternalDatastoreSchemaVersion toVersion,
			final String branch,
			final CountedCompleter<?> parent) {
		// The root completer brackets one catch-up step from fromVersion to toVersion. Its regular
		// or exceptional completion tells the delegate how the step ended.
		final CountedCompleter<?> root = new CancellableCountedCompleter<Void>(parent){
			@Override
			protected void computeSafely() {
				final ACatchUpListener catchUpListener = ACatchUpListener.this;
				if (LOGGER.isLoggable(Level.FINER)) {
					LOGGER.log(
							Level.FINER,
							this + " calls a DeltaQuery from epoch " +
									fromVersion.getEpochId() +
									" to epoch " +
									toVersion.getEpochId());
				}

				// Signal the delegate that a new transaction is starting
				catchUpListener.delegate.transactionStarted(
						fromVersion.getEpoch(),
						new TransactionInformation(branch, false));

				// Run the delta query
				final ConcurrentMap<Integer, IStorePartitionUpdate[]> storeChanges = new ConcurrentHashMap<>();
				// The chain runs its three stages one after another. Stage two needs every
				// partition slot filled by stage one, and stage three publishes what stage two
				// integrated.
				final CountedCompleter<?> updateProcess = CompleterChain.from(this)
						// Run all the delta queries for every leaf stores
						.execute(completer -> {
							runAllDeltaQueries(fromVersion, toVersion, storeChanges, completer);
							return Collections.emptyList();
						})
						.andThen()
						// Now that all queries are done, look for implicit changes
						.execute(completer -> {
							deltaQuery.integrateReferenceStoreChanges(storeChanges, fromVersion, toVersion);
							return Collections.emptyList();
						})
						.andThen()
						// Publish the results of the query
						.execute(completer -> {
							publishUpdates(fromVersion, toVersion, storeChanges, completer);
							return Collections.emptyList();
						})
						.buildChain();

				// Keep this completer pending while the chain runs
				addToPendingCount(1);
				// The first stage runs on the current thread. Later stages run as earlier ones
				// complete.
				updateProcess.compute();
			}

			@Override
			protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
				// The subclass hook runs before the default completion handling.
				ACatchUpListener.this.onDeltaQueryRegularCompletion(fromVersion, toVersion);
				super.onRegularCompletion(caller);
			}

			@Override
			public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
				// A failure while rolling back is attached to the original exception as
				// suppressed. The delta query failure stays the one that propagates.
				try {
					ACatchUpListener.this.onDeltaQueryExceptionalCompletion();
				} catch (Throwable t) {
					if (LOGGER.isLoggable(Level.FINE)) {
						LOGGER.log(Level.FINE, "Suppressed an exception encountered while treating a failing delta query:", t);
					}
					ex.addSuppressed(t);
				}
				return super.onExceptionalCompletion(ex, caller);
			}
		};
		return Collections.singleton(root);
	}

	/**
	 * Runs the delta query on every partition of the listened and reference stores.
	 * Fill the changes to be later applied.
	 * @param fromVersion schema version to run query on
	 * @param toVersion schema version to run query on
	 * @param changes changes to be filled by the delta query execution
	 * @param parent the parent {@link CountedCompleter}
	 */
	protected void runAllDeltaQueries(
			final IInternalDatastoreSchemaVersion fromVersion,
			final IInternalDatastoreSchemaVersion toVersion,
			final ConcurrentMap<Integer, IStorePartitionUpdate[]> changes,
			final CountedCompleter<?> parent) {
		// This combines reference stores with the base stores of listened selections. Being a set,
		// a store that is both is queried only once.
		final Set<Integer> storeIds = this.deltaQuery.getReferenceStoreIds();
		storeIds.addAll(this.selectionIdToStoreId.values());
		for(int storeId: storeIds){

			final IStoreVersion storeOld = fromVersion.getStore(storeId);
			final IStoreVersion storeNew = toVersion.getStore(storeId);

			// Get the highest partition id (partition count can change in-between versions and we want to guarantee
			// all old partitions are visited)
			final int maxIdPartitionOld = storeOld.getMaxPartitionId();
			final int maxIdPartitionNew = storeNew.getMaxPartitionId();
			// The slot count covers the larger of both versions. For example, old max id 3 and new
			// max id 1 give 4 slots, so partitions that exist only in the old version still get a
			// slot.
			final int nbPartitions = Math.max(maxIdPartitionOld, maxIdPartitionNew) + 1;

			// We execute the DeltaQuery partition by partition
			changes.put(storeId, new IStorePartitionUpdate[nbPartitions]);
			for(int partitionId =0; partitionId < nbPartitions; partitionId ++){
				final IStorePartitionVersion partitionOld = storeOld.getPartition(partitionId);
				final IStorePartitionVersion partitionNew = storeNew.getPartition(partitionId);
				// Skip partitions that do not exist in the new version
				if(partitionNew != null){
					final int id = partitionId;
					// The pending count is raised before submitting, so the parent cannot complete
					// while this task is still being handed to the pool.
					parent.addToPendingCount(1);
					QfsThreadPool.submitOrFork(partitionNew.getMixedWorkloadPool().getTransactionPool(), new CancellableCountedCompleter<Void>(parent) {
						@Override
						protected void computeSafely() {
							// Each task writes only its own partition index, so concurrent tasks
							// never share a slot.
							changes.get(storeId)[id] = deltaQuery.executePerPartition(partitionOld, partitionNew);
						}
					});
				}
			}
		}
	}

	/**
	 * Publishes updates to all delegate. (For/To all impacted partitions storing selections)
	 * @param fromVersion schema version to run query on
	 * @param toVersion schema version to run query on
	 * @param storeChanges the modification per store
	 * @param parent the parent {@link CountedCompleter}
	 */
	protected void publishUpdates(
			final IInternalDatastoreSchemaVersion fromVersion,
			final IInternalDatastoreSchemaVersion toVersion,
			final Map<Integer, IStorePartitionUpdate[]> storeChanges,
			final CountedCompleter<?> parent) {
		// Iterate over all selection identifiers
		for (int selectionId : selectionIdToStoreId.keySet()) {
			final int storeId = selectionIdToStoreId.get(selectionId);

			final IInternalStoreVersion storeOld = getStoreVersion(fromVersion, storeId);
			final IInternalStoreVersion storeNew = getStoreVersion(toVersion, storeId);
			final long toEpoch = toVersion.getEpochId();
			// This is the same slot count as runAllDeltaQueries, so every partitionId here is a
			// valid index into storeChanges for this store.
			final int nbPartitions = 1 + Math.max(storeNew.getMaxPartitionId(), storeOld.getMaxPartitionId());
			for (int partitionId = 0; partitionId < nbPartitions; partitionId++) {
				final IStorePartitionVersion partitionOld = storeOld.getPartition(partitionId);
				final IStorePartitionVersion partitionNew = storeNew.getPartition(partitionId);

				// This partition has not existed (yet)
				if(partitionNew == null && partitionOld == null){
					continue;
				}
				final APartitionTransactionContent transactionContent;

				if(partitionNew != null){
					// The partition still exists
					IPair<List<int[]>, IStorePartitionVersion> droppedPairs = null;

					// This partition may have been dropped in a previous version
					if(partitionOld != null){
						// This stays null when the old partition saw no drop between the two
						// versions.
						droppedPairs = getDropConditionFieldsAndPartitions(toEpoch, storeOld, partitionOld);
					}

					// partitionNew is non-null, so runAllDeltaQueries queried this slot. It is
					// non-null unless that task failed, in which case the chain would not reach
					// this stage.
					IStorePartitionUpdate partitionUpdate = storeChanges.get(storeId)[partitionId];
					transactionContent = new IncrementalPartitionTransactionContentDeleteFirst(
							fromVersion,
							toVersion,
							partitionNew.getStoreMetadata().getName(),
							partitionId,
							selectionId,
							partitionNew,
							partitionOld,
							flatteningInstructions.get(selectionId),
							selectionsMetadata.get(selectionId).getRecordFormat(),
							partitionNew.getMixedWorkloadPool(),
							partitionUpdate,
							droppedPairs);
					QfsThreadPool.submitOrFork(
							partitionNew.getMixedWorkloadPool().getTransactionPool(),
							transactionContent.createPublishTask(
									Collections.singleton(delegate),
									parent));
				} else {
					// The partition has been dropped
					transactionContent = new DropPartitionTransactionContent(
							fromVersion,
							partitionOld.getStoreMetadata().getName(),
							partitionId,
							selectionId,
							selectionsMetadata.get(selectionId).getRecordFormat(),
							flatteningInstructions.get(selectionId),
							getDropConditionFieldsAndPartitions(toEpoch, storeOld, partitionOld));
					// The new partition does not exist, so publishing uses the old partition's
					// transaction pool.
					QfsThreadPool.submitOrFork(
							partitionOld.getMixedWorkloadPool().getTransactionPool(),
							transactionContent.createPublishTask(
									Collections.singleton(delegate),
									parent));
				}
			}
		}
	}

	/**
	 * Returns the "old" or "new" version of the given store.
	 *
	 * @param schemaVersion The schema version in which 'store' is expected
	 * @param storeId The store that requires a version
	 * @return The 'store' version
	 */
	protected IInternalStoreVersion getStoreVersion(final IInternalDatastoreSchemaVersion schemaVersion, final int storeId) {
		IStoreVersion storeVersion = schemaVersion.getStore(storeId);
		return DatastoreStructureUtil.unwrap(storeVersion);
	}

	/**
	 * Gets the list of field-ids of all the drops of the given partition that have been done during this update.
	 * It allows to publish the information to listeners that a partition of a store was dropped. The listeners
	 * cannot guess such information as their selection does not contain the condition used for this role.
	 * <p>
	 * The drops are read from the drop history of every store transition up to the given epoch, and the
	 * field-ids of all of them are gathered.
	 *
	 * @param toEpoch Id of the epoch the store version is present in.
	 * @param store The store before the updates
	 * @param partition A partition of the store before the updates
	 * @return The Set containing the dropped fields as arrays or null if the partition has not been dropped during this update
	 */
	protected IPair<List<int[]>, IStorePartitionVersion> getDropConditionFieldsAndPartitions(long toEpoch, IInternalStoreVersion store, final IStorePartitionVersion partition) {
		// The starting store must not be past the target epoch, otherwise the walk below would
		// cover no transition.
		assert store.getEpochId() <= toEpoch : store.getEpoch();
		// Identical field sets found at several transitions are kept once.
		Set<TIntSet> dropConditionFields = new HashSet<>();
		boolean partitionHasBeenDropped = false;

		// Crawl up the transitions of this store from first to last
		IInternalStoreVersion.IStoreTransition transition;
		// The walk follows transitions in order and stops at the first one whose version lies
		// beyond toEpoch. Drops after this update are therefore not reported.
		while((transition = store.getTransition()) != null && transition.getVersion().getEpochId() <= toEpoch){
			store = transition.getVersion();

			// Check if this partition has been dropped at this transition
			IInternalStoreVersion.IDropHistory h = transition.getDropHistory().get(partition.getPartitionId());
			// Drop history is keyed by partition id. A missing entry means this partition was not
			// dropped at this transition.
			if(null != h){
				partitionHasBeenDropped = true;
				dropConditionFields.addAll(h.getDropConditionFields());
			}
		}
		if(partitionHasBeenDropped){
			return new Pair<>(dropConditionFields.stream().map(TIntSet::toArray).collect(Collectors.toList()), partition);
		}
		// Null tells callers the partition was not dropped anywhere in the walked range.
		return null;
	}
}
