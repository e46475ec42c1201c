package com.selsaren.store.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IDictionary;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.IPartitionThreadPoolFactory;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IInsertionTimeUpdateWhereInfo;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStoreBase;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.Types;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.transaction.DatastoreTransactionException;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.IVector;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Stream;

/**
 * Helper class providing common logic for all the different implementations of stores.
 */
public class StoreBase implements IStoreBase {

	/** Links various instances provided by the {@link DatastoreSchema} to the store. */
	protected final StoreInternals storeInternals;

	/** Metadata of the store */
	protected final IStoreMetadata metadata;

	/** partitions of the store */
	protected MultiVersionStorePartition[] partitions;

	/** the highest existing partition ID */
	protected int maxPartitionId;

	/** The thread pools manager */
	protected final IPartitionThreadPoolFactory poolFactory;

	/**
	 * Both trigger lists stay sorted by ascending priority and hold unique names. The getters
	 * below return these live lists, not copies.
	 */
	protected final List<IUpdateWhereInfo> commitTimeUpdateWhereTriggers = new ArrayList<>();
	protected final List<IInsertionTimeUpdateWhereInfo> insertionTimeUpdateWhereTriggers = new ArrayList<>();

	/**
	 * Set to {@code true} before the initial transaction has been committed. Set to false once the initial transaction
	 * has been committed.
	 */
	protected volatile boolean isInitialTransactionPossible;

	/**
	 * Builds a permissive instance of {@link StoreBase}.
	 *
	 * @param metadata the store's metadata.
	 * @param storeInternals class linking various instances provided by the {@link DatastoreSchema} to the store.
	 * @see #StoreBase(IStoreMetadata, StoreInternals, MultiVersionStorePartition[], boolean)
	 */
	public StoreBase(final IStoreMetadata metadata, final StoreInternals storeInternals) {
		// With no partitions, maxPartitionId becomes -1 and the initial transaction is still
		// allowed.
		this(metadata, storeInternals, new MultiVersionStorePartition[0], true);
	}

	/**
	 * Builds a {@link StoreBase} from the store's metadata and instances.
	 *
	 * @param metadata metadata of the store
	 * @param storeInternals class linking various instances provided by the {@link DatastoreSchema} to the store.
	 * @param partitions ordered list of existing partitions
	 * @param isInitialTransactionPossible Flag indicating if the initial transaction can still be run.
	 */
	protected StoreBase(
			final IStoreMetadata metadata,
			final StoreInternals storeInternals,
			final MultiVersionStorePartition[] partitions,
			final boolean isInitialTransactionPossible) {
		this.metadata = metadata;
		this.storeInternals = storeInternals;
		this.partitions = partitions;
		// This is the highest ID among non-null slots, or -1 when there are none. For example,
		// slots [p0, null, p2] with IDs 0 and 2 give 2. submitForEachPartition indexes the array
		// up to this value, so a value of -1 means no partition is visited.
		this.maxPartitionId = Stream.of(partitions).filter(Objects::nonNull).mapToInt(MultiVersionStorePartition::getPartitionId).max().orElse(-1);
		// The provider must implement IPartitionThreadPoolFactory, otherwise construction fails
		// with a ClassCastException.
		this.poolFactory = (IPartitionThreadPoolFactory) metadata.getPartitionThreadPoolProvider();
		this.isInitialTransactionPossible = isInitialTransactionPossible;
	}

	/**
	 * Provides the interface used to register {@link IDictionary dictionaries}.
	 *
	 * @return the {@link IDictionaryProvider}
	 */
	protected IDictionaryProvider getDictionaryProvider() {
		return this.storeInternals.getDictionaryProvider();
	}

	/**
	 * Returns the partition with the specified ID.
	 *
	 * @param partitionId partition ID (starting from 0)
	 * @return the partition
	 */
	public MultiVersionStorePartition getPartition(final int partitionId) {
		// IDs past the end of the array yield null, as do empty slots, so callers must check the
		// result for null.
		if (partitionId >= this.partitions.length) {
			return null;
		}
		return this.partitions[partitionId];
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		final TasksPerNumaNode result = TasksPerNumaNode.empty();
		for (final IMultiVersionStorePartition partition : this.partitions) {
			if (partition != null) {
				// Compression tasks are grouped under the NUMA node of each partition's mixed
				// workload pool. Empty slots are skipped.
				result.merge(partition.getMixedWorkloadPool().getNumaNode(), partition.compress(destroyOnly));
			}
		}
		// The dictionarized vectors are handled once every partition has been compressed
		compressDictionarizedVectors(result);
		return result;
	}

	/**
	 * Release the dictionarized vectors which are not pointed anymore by any row.
	 */
	protected void compressDictionarizedVectors(final TasksPerNumaNode tasks) {
		final IRecordFormat format = getMetadata().getStoreFormat().getRecordFormat();
		for (int field = 0; field < format.getFieldCount(); ++field) {
			final int fieldType = format.getType(field);
			if (Types.isDictionary(fieldType)) {
				if (Types.isOffHeapVector(Types.undictionarize(fieldType))) {
					final IDictionary<IVector> dic = (IDictionary<IVector>) getDictionaryProvider().getDictionary(field);
					// The dictionary is scanned when the task runs, so its size is read at that
					// point, not when the task is queued.
					tasks.add(() -> {
						final int size = dic.size();
						for (int pos = 0; pos < size; ++pos) {
							final IVector v = dic.read(pos);

							// Null entries are skipped. Any other vector that is not releasable
							// fails the task with an IllegalStateException.
							if (v instanceof IReleasableVector) {
								((IReleasableVector) v).collect();
							} else if (v != null) {
								throw new IllegalStateException(
										"All vectors that are pushed into ActivePivot must implement "
												+ IReleasableVector.class.getName() + ". Was " + v);
							}
						}
					});
				}
			}
		}
	}

	/**
	 * Submits the given action to every partition of the store and attached it to the given sync task.
	 *
	 * @param sync the sync task
	 * @param action the action
	 */
	protected void submitForEachPartition(final CountedCompleter<?> sync, final IPartitionAction action) {
		// This visits IDs 0 to maxPartitionId, with the bound read once into a local. Empty slots
		// get no task and add nothing to the pending count.
		for (int p = 0, maxPartitionId = this.maxPartitionId; p <= maxPartitionId; p++) {
			final MultiVersionStorePartition partition = this.partitions[p];
			if (partition != null) {
				final CancellableCountedCompleter<Void> task = new CancellableCountedCompleter<Void>(sync) {

					private static final long serialVersionUID = 1L;

					@Override
					protected void computeSafely() {
						// The action receives this child task as its sync, so any subtasks it
						// attaches are counted under the child rather than the outer sync.
						action.run(this, partition);
					}

				};
				// The pending count is raised before submitting. Otherwise the task could finish
				// and complete sync before it was ever counted.
				sync.addToPendingCount(1);
				partition.getMixedWorkloadPool().getTransactionPool().submit(task);
			}
		}
	}

	/**
	 * Registers a trigger to be executed before epoch commit.
	 *
	 * @param triggerInfo
	 *               {@link IUpdateWhereInfo} containing extra information about the update and the action to take when the tuples are updated.
	 * @throws DatastoreTransactionException if another trigger with the same name already exists.
	 */
	protected void registerCommitTimeUpdateWhereTrigger(final IUpdateWhereInfo triggerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(triggerInfo, this.commitTimeUpdateWhereTriggers);
	}

	/**
	 * Registers a trigger to be executed at insertion time.
	 *
	 * @param triggerInfo
	 *               {@link IUpdateWhereInfo} containing extra information about the update and the action to take when the tuples are updated.
	 * @throws DatastoreTransactionException if another trigger with the same name already exists.
	 */
	protected void registerInsertionTimeUpdateWhereTrigger(final IInsertionTimeUpdateWhereInfo triggerInfo) throws DatastoreTransactionException {
		registerUpdateWhereTrigger(triggerInfo, this.insertionTimeUpdateWhereTriggers);
	}

	/**
	 * Registers a trigger in the given list, keeping the list sorted by ascending priority.
	 *
	 * @param triggerInfo
	 *               {@link IUpdateWhereInfo} containing extra information about the update and the action to take when the tuples are updated.
	 * @param existingTriggers
	 *               List of already existing triggers. {@code triggerInfo} will be added to this list.
	 * @throws DatastoreTransactionException if another trigger with the same name already exists.
	 */
	protected <T extends IUpdateWhereInfo> void registerUpdateWhereTrigger(final T triggerInfo, final List<T> existingTriggers) throws DatastoreTransactionException {
		// Names must be unique within the list. On a clash an exception is thrown and the list is
		// left unchanged.
		for (final T updateWhereStoreInfo : existingTriggers) {
			if (triggerInfo.getName().equals(updateWhereStoreInfo.getName())) {
				throw new DatastoreTransactionException(
						String.format("There is already a trigger with requested name %s in the trigger list of store %s.", triggerInfo.getName(), getMetadata().getName())
				);
			}
		}
		int newTriggerIndex = 0;
		// This counts the leading triggers with a strictly lower priority, so a new trigger goes
		// before existing ones of equal priority. For example, priorities [1, 3, 5] plus a new 3
		// give index 1, resulting in [1, 3(new), 3, 5]. It relies on the list already being
		// sorted.
		for (final Iterator<T> updateWhereTriggersIterator = existingTriggers.iterator();
				updateWhereTriggersIterator.hasNext() && (updateWhereTriggersIterator.next().getPriority() < triggerInfo.getPriority());
				newTriggerIndex++);
		existingTriggers.add(newTriggerIndex, triggerInfo);
	}

	/**
	 * Removes the first trigger with this name from the insertion-time list when
	 * insertionTimeTrigger is true, otherwise from the commit-time list. It throws if no trigger
	 * has that name.
	 */
	protected void unregisterUpdateWhereTrigger(final String triggerName, final boolean insertionTimeTrigger) throws DatastoreTransactionException {
		final List<? extends IUpdateWhereInfo> triggers =
				insertionTimeTrigger ? this.insertionTimeUpdateWhereTriggers : this.commitTimeUpdateWhereTriggers;
		int indexToRemove = -1;
		int index = 0;
		for (final IUpdateWhereInfo updateWhereStoreInfo : triggers) {
			if (triggerName.equals(updateWhereStoreInfo.getName())) {
				indexToRemove = index;
				// Name is supposed to be unique
				break;
			}
			++index;
		}
		if (indexToRemove < 0) {
			throw new DatastoreTransactionException(
					String.format("There is no registered trigger with name %s in the trigger list of store %s.", triggerName, getMetadata().getName())
			);
		}
		triggers.remove(indexToRemove);
	}

	/**
	 * @return List of update where triggered to be executed before epoch commit.
	 */
	@Override
	public List<IUpdateWhereInfo> getCommitTimeUpdateWhereTriggers() {
		return this.commitTimeUpdateWhereTriggers;
	}

	/**
	 * @return List of update where triggered to be executed at insertion time.
	 */
	@Override
	public List<IInsertionTimeUpdateWhereInfo> getInsertionTimeUpdateWhereTriggers() {
		return this.insertionTimeUpdateWhereTriggers;
	}

	public boolean isInitialTransactionPossible() {
		return this.isInitialTransactionPossible;
	}

	/**
	 * This is a one-way switch: the store's volatile flag is cleared first, then each non-null
	 * partition is told. Nothing in this class sets the flag back to true.
	 */
	public void markInitialTransactionAsImpossible() {
		this.isInitialTransactionPossible = false;
		for (final IMultiVersionStorePartition partition : this.partitions) {
			if (partition != null) {
				partition.markInitialTransactionAsImpossible();
			}
		}
	}

	/**
	 * @return metadata of the store.
	 */
	public IStoreMetadata getMetadata() {
		return this.metadata;
	}

	/**
	 * @return internal dependencies of the store.
	 */
	public StoreInternals getStoreInternals() {
		return this.storeInternals;
	}

	/**
	 * @return the highest existing partition ID.
	 */
	protected int getMaxPartitionId() {
		return this.maxPartitionId;
	}

	@Override
	public IPartitionThreadPoolFactory getPoolFactory() {
		return poolFactory;
	}

	/**
	 * Work run by submitForEachPartition on a partition's transaction pool. sync is that
	 * partition's own task, and any subtasks should be attached to it.
	 */
	@FunctionalInterface
	public interface IPartitionAction {

		void run(CountedCompleter<?> sync, MultiVersionStorePartition partition);

	}
}
