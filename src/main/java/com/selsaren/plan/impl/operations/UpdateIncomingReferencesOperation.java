package com.selsaren.plan.impl.operations;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.graph.IDirectedMultiGraph;
import com.selsaren.index.impl.Bits;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.plan.impl.APartitionUpdateConsumer;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.ref.IConcreteReferenceTransaction;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.util.impl.AAsyncConsumer;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.IPair;

import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TLongObjectMap;
import gnu.trove.map.hash.TLongObjectHashMap;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;

/**
 * Operation that propagates the changes of the partitions of a store to the owner partitions of its incoming
 * references, by notifying the owner records whose referenced record was updated.
 */
public class UpdateIncomingReferencesOperation extends ATransactionOperation {

	static {
		// Nests this operation's timer under the schema commit timer.
		StopWatch.get().setChild(UpdateIncomingReferencesOperation.TIMER_PERFORM, "schema-commit");
	}

	/** Timer name */
	public static final String TIMER_PERFORM = "incr-incomingrefupdate";

	/** Graph holding the stores and the references between them */
	protected final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph;

	public UpdateIncomingReferencesOperation(
			final IDirectedMultiGraph<String, IMultiVersionStore, IReferenceMetadata> storeGraph,
			final IMultiVersionStore initialStore) {
		super(TIMER_PERFORM, initialStore);

		this.storeGraph = storeGraph;
	}

	@Override
	public void doPerformAsync(final CountedCompleter<?> sync, final IDatastoreSchemaVersion previousVersion) {
		final IStoreTransaction storeTx = this.store.getTransaction();

		// A store without a transaction has nothing to propagate.
		if (null == storeTx) {
			return;
		}

		// no reference: we are done
		final Map<String, Collection<IReferenceMetadata>> edgeTo = this.storeGraph.getEdgesTo(this.store.getMetadata().getName());
		if (edgeTo.isEmpty()) {
			return;
		}

		final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions = storeTx.getDroppedPartitions();
		final TLongObjectMap<Consumer> consumers = new TLongObjectHashMap<>();
		final TaskCreationCompleter<Consumer> taskCreationCompleter = new TaskCreationCompleter<>(sync);
		try {
			// propagate the modifications of each partition to the owners of its incoming references
			for (int partitionId = 0; partitionId <= storeTx.getMaxPartitionId(); partitionId++) {
				final IMultiVersionStorePartition partition = storeTx.getMultiVersionPartition(partitionId);
				if (shouldIgnorePartition(partitionId, partition, droppedPartitions)) {
					continue;
				}

				for (final IConcreteReferenceTransaction referenceTransaction : storeTx.getIncomingReferences(partitionId)) {
					final IStorePartitionTransaction ownerTransaction = this.store.getTransactionContext()
							.getStore(referenceTransaction.getMetadata().getOwnerStoreName())
							.getOrCreateTransaction()
							.getPartition(referenceTransaction.getOwnerPartitionId());

					final Consumer consumer = getOrCreateConsumer(consumers, sync, ownerTransaction);
					final IMultiVersionStorePartition droppedPartition = getDroppedPartition(droppedPartitions, partitionId);

					final ForkJoinTask<?> task = createPublishingTask(
							ownerTransaction,
							partition,
							referenceTransaction,
							consumer,
							taskCreationCompleter,
							droppedPartition);

					// The count goes up before the task is submitted. A task that finishes at once
					// therefore cannot leave the count below the number of tasks still running.
					taskCreationCompleter.addToPendingCount(1);

					IMixedWorkloadPool pool;
					if (partition != null) {
						pool = partition.getMixedWorkloadPool();
					} else {
						// A null partition gets here only when its id is in droppedPartitions, so
						// the pool comes from the dropped partition.
						assert droppedPartition != null;
						pool = droppedPartition.getMixedWorkloadPool();
					}
					QfsThreadPool.submitOrFork(pool.getTransactionPool(), task);
				}
			}
		} finally { // always complete, so that the sync is not left blocked
			// This must be set before compute(). Once compute() has run, the last finishing task
			// may trigger onCompletion, which reads this field.
			taskCreationCompleter.consumers = consumers.valueCollection();
			// The completion of taskCreationCompleter consumes one pending count of sync. This
			// extra count makes that step a decrement rather than completing sync while consumers
			// still hold their own counts.
			sync.addToPendingCount(1); // +1 to finish the sync, it will complete itself when the tasks are completed
			// tryComplete() uses up the creator's share. If tasks are still running it decrements,
			// so the last task to finish runs onCompletion; if none are left it completes now, and
			// sync is notified either way.
			taskCreationCompleter.compute();
		}
	}

	/**
	 * Returns whether the given partition should be ignored during the operation.
	 *
	 * @param partitionId The partition id to check.
	 * @param partition The {@link IMultiVersionStorePartition} to check, can be null.
	 * @param droppedPartitions Collection of distributed dropped partitions in this operation/transaction.
	 * @return true if the partition should be ignored, otherwise false.
	 */
	private boolean shouldIgnorePartition(final int partitionId,
			final IMultiVersionStorePartition partition,
			final TIntObjectMap<?> droppedPartitions) {
		// A dropped partition is always processed, even with a null partition, so owners of
		// references to its records are notified.
		if (droppedPartitions.containsKey(partitionId)) {
			return false;
		}

		if (partition == null) {
			return true;
		}

		// A partition without a transaction has no change to propagate.
		return partition.getTransaction() == null;
	}

	/**
	 * Returns the {@link IMultiVersionStorePartition} corresponding to the given partition id.
	 *
	 * @param droppedPartitions Map of all distributed dropped partitions in this operation/transaction.
	 * @param partitionId The partition Id.
	 * @return The {@link IMultiVersionStorePartition} of the given id, can be null.
	 */
	private IMultiVersionStorePartition getDroppedPartition(final TIntObjectMap<IPair<List<int[]>, IMultiVersionStorePartition>> droppedPartitions,
			final int partitionId) {
		final IPair<List<int[]>, IMultiVersionStorePartition> pair = droppedPartitions.get(partitionId);
		return pair == null ? null : pair.getRight();
	}

	/**
	 * Retrieves from the {@code consumers} map the consumer corresponding to the owner transaction or creates and registers one if missing
	 * @param consumers existing consumers for the tasks
	 * @param completer tasks completers in which the new consumer is registered
	 * @param ownerTransaction corresponding owner's transaction
	 * @return the consumer
	 */
	protected Consumer getOrCreateConsumer(final TLongObjectMap<Consumer> consumers,
			final CountedCompleter<?> completer, final IStorePartitionTransaction ownerTransaction) {
		// The store id and partition id are packed into one long key. All references and source
		// partitions feeding the same owner partition share one consumer.
		final long id = Bits.pack(ownerTransaction.getStoreMetadata().getId(), ownerTransaction.getPartitionId());
		Consumer consumer = consumers.get(id);
		if (null == consumer) {
			consumer = createConsumer(completer, ownerTransaction);
			// Each consumer holds one pending count on the completer it was created with, here
			// sync, so sync cannot finish before that consumer.
			completer.addToPendingCount(1);
			consumers.put(id, consumer);
		}
		return consumer;
	}

	/**
	 * Composite completer that wait for the initialization of the consumers and the tasks submission to call
	 * all the consumers' {@link AAsyncConsumer#complete()} method
	 */
	protected static class TaskCreationCompleter<C extends AAsyncConsumer<?>> extends CountedCompleter<Void> {

		private static final long serialVersionUID = -2281016365658894316L;

		/** Consumers to notify when this completer completes */
		protected Collection<C> consumers;

		/**
		 * Create the completer.
		 * @param parent of the completer
		 */
		protected TaskCreationCompleter(final CountedCompleter<?> parent) {
			super(parent);
		}


		@Override
		public void compute() {
			tryComplete(); // try to complete with the onCompletion method
		}

		@Override
		public void onCompletion(final CountedCompleter<?> caller) {
			// This runs only after every publishing task has finished, so each consumer is
			// completed after all its bitmaps have been passed to it.
			this.consumers.forEach(AAsyncConsumer::complete);
			super.onCompletion(caller);
		}

	}

	/**
	 * Creates a task that will register consumers for bitmaps to owner's records.
	 * <b>Does not execute the task</b>
	 * @param ownerTransaction concerned owners' partition
	 * @param targetPartition partition that has changed
	 * @param refTransaction references
	 * @param consumer consumer of the bitmaps
	 * @param parent of the task
	 * @param droppedPartition the dropped partition, can be null
	 *
	 * @return the task
	 */
	protected ForkJoinTask<?> createPublishingTask(final IStorePartitionTransaction ownerTransaction,
			final IMultiVersionStorePartition targetPartition,
			final IConcreteReferenceTransaction refTransaction,
			final Consumer consumer,
			final CountedCompleter<?> parent,
			final IMultiVersionStorePartition droppedPartition) {

		// A null target means the partition was dropped, so only the drop procedure applies.
		if (targetPartition == null) {
			return new DropIncomingProcedure(
					ownerTransaction,
					refTransaction,
					consumer,
					parent,
					droppedPartition);
		} else {
			// simplified procedure when all the referenced fields are key fields of the target
			if (containsAll(targetPartition.getMetadata().getStoreFormat().getKeyFields(), refTransaction.getMetadata().getTargetFieldPositions())) {
				return new SimplifiedIncomingProcedure(
						ownerTransaction,
						targetPartition,
						refTransaction,
						consumer,
						parent,
						droppedPartition);
			} else {
				return new IncomingProcedure(
						ownerTransaction,
						targetPartition,
						refTransaction,
						consumer,
						parent,
						droppedPartition);
			}
		}
	}

	/**
	 * Creates a consumer that will forward the bitmaps
	 * @param completer completer that will be considered done when the consumer is completed
	 * @param ownerTransaction concerned owners' partition
	 * @return the new consumer
	 */
	protected Consumer createConsumer(final CountedCompleter<?> completer,
			final IStorePartitionTransaction ownerTransaction) {
		final IMixedWorkloadPool pool = ownerTransaction.getMixedWorkloadPool();
		return new Consumer(
				completer,
				ownerTransaction.getImpact(),
				pool);
	}

	/**
	 * Return whether array contains all elements.
	 * @param array to query
	 * @param elements to search
	 *
	 * @return whether array contains all elements
	 */
	protected static boolean containsAll(final int[] array, final int[] elements) {
		// An empty elements array returns true.
		for (final int e : elements) {
			if (!QfsArrays.contains(array, e)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Consumer that handles the bitmap batches returned by the
	 * {@link IncomingProcedure incoming}
	 */
	protected static class Consumer extends APartitionUpdateConsumer<IBitmap> {

		/**
		 * Constructor
		 * @param completer parent completer eventually notified when this consumer is done
		 * @param ownerPartitionUpdate incoming references will be added to this update.
		 * @param pool thread pool to use to consume the buffer
		 */
		public Consumer(final CountedCompleter<?> completer,
				final IStorePartitionUpdate ownerPartitionUpdate,
				final IMixedWorkloadPool pool) {
			super(completer, ownerPartitionUpdate, pool);
		}

		/**
		 * Call the consumption of the bitmap
		 * @param ownerRows bitmap to consume
		 */
		public void updateReference(final IBitmap ownerRows) {
			accept(ownerRows);
		}

		@Override
		public void process(final IBitmap ownerRows) {
			// Every set bit is an owner row whose referenced record changed. Each row is reported
			// to the owner partition update.
			ownerRows.forEachBit(ownerRow -> {
				this.targetPartitionUpdate.referencedRecordUpdated(ownerRow);
				return true;
			});
		}

	}
}
