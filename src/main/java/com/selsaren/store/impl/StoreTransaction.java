package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.fwk.recycling.impl.AResourcePool;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.impl.RecordIndexUtil;
import com.selsaren.index.impl.UniqueIndexesPartitionFactory;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IDroppedPartitionInformation;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.arrays.DictionaryProxyReadableArray;
import com.selsaren.store.impl.arrays.DictionaryProxyWritableBlock;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IBeforeAddRecordFlattener;
import com.selsaren.store.record.flatten.IRecordFlattenerFactory;
import com.selsaren.store.record.impl.AppendOnlyByteRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.record.impl.WritableRecordBlockAcceptor;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IMultiVersionConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.ref.impl.AConcreteReferenceBase;
import com.selsaren.store.transaction.ITransactionManager;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.types.IFactory;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import lombok.NonNull;

/**
 * Base-store-scope transaction enabling multi-versioning.
 */
public class StoreTransaction implements IStoreTransaction {
	private static final Logger logger = MessagesDatastore.getLogger(StoreTransaction.class);

	/** Base-store this transaction is built on */
	protected final StoreBase previousBase;

	/** Base-store this transaction is building */
	protected volatile StoreBase base;

	/**
	 * True if the store has at least one InsertionTimeUpdateWhere, else false.
	 */
	protected final boolean hasInsertionTimeUpdateWhere;

	/**
	 * Pool of triggers to execute when calling #{@link #applyInsertionTimeTriggersThenSubmit(IRecordBlock)}.
	 * Not null if the store has at least one trigger.
	 */
	protected final InsertionTimeUpdateWhereTriggerExecutionPool insertionTimeTriggerExecutions;


	// Transaction-related

	/** Parent transaction manager / root of context */
	protected final IDatastoreTransactionContext transactionContext;

	/**
	 * Map from partition IDs to the fields used in the drop conditions.
	 */
	protected final Map<Integer, Set<TIntSet>> dropConditionFields = new HashMap<>();
	/**
	 * Set of the IDs of the partitions dropped while preparing the commit because they could be dropped
	 * after records were removed.
	 */
	protected final Set<Integer> emptyPartitionsDropped = new HashSet<>();

	/**
	 * Partition lock used to synchronize creation of new partitions and modification of structure in the store.
	 */
	protected final Lock partitionLock;

	// Partition objects

	/** Array of partitions stored using their partition IDs to serve as array indices. */
	protected MultiVersionStorePartition[] partitions;
	/** Map of partitions that will be dropped by this transaction, with their partition id as key */
	protected final Map<Integer, IDroppedPartitionInformation> droppedPartitionById = new HashMap<>();
	protected final List<IMultiVersionStorePartition> partitionsToHardDrop = new LinkedList<>();
	protected final List<Runnable> rollbackActions = new LinkedList<>();

	/** Cache value for the number of partitions. */
	protected int partitionCount;
	/** Cache value for the maximum partition ID. */
	protected int maxPartitionId;


	protected boolean hasRemovedRecords = false;

	/**
	 * Constructor.
	 */
	public StoreTransaction(
			StoreBase base,
			IDatastoreTransactionContext transactionContext,
			Lock partitionLock) {
		this.previousBase = base;
		this.base = base;

		this.hasInsertionTimeUpdateWhere = !base.getInsertionTimeUpdateWhereTriggers().isEmpty();
		// Left null when the store has no triggers; applyInsertionTimeTriggersThenSubmit only
		// calls applyTriggers when the flag is set.
		this.insertionTimeTriggerExecutions = hasInsertionTimeUpdateWhere
				? new InsertionTimeUpdateWhereTriggerExecutionPool(Integer.MAX_VALUE)
				: null;

		this.transactionContext = transactionContext;

		this.partitionLock = partitionLock;

		// Shallow copy: partitions created or dropped by this transaction only change this array,
		// and the base sees them when updateBase publishes it.
		this.partitions = Arrays.copyOf(base.partitions, base.partitions.length);

		this.maxPartitionId = base.maxPartitionId;
		// Counts the non-null slots from 0 to maxPartitionId inclusive, so slots beyond the
		// maximum id are never read.
		this.partitionCount =
			Math.toIntExact(
				IntStream.rangeClosed(
						0,
						this.maxPartitionId
					)
					.mapToObj(p -> this.partitions[p])
					.filter(Objects::nonNull)
					.count()
				);

	}

	@Override
	public IStoreMetadata getMetadata() {
		return this.base.getMetadata();
	}

	@Override
	public Lock getPartitionLock() {
		return partitionLock;
	}

	@Override
	public boolean isEmpty() {
		// A store transaction never reports itself as empty.
		return false;
	}

	/**
	 * Execute an operation for each partition in this transaction.
	 *
	 * @param operation
	 *            operation to apply for every partition
	 */
	public void doForEachPartition(final StoreBase.IPartitionAction operation) {
		final CompletionSync sync = new CompletionSync(); // wait for exceptions

		submitForEachPartition(sync, operation);

		sync.invoke();
	}

	/**
	 * Execute an operation for each partition in this version.
	 *
	 * @param sync
	 *            future to join after execution
	 * @param operation
	 *            operation to apply for every partition
	 */
	protected void submitForEachPartition(
			final CountedCompleter<?> sync,
			final StoreBase.IPartitionAction operation) {
		// The upper bound is read once. Partitions created by other threads during the loop are
		// not visited.
		int maxPartitionId = this.maxPartitionId;
		for (int p = 0; p <= maxPartitionId; p++) {
			final MultiVersionStorePartition partition = this.partitions[p];
			if (partition != null) {
				final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() {
						operation.run(this, partition);
					}
				};
				// The pending count is raised before submission so the sync cannot complete before
				// this task is counted.
				sync.addToPendingCount(1);

				QfsThreadPool.submitOrFork(partition.getMixedWorkloadPool().getTransactionPool(), task);
			}
		}
	}

	@Override
	public void asyncPrepareCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Partitions dropped earlier in the transaction are hard dropped first. Clearing the
		// context afterwards means a later rollback no longer restores them or runs creation
		// rollback actions.
		hardDropPartitions();
		clearPartitionContext();

		final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {
			/** Serial version UID. */
			private static final long serialVersionUID = 600L;
			@Override
			protected void computeSafely() {
				final CompletionSync commitSync = new CompletionSync();
				submitForEachPartition(
						commitSync,
						new MultiVersionStore.CommitPartitionAction(epoch)
				);
				commitSync.invoke();

				// Committing can leave partitions empty, so they are dropped only after all
				// partition commits completed.
				dropEmptyPartitions();

				if(!droppedPartitionById.isEmpty()) {
					// One or multiple partitions have been dropped
					hardDropPartitions();
					// Must run before clearPartitionContext, which empties droppedPartitionById.
					emptyPartitionsDropped.addAll(droppedPartitionById.keySet());
					clearPartitionContext();
				}
			}
		};

		// Same ordering as in submitForEachPartition: count first, then submit.
		sync.addToPendingCount(1);
		QfsThreadPool.submitOrFork(QFSPools.commonPool(), task);
	}

	/**
	 * Hard drops the partitions that are still registered as dropped by this transaction.
	 */
	private void hardDropPartitions() {
		// partitionsToHardDrop is never cleared on the commit path. Filtering by the
		// still-registered drops keeps a partition hard-dropped by an earlier call from being
		// dropped twice.
		this.partitionsToHardDrop
				.stream()
				.filter(partition -> this.droppedPartitionById.containsKey(partition.getPartitionId()))
				.forEach(p -> {
					// The transaction context is unset before the partition is dropped.
					p.unsetTransactionContext();
					p.drop();
				});
	}

	private void clearPartitionContext() {
		this.droppedPartitionById.clear();
		this.rollbackActions.clear();
	}

	/**
	 * Prepares the commit of this transaction and waits for it to complete.
	 *
	 * @param epoch
	 *            the epoch
	 */
	@Override
	public void prepareCommit(IEpoch epoch) {
		final CompletionSync sync = new CompletionSync();
		asyncPrepareCommit(sync, epoch);
		sync.invoke();
	}

	@Override
	public void dropEmptyPartitions() {
		// Only submitDeletion and submitDeleteWhere set this flag. Without deletions no partition
		// can have become empty, so the scan is skipped.
		if (!this.hasRemovedRecords) {
			return;
		}

		doForEachPartition((sync, partition) -> {
			if (partitionCanBeDropped(partition)) {
				// A null valuesByField drops the whole partition.
				dropPartition(partition.getPartitionId(), null);
			}
		});
	}

	/**
	 * Checks if a partition can be dropped or not. A partition will be dropped if it is empty or if
	 * the content of its key index is empty.
	 *
	 * @param partition The partition to check.
	 * @return <code>true</code> if a partition can be dropped, <code>false</code> otherwise.
	 */
	private boolean partitionCanBeDropped(final IMultiVersionStorePartition partition) {
		final Optional<IMultiVersionUniqueRecordIndex> optionalKeyIndex = partition.getContent().getKeyIndex();
		if (optionalKeyIndex.isPresent()) {
			final IMultiVersionUniqueRecordIndex keyIndex = optionalKeyIndex.get();
			// An empty key index makes the partition droppable even if its record base does not
			// report itself droppable.
			if (keyIndex.getMostRecentVersion().getMapping().getBase().size() == 0) {
				return true;
			}
		}
		return partition.getContent().getRecords().getBase().canBeDropped();
	}

	/**
	 * Publishes the partitions of this transaction to the base store.
	 *
	 * @param epoch
	 *            the epoch
	 */
	@Override
	public void commit(IEpoch epoch) {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Committing epoch " + epoch + " in store " + getMetadata().getName() + ".");
		}

		updateBase();
	}

	/**
	 * Update the state of the base store
	 */
	protected void updateBase() {
		// Update the references
		this.base.partitions = this.partitions;

		// maxPartitionId only ever grows here; dropping a partition nulls its slot but keeps the
		// maximum id.
		assert this.maxPartitionId >= this.base.getMaxPartitionId();
		this.base.maxPartitionId = this.maxPartitionId;
	}

	@Override
	public void asyncCommit(CountedCompleter<?> sync, IEpoch epoch) {
		// Runs synchronously and never touches the sync's pending count.
		commit(epoch);
	}

	/**
	 * Rollback of this version.
	 */
	@Override
	public void rollback() {
		if (logger.isLoggable(Level.FINEST)) {
			logger.log(Level.FINEST, "Rollback in store " + this.getMetadata().getName());
		}

		final UniqueIndexesPartitionFactory uniqueIndexesFactory = this.base.getStoreInternals().getUniqueIndexesFactory();
		// Puts back the dictionary caches that dropPartition cleared, using the dictionaries it
		// captured.
		droppedPartitionById.forEach((partitionId, partitionInformation) -> {
			partitionInformation.getDictionaries().forEach((indexPosition, dictionary) -> uniqueIndexesFactory.setDictionaryFactoryCache(indexPosition, partitionId, dictionary));
		});
		// All partition workers are stopped before any partition is rolled back.
		doForEachPartition((__, p) -> p.stopWorker());
		doForEachPartition((__, p) -> p.rollback());
		// Drops the partitions created by this transaction, as registered in createPartition.
		rollbackActions.forEach(Runnable::run);
		droppedPartitionById.clear();
		partitionsToHardDrop.clear();
		dropConditionFields.clear();
	}

	@Override
	public void asyncRollback(CountedCompleter<?> sync) {
		// Runs synchronously and never touches the sync's pending count.
		rollback();
	}

	@Override
	public int getMaxPartitionId() {
		return this.maxPartitionId;
	}

	@Override
	public int getPartitionCount() {
		return this.partitionCount;
	}

	@Override
	public List<? extends IReferenceMetadata> getReferences() {
		return this.base.getMetadata().getReferencesMetadata();
	}


	@Override
	public StorePartitionTransaction getPartition(int partitionId) {
		final MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		// Opens a transaction on an existing partition but never creates the partition; returns
		// null if it is missing.
		return partition != null ? partition.getOrCreateTransaction() : null;
	}

	@Override
	public IStorePartitionVersion getPartitionWithoutCreatingTransaction(int partitionId) {
		final MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		return partition == null ? null : partition.getMostRecentVersion();
	}

	protected IStorePartitionTransaction getOrCreatePartition(IRecordReader record) {
		int partitionId = getMetadata().getPartitioning().getPartitionId(record);
		return getOrCreatePartition(partitionId).getOrCreateTransaction();
	}

	protected MultiVersionStorePartition getOrCreatePartition(int partitionId) {
		MultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		if (partition == null) {
			final PartitionProvider provider = new PartitionProvider(partitionId, this.transactionContext);
			try {
				// managedBlock lets the ForkJoinPool compensate for a worker waiting on the
				// partition lock.
				ForkJoinPool.managedBlock(provider);
			} catch (InterruptedException e) {
				throw new IxdaRoRuntimeException(
						"There was an interruption during the allocation of partition " + partitionId,
						e
				);
			}
			return provider.getPartition();
		}
		return partition;
	}

	@Override
	public void flushStore(CountedCompleter<?> completer) {
		submitForEachPartition(completer, MultiVersionStore.FLUSH_PARTITION_ACTION_NON_BLOCKING);
	}

	@Override
	public void submitRecord(IRecordReader record) {
		getOrCreatePartition(record).submitRecord(record);
	}

	@Override
	public void applyInsertionTimeTriggersThenSubmit(IRecordBlock<? extends IRecordReader> records) {
		IRecordBlock<? extends IRecordReader> toAdds = hasInsertionTimeUpdateWhere
				? applyTriggers(records)
				: records;

		for (IRecordReader record : toAdds) {
			submitRecord(record);
		}
	}

	protected IRecordBlock<? extends IRecordReader> applyTriggers(IRecordBlock<? extends IRecordReader> records) {
		// Acquire execution instances
		List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = insertionTimeTriggerExecutions.acquire();

		// shallow copy the block if necessary. The copy will be mutated by triggers
		IWritableRecordBlock<? extends IRecordReader> block;
		if (records instanceof IWritableRecordBlock) {
			block = (IWritableRecordBlock<? extends IRecordReader>) records;
		} else {
			// A non-writable block is copied record by record into an append-only block, because
			// triggers write into it. A writable block is mutated in place.
			IWritableRecordBlock<?> writableBlock = new AppendOnlyByteRecordBlock(records.size(), records.getRecordFormat());
			IRecordAcceptor acceptor = new WritableRecordBlockAcceptor(writableBlock, 0);
			for (IRecordReader record : records) {
				acceptor.transferStarted(0);
				record.transfer(acceptor);
				acceptor.transferComplete();
			}
			block = writableBlock;
		}

		// apply all triggers, so they can mutate the block
		for (InsertionTimeUpdateWhereExecution trigger : insertionTimeTriggers) {
			trigger.applyTrigger(block);
		}

		// release execution instances
		insertionTimeTriggerExecutions.release(insertionTimeTriggers);

		return block;
	}

	@Override
	public boolean submitRecordNonBlocking(IRecordReader record) {
		return getOrCreatePartition(record).submitRecordNonBlocking(record);
	}

	@Override
	public void submitDeletion(IRecordReader key) {
		final IPartitioning partitioning = getMetadata().getPartitioning();

		int partitionId = partitioning.getPartitionId(key);

		final IMultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		// A key in a partition that does not exist does not create that partition.
		if (partition == null) {
			final int[] keyFields = getMetadata().getStoreFormat().getKeyFields();
			StorePartitionTransaction.onRemoveUnknownKey(
					this.base.storeInternals,
					RecordIndexUtil.createBuffer(key, keyFields),
					getMetadata(),
					getDictionaryProvider(),
					keyFields,
					partitionId);
		} else {
			partition.getOrCreateTransaction().submitDeletion(key);
		}
		// Makes the next dropEmptyPartitions call scan the partitions.
		this.hasRemovedRecords = true;
	}

	@Override
	public void submitDeleteWhere(ICompiledQuery cq) {
		// Delete in the existing transactions of the partitions selected by the query
		cq.getPartitionSelector().getPartitionsToRunOn(getPartitionIds(), ICompiledQuery.WITHOUT_PARAMETER)
				.forEach(partitionId -> {
			IStorePartitionTransaction t = getMultiVersionPartition(partitionId).getTransaction();
			if (null != t) {
				t.submitDeleteWhere(cq);
			}
			return true;
		});
		// Set even when no partition transaction received the deletion.
		this.hasRemovedRecords = true;
	}

	@Override
	public void submitUpdateWhere(UpdateWhereInfo updateWhereInfo) {
		// Collect the transactions and their sizes first, then submit the updateWhere to each of them.
		Collection<IPair<IStorePartitionTransaction, Integer>> transactionToSizes = new ArrayList<>();
		for (int partitionIndex = 0; partitionIndex <= maxPartitionId; partitionIndex++) {
			IMultiVersionStorePartition partition = getMultiVersionPartition(partitionIndex);
			if (partition != null) {
				IStorePartitionTransaction transaction = partition.getOrCreateTransaction();
				transactionToSizes.add(new Pair<>(transaction, transaction.getRecords().size()));
			}
		}
		for (IPair<IStorePartitionTransaction, Integer> transactionToSize : transactionToSizes) {
			// Each update-where covers rows 0 up to the size captured before any submission, so
			// rows appended afterwards are not visited.
			int endRowRange = transactionToSize.getRight();
			transactionToSize.getLeft().submitUpdateWhere(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(
					updateWhereInfo,
					0,
					endRowRange,
					null));
		}
	}

	@Override
	public void submitRevertToVersion(IStoreVersion targetVersion) {
		int maxPartitionId = this.maxPartitionId;
		for (int p = 0; p <= maxPartitionId; p++) {
			final IStorePartitionVersion targetPartitionVersion = targetVersion.getPartition(p);
			MultiVersionStorePartition partition = this.partitions[p];
			// Partitions that exist only in the target version are created so they can be
			// reverted. Partitions that exist only here receive a null target version.
			if (partition != null || targetPartitionVersion != null) {
				// A partition missing in this transaction is created so that it can be moved to the target version
				if (partition == null) {
					partition = getOrCreatePartition(p);
					this.partitions[p] = partition;
				}
				partition.getOrCreateTransaction().submitRevertToVersion(targetPartitionVersion);
			}
		}
	}

	@Override
	public void dropPartitions(TIntCollection partitionsToDrop, TIntIntMap valuesByField) {
		final TIntSet fields = valuesByField.keySet();
		partitionsToDrop.forEach(partitionId -> {
			dropPartition(partitionId, valuesByField);
			this.dropConditionFields.computeIfAbsent(partitionId, k -> new HashSet<>()).add(fields);
			return true;
		});
	}

	@Override
	public TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> getDroppedPartitions() {
		TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> dropped = new TIntObjectHashMap<>();
		for(IDroppedPartitionInformation info: this.droppedPartitionById.values()) {
			List<int[]> conditions = new ArrayList<>();
			for(TIntSet fields: info.getDropConditionFields()) {
				conditions.add(fields.toArray());
			}
			// Each field set becomes an int array; an empty array means the whole partition is
			// dropped.
			dropped.put(info.getPartitionId(), new Pair<>(conditions, info.getPartition()));
		}
		return dropped;
	}


	/**
	 * Container of trigger instances, reused in subsequent add() calls.
	 */
	protected class InsertionTimeUpdateWhereExecution {
		// Trigger info for a given store
		protected final ICompiledConditionInstance condition;
		protected final ITransactionManager.IUpdateWhereProcedure procedure;
		protected final IRecordFlattenerFactory factory;

		// Instance data, mutated while applying the trigger
		protected final TIntObjectMap<IBeforeAddRecordFlattener> flattenersByPartitionId;
		protected final DictionaryProxyWritableBlock dictWrapperForWriting;
		protected final DictionaryProxyReadableArray dictWrapperForSelectedFields;

		public InsertionTimeUpdateWhereExecution(IInsertionTimeUpdateWhereInfo triggerInfo) {
			this.factory = triggerInfo.getFlattenerFactory();

			this.condition = triggerInfo.getCondition();
			this.procedure = triggerInfo.getUpdateWhereProcedure();
			this.flattenersByPartitionId = new TIntObjectHashMap<>();

			this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(triggerInfo.getReadDictionnaries());
			this.dictWrapperForWriting = new DictionaryProxyWritableBlock(
					triggerInfo.getWriteDictionnaries(),
					StoreTransaction.this.getMetadata().getStoreFormat().getRecordFormat());
		}

		protected IBeforeAddRecordFlattener getOrCreateFlattener(int partitionId) {
			if (flattenersByPartitionId.containsKey(partitionId)) {
				return flattenersByPartitionId.get(partitionId);
			} else {
				// Ensures the target partition exists before its flattener is created.
				StoreTransaction.this.getOrCreatePartition(partitionId);
				IBeforeAddRecordFlattener flattener = factory.create(
						StoreTransaction.this.transactionContext,
						StoreTransaction.this.getMetadata().getName(),
						partitionId
				);
				flattenersByPartitionId.put(partitionId, flattener);
				return flattener;
			}
		}

		public void applyTrigger(IWritableRecordBlock<? extends IRecordReader> records) {
			dictWrapperForWriting.setBlock(records);
			int idx = 0;
			IPartitioning partitioning = StoreTransaction.this.getMetadata().getPartitioning();
			// idx advances for every record, matching or not, so setRow addresses the record's own
			// row in the block.
			for (IRecordReader record : records) {
				if (this.condition.evaluate(record)) {
					int partitionId = partitioning.getPartitionId(record);
					IRecordReader selectedRecord = this.getOrCreateFlattener(partitionId).flatten(record);
					dictWrapperForSelectedFields.setUnderlying(selectedRecord);
					this.procedure.execute(dictWrapperForSelectedFields, dictWrapperForWriting.setRow(idx));
				}
				idx++;
			}
			// Unbinds the wrappers so they keep no reference to the block after the call.
			dictWrapperForWriting.setBlock(null);
			dictWrapperForSelectedFields.setUnderlying(null);
		}

	}

	/**
	 * Pool of {@link InsertionTimeUpdateWhereExecution}, when a record block is added to the transaction.
	 */
	protected class InsertionTimeUpdateWhereTriggerExecutionPool
		extends AResourcePool<List<InsertionTimeUpdateWhereExecution>> {

		public InsertionTimeUpdateWhereTriggerExecutionPool(int targetSize) {
			super(targetSize, new IFactory<List<InsertionTimeUpdateWhereExecution>>() {
				@Override
				public List<InsertionTimeUpdateWhereExecution> create(Object... objects) {
					List<InsertionTimeUpdateWhereExecution> insertionTimeTriggers = new ArrayList<>();
					for (IInsertionTimeUpdateWhereInfo triggerInfo : StoreTransaction.this.base.getInsertionTimeUpdateWhereTriggers()) {
						insertionTimeTriggers.add(new InsertionTimeUpdateWhereExecution(triggerInfo));
					}
					return insertionTimeTriggers;
				}

				@Override
				public long getInstantiationCount() {
					throw new UnsupportedOperationException();
				}
			});
		}

		@Override
		public void discard(List<InsertionTimeUpdateWhereExecution> resource) {
			// nothing to do
		}

	}

	@Override
	public IDictionaryProvider getDictionaryProvider() {
		return this.base.getDictionaryProvider();
	}

	@Override
	public MultiVersionStorePartition getMultiVersionPartition(int partitionId) {
		// Ids beyond the current array length return null instead of throwing.
		if (partitionId >= this.partitions.length) {
			return null;
		}

		return this.partitions[partitionId];
	}

	/**
	 * Creates a new {@link MultiVersionStorePartition} for a given {@link IDatastoreTransactionContext}.
	 *
	 * @param partitionId
	 *            the partition ID
	 * @param context
	 *            the current transaction context in which the created partition will be scoped
	 * @return the created partition
	 */
	protected MultiVersionStorePartition createPartition(int partitionId, IDatastoreTransactionContext context) {
		boolean supportInitialTransaction = context.getStore(this.getMetadata().getId()).isInitialTransactionPossible();

		final MultiVersionStorePartition partition =
				MultiVersionStorePartition.create(
						new StorePartitionBase(
								this.base.getMetadata(),
								this.base.getStoreInternals(),
								partitionId,
								supportInitialTransaction,
								this.base.getPoolFactory().create(partitionId)
						),
						context
				);

		// A partition created in this transaction is dropped on rollback, until prepareCommit
		// clears these actions.
		rollbackActions.add(() -> {
			dropPartition(partition);
			partition.drop();
		});
		return partition;
	}

	protected class PartitionProvider implements ForkJoinPool.ManagedBlocker {

		protected final int partitionId;
		protected final IDatastoreTransactionContext context;
		protected MultiVersionStorePartition partition;

		protected PartitionProvider(final int partitionId, final IDatastoreTransactionContext context) {
			this.partitionId = partitionId;
			this.partition = getMultiVersionPartition(partitionId);
			this.context = context;
		}

		@Override
		public boolean block() {
			if (!isReleasable()) {
				partitionLock.lock();
				try {
					if (partitionId >= partitions.length) {
						// Grows the array to the smallest power of two that holds partitionId. For
						// partitionId 5, 6 is not a power of two, so hob is 4 and the length
						// becomes 8. For partitionId 7, hob equals 8, so the length becomes
						// exactly 8.
						final int hob = Integer.highestOneBit(partitionId + 1);
						final int requiredLength = hob == (partitionId + 1) ? hob : hob << 1;
						partitions = Arrays.copyOf(partitions, requiredLength);
					}
					// Re-checks under the lock because another thread may have created this
					// partition between isReleasable and lock acquisition; only the first creator
					// registers it and bumps partitionCount.
					if ((partition = partitions[partitionId]) == null) {
						partition = StoreTransaction.this.createPartition(partitionId, context);
						partitions[partitionId] = partition;
						StoreTransaction.this.partitionCount++;
						StoreTransaction.this.maxPartitionId = Math.max(StoreTransaction.this.maxPartitionId, partitionId);
					}
				} finally {
					partitionLock.unlock();
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// Caches the partition once seen, so block() is skipped when it already exists and
			// getPartition returns it without taking the lock.
			return this.partition != null || (this.partition = getMultiVersionPartition(partitionId)) != null;
		}

		protected MultiVersionStorePartition getPartition() {
			return this.partition;
		}
	}

	/**
	 * Drops the partition. The partition can then be hard dropped when committing the transaction.
	 *
	 * @param partitionId the id of the partition to drop.
	 * @param valuesByField the values that must match for a record to be removed.
	 */
	protected void dropPartition(final int partitionId, final TIntIntMap valuesByField) {
		// Dropping is only supported while the base being built is still the one this transaction
		// started from.
		if(this.previousBase != this.base) {
			throw new UnsupportedOperationException();
		}

		final IMultiVersionStorePartition partition = getMultiVersionPartition(partitionId);
		if (partition == null) {
			return;
		}

		final PartitionDropper dropper = new PartitionDropper(partition, valuesByField);

		try {
			ForkJoinPool.managedBlock(dropper);
		} catch (InterruptedException e) {
			throw new IxdaRoRuntimeException(
					"There was an interruption during the drop of partition " + partitionId,
					e
			);
		}
	}

	/**
	 * Drops a partition. It is removed from the active partitions (and will not be accessible using
	 * {@link #getMultiVersionPartition(int)}) but will not be hard dropped.
	 * It can be rolled back.
	 */
	protected class PartitionDropper implements ForkJoinPool.ManagedBlocker {

		protected final int partitionId;
		protected final IMultiVersionStorePartition mvPartition;
		protected final TIntSet dropConditionFields;

		/**
		 * Constructor.
		 *
		 * @param mvPartition the partition to drop.
		 * @param valuesByField the field values to select a sub-partition selection to drop.
		 */
		public PartitionDropper(final IMultiVersionStorePartition mvPartition, final TIntIntMap valuesByField) {
			this.partitionId = mvPartition.getPartitionId();
			this.mvPartition = mvPartition;
			// A null valuesByField becomes an empty field set, which marks the whole partition as
			// dropped.
			this.dropConditionFields = valuesByField ==  null ? new TIntHashSet() : valuesByField.keySet();
		}

		@Override
		public boolean block() {
			if (!isReleasable()) {
				// We put all the locks we need in a collection and acquire them following a given order
				List<IMultiVersionStore> storesToLock = StoreTransaction.this.transactionContext
						.getReferencingStores(StoreTransaction.this.getMetadata().getName());
				Lock[] storePartitionLocks = Stream
						.concat(
								storesToLock.stream().map(IMultiVersionStore::getPartitionLock),
								Stream.of(StoreTransaction.this.getPartitionLock())
						)
						.toArray(Lock[]::new);
				for (Lock storePartitionLock : storePartitionLocks) {
					storePartitionLock.lock();
				}
				try {
					// Re-checked after all locks are held, so two concurrent droppers of the same
					// partition drop it only once.
					if (!isReleasable()) {
						IDroppedPartitionInformation info =
								StoreTransaction.this.dropPartition(this.mvPartition);
						StoreTransaction.this.droppedPartitionById.putIfAbsent(this.partitionId, info);
						// Avoids recording the same set of condition fields twice for one
						// partition.
						if (!info.getDropConditionFields().contains(this.dropConditionFields)) {
							info.getDropConditionFields().add(this.dropConditionFields);
						}
					}
				} finally {
					// Locks are released in the reverse order of acquisition.
					for (int i = storePartitionLocks.length - 1; i >= 0; i--) {
						storePartitionLocks[i].unlock();
					}
				}
			}
			return true;
		}

		@Override
		public boolean isReleasable() {
			// The drop is done once the slot no longer holds this exact partition object, whether
			// another dropper nulled it or it was replaced.
			return mvPartition != StoreTransaction.this.partitions[partitionId];
		}
	}

	@Override
	public DroppedPartitionInformation dropPartition(IMultiVersionStorePartition partition) {
		final int partitionId = partition.getPartitionId();

		// Unset the dictionary cache, in case we provided one
		final UniqueIndexesPartitionFactory uniqueIndexesFactory = this.base.getStoreInternals().getUniqueIndexesFactory();
		// Dictionaries are captured before the cache is cleared, so a rollback can restore them.
		final int numIndexes = uniqueIndexesFactory.size();

		// Do not remove dictionaries that are pointed by other partition (entailing their rollback()!)
		Set<Integer> uniqueIndexesWithIncomingReference = getUniqueIndexesWithIncomingReference(partitionId);

		// Delete all partition past versions but keep dictionaries
		Map<Integer, IWritableDictionary<?>> dictionaries = new HashMap<>(numIndexes);
		for (int indexPosition = 0; indexPosition < numIndexes; ++indexPosition) {
			final IWritableDictionary<?> dictionary = uniqueIndexesFactory.getDictionaryFactoryCache(
					indexPosition,
					partitionId
			);
			if (null != dictionary) {
				dictionaries.put(indexPosition, dictionary);
			}
			// Do not remove dictionaries that are pointed by other partition (entailing their rollback()!)
			if (!uniqueIndexesWithIncomingReference.contains(indexPosition)) {
				// A cache entry is kept when another store's partition references this partition
				// through that index.
				uniqueIndexesFactory.clearDictionaryFactoryCache(indexPosition, partitionId);
			}
		}

		// The partition's pending changes are rolled back before it is removed from the active
		// array.
		partition.rollback();

		DroppedPartitionInformation info = new DroppedPartitionInformation(partition, dictionaries);
		this.partitions[partitionId] = null;
		this.partitionsToHardDrop.add(partition);
		this.partitionCount--;
		return info;
	}

	/**
	 * Returns the positions, in this store's unique-index factory, of indexes targeted by
	 * references from other stores into the given partition. Transactions are not created while
	 * scanning.
	 */
	protected Set<Integer> getUniqueIndexesWithIncomingReference(int partitionId) {
		String targetName = getMetadata().getName();
		return getIncomingStoreStream()
				.flatMap(store -> transactionContext
						.getPartitionsWithoutCreatingTransactions(
								store.getMetadata().getName()
						)
						.stream())
				.flatMap(partition -> IntStream
						.range(
								0,
								partition.getReferenceCount())
						.mapToObj(partition::getConcreteReference)
				)
				.filter(reference -> reference
						.getMetadata()
						.getTargetStoreName()
						.equals(targetName) &&
						reference.getTargetPartitionId() == partitionId
				)
				.map(IConcreteReference::getMetadata)
				.map(AConcreteReferenceBase::findIndexPositionInTargetStore)
				.collect(Collectors.toSet());
	}

	@Override
	public Collection<IConcreteReferenceTransaction> getIncomingReferences(int partitionId) {
		String targetName = getMetadata().getName();
		// Unlike getUniqueIndexesWithIncomingReference, this opens transactions on the referencing
		// stores and their references.
		return getIncomingStoreStream()
				.map(IMultiVersionStore::getOrCreateTransaction)
				.flatMap(ownerStore -> IntStream
						.rangeClosed(0, ownerStore.getMaxPartitionId())
						.mapToObj(ownerStore::getMultiVersionPartition)
						.filter(Objects::nonNull))
				.flatMap(partition -> partition.getConcreteReferences().stream())
				.filter(reference -> Objects.equals(reference.getMetadata().getTargetStoreName(), targetName) &&
						reference.getTargetPartitionId() == partitionId)
				.map(IMultiVersionConcreteReference::getOrCreateTransaction)
				.collect(Collectors.toList());
	}

	protected Stream<IMultiVersionStore> getIncomingStoreStream() {
		String targetName = getMetadata().getName();

		Predicate<IMultiVersionStore> isIncomingStore = store -> store
				.getMetadata()
				.getReferencesMetadata()
				.stream()
				.anyMatch(ref -> ref.getTargetStoreName().equals(targetName));

		// Store ids run from 0 to getMaxStoreId inclusive; unused ids are skipped.
		return IntStream
				.rangeClosed(0, transactionContext.getMaxStoreId())
				.mapToObj(transactionContext::getStore)
				.filter(Objects::nonNull)
				.filter(isIncomingStore);
	}

	/**
	 * This class contains information about one dropped partition: the dropped partition, the fields of its
	 * drop conditions and the dictionaries of its unique indexes.
	 */
	protected static class DroppedPartitionInformation implements IDroppedPartitionInformation {

		/** The partition that is being dropped by the transaction. */
		protected final IMultiVersionStorePartition partition;
		/**
		 * The sets of fields used in the drop conditions.<br>
		 * An empty set means the entire partition is dropped.
		 */
		protected Collection<TIntSet> dropConditionFields = new ArrayList<>();
		/** Map position is index in UniqueIndexes dictionary factory cache. */
		protected Map<Integer, IWritableDictionary<?>> droppedDictionaries;

		/**
		 * Constructor.
		 */
		public DroppedPartitionInformation(
				@NonNull IMultiVersionStorePartition partition,
				@NonNull Map<Integer, IWritableDictionary<?>> dictionaries) {
			this.partition = partition;
			// The dictionaries are exposed read-only, while dropConditionFields stays mutable for
			// PartitionDropper.
			this.droppedDictionaries = Collections.unmodifiableMap(dictionaries);
		}

		@Override
		public IMultiVersionStorePartition getPartition() {
			return partition;
		}

		@Override
		public Collection<TIntSet> getDropConditionFields() {
			return dropConditionFields;
		}

		@Override
		public Map<Integer, IWritableDictionary<?>> getDictionaries() {
			return droppedDictionaries;
		}

	}

}
