package com.selsaren.store.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.IStorePartitionWorkUnit;
import com.selsaren.store.TransactionType;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.UnsafeUtil;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveAction;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * This class is in charge of processing the update operations of a {@link StorePartitionTransaction}.
 * <p>
 * It keeps a queue of {@link IStorePartitionWorkUnit work units} (see method {@link #addRecord(IRecordReader)}) and it
 * processes them one by one.
 * <p>
 * The method {@link #addRecord(IRecordReader)} only adds the record to the work queue and schedules its processing
 * (see method {@link #flush()}); it only waits when the work queue is full.
 * The actual processing is done asynchronously in {@link ProcessingTask#compute()}.
 *
 */
public class StorePartitionWorker {

	/** Class logger */
	private static final Logger LOG = MessagesDatastore.getLogger(StorePartitionWorker.class);

	/**
	 * Maximum number of pending work units in the queue before a flush becomes blocking.
	 * 
	 * As the read results are buffered before pushing the actual update, we must limit
	 * the number of pending updates beyond which the writing thread sleeps.
	 */
	public static final int QUEUE_LIMIT = 8;

	/** Transaction being executed */
	protected final StorePartitionTransaction storePartitionTransaction;

	/** Current transaction type */
	protected final TransactionType currentTransactionType;

	/** Pool used to process the update */
	protected final ForkJoinPool pool;

	/**
	 * Record processor used to write in the partition.
	 */
	protected final RunConsumer consumer;

	/**
	 * Work unit queue.
	 */
	protected final StorePartitionWorkUnitQueue workQueue;

	/**
	 * Current task.
	 *
	 * This task is processing the elements available in the work queue as long as there are some.
	 * At most one task is active at a time.
	 */
	protected volatile ForkJoinTask<?> currentTask;

	/**
	 * Number of flush requests made on the current worker.
	 *
	 * Not an AtomicLong as it is updated through Unsafe.
	 */
	protected volatile long count;

	/**
	 * Constructor
	 *
	 * @param storePartitionTransaction
	 * 			parent transaction
	 * @param transactionType
	 * 			The type of transaction being executed
	 * @param batchSize
	 * 			The batch size of internal buffers
	 */
	public StorePartitionWorker(
			final StorePartitionTransaction storePartitionTransaction,
			final TransactionType transactionType,
			final int batchSize) {
		// Uses the transaction pool of the base's mixed workload pool.
		this(storePartitionTransaction,
				transactionType,
				storePartitionTransaction.getBase().getMixedWorkloadPool().getTransactionPool(),
				batchSize);
	}

	/**
	 * Constructor
	 *
	 * @param storePartitionTransaction
	 * 			parent transaction
	 * @param transactionType
	 * 			The type of transaction being executed
	 * @param pool
	 * 			Pool used to process the records
	 * @param batchSize
	 * 			The batch size of internal buffers
	 */
	public StorePartitionWorker(
			final StorePartitionTransaction storePartitionTransaction,
			final TransactionType transactionType,
			final ForkJoinPool pool,
			final int batchSize) {
		this.storePartitionTransaction = storePartitionTransaction;
		this.consumer = new RunConsumer();
		this.pool = pool;
		this.currentTransactionType = transactionType;
		this.workQueue = createWorkUnitQueue(batchSize);
	}

	/**
	 * Processes an incoming record by adding it to the current work unit.
	 *
	 * If the current work unit can't accept this incoming record the current work unit
	 * is sealed and a new work unit is created.
	 *
	 * Asynchronously, the work unit will be processed by scheduling a processing task if necessary
	 * (see {@link #flush()}.
	 *
	 * @param record
	 * 			The incoming record
	 */
	public void addRecord(final IRecordReader record) {
		// add returning true means new work is queued, so a processing task is scheduled;
		// otherwise nothing is flushed.
		if (this.workQueue.add(record)) {
			this.flush();
		}
	}

	/**
	 * Non-blocking version of {@link #addRecord(IRecordReader)}.
	 *
	 * Use only for internal callbacks.
	 *
	 * This method won't wait for the underlying pool to flush.
	 *
	 * @param record
	 * 			The incoming record
	 *
	 * @return whether the worker's internal queue is below {@link #QUEUE_LIMIT}
	 */
	public boolean addRecordNonBlocking(final IRecordReader record) {
		if (this.workQueue.add(record)) {
			this.flushNonBlocking();
		}

		// Returns false once 8 or more units are pending, so the caller can throttle itself
		// instead of blocking here.
		return this.workQueue.size() < QUEUE_LIMIT;
	}

	/**
	 * Plans the deletion of the specified record.
	 *
	 * @param record
	 * 			the record to work on
	 */
	public void removeRecord(IRecordReader record) {
		if (this.workQueue.remove(record)) {
			this.flush();
		}
	}

	/**
	 * Plans the deletion of the specified records.
	 *
	 * @param query
	 * 			The query describing the set of records to delete
	 */
	public void removeWhere(final ICompiledQuery query) {
		if (this.workQueue.removeWhere(query)) {
			this.flush();
		}
	}

	/**
	 * @param updateWhereExecutionInfo
	 * 			Information needed to execute the update
	 */
	public void updateWhere(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		if (this.workQueue.updateWhere(updateWhereExecutionInfo)) {
			this.flush();
		}
	}

	/** Non-blocking version of {@link #updateWhere} */
	public void updateWhereNonBlocking(StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo) {
		if (this.workQueue.updateWhere(updateWhereExecutionInfo)) {
			this.flushNonBlocking();
		}
	}

	/**
	 * Revert all the changes done on this partition after the provided version.
	 *
	 * @param targetVersion the version to revert to (excluded)
	 */
	public void revertToVersion(final IStorePartitionVersion targetVersion) {
		if (this.workQueue.revertToVersion(targetVersion)) {
			this.flush();
		}
	}

	/**
	 * Mark the given completer to be notified when all currently added update have been processed.
	 *
	 * <p> Non-blocking method !
	 *
	 * @param completer
	 * 			the completer to notify
	 */
	public void notifyNonBlocking(CountedCompleter<?> completer) {
		// The pending count is raised before the notifying unit is queued, so it is already in
		// place when a worker processes that unit.
		completer.addToPendingCount(1);
		if (this.workQueue.notifies(completer)) {
			this.flushNonBlocking();
		}
	}

	/**
	 * Marks every queued work unit as read only and flushes them, until the last flushed unit
	 * notifies the given completer (if any).
	 */
	protected boolean forceFlushPartitionNonBlocking(CountedCompleter<?> completer) {
		// Loops until the last unit flushed is this completer's notifying unit, or once the queue
		// is drained if there is no completer. Returns whether any unit was flushed.
		boolean hasFlushed = false;
		while (true) {
			IStorePartitionWorkUnit lastFlushed = null;
			IStorePartitionWorkUnit last = null;
			while ((last = this.workQueue.markHeadAsReadOnly()) != null) {
				this.flushNonBlocking();
				lastFlushed = last;
				hasFlushed = true;
			}
			if (completer != null &&
					!(lastFlushed instanceof StorePartitionNotifyingUnit && ((StorePartitionNotifyingUnit) lastFlushed).completer == completer)) {
				// A notifying unit was just queued, so the next pass marks it read-only and
				// flushes it.
				this.notifyNonBlocking(completer);
			} else {
				break;
			}
		}

		return hasFlushed;
	}

	/** The constructor of the work unit queue to override if necessary */
	protected StorePartitionWorkUnitQueue createWorkUnitQueue(final int batchSize) {
		return new StorePartitionWorkUnitQueue(batchSize);
	}

	/**
	 * Schedules the processing of the queued work units, and waits for it when the work queue is full.
	 */
	protected void flush() {
		// Empty queue: nothing is scheduled. At QUEUE_LIMIT or more, the caller waits for the
		// running task, which bounds the buffered updates.
		final int size = this.workQueue.size();
		if (size >= QUEUE_LIMIT) {
			if (LOG.isLoggable(Level.FINEST)) {
				LOG.finest("Partition worker is being rescheduled because the work queue (" + QUEUE_LIMIT + ") is full for partition " + this.storePartitionTransaction);
			}
			flushBlocking();
		} else if (size > 0) {
			flushNonBlocking();
		}
	}

	/**
	 * Non blocking version of flush.  Schedules the worker but does not wait for its
	 * completion.  This function call should be very quick.
	 */
	protected void flushNonBlocking() {
		// The count must be bumped before currentTask is read. A finishing task clears currentTask
		// and then compares its count with this one, so either this call sees null and schedules a
		// task, or that task sees the higher count and runs again. No request is lost.
		getAndIncrementCount(this);
		ForkJoinTask<?> task = this.currentTask;
		if (task != null) {
			// The task is already launched, no need to schedule an additional one
			return;
		} else {
			// Only the caller that wins this CAS submits, so at most one ProcessingTask runs per
			// worker.
			if (casCurrentTask(this, null, task = new ProcessingTask(this))) {
				QfsThreadPool.submitOrFork(this.pool, task);
			}
		}
	}

	/** Schedules a flush task and waits for the current flush task to finish */
	protected void flushBlocking() {
		getAndIncrementCount(this);
		boolean firstTry = true;
		while (true) {
			final ForkJoinTask<?> task = currentTask;
			if (task != null) {
				// We just wait for the task to finish
				task.join();
				return;
			} else {
				if (firstTry) {
					firstTry = false;

					// The current task can be null for two reason:
					// 1. A task has already finished.
					// 2. A task is about to spawn
					// To make sure we actually wait for one, we first try to spawn it
					// to force the second option
					this.flushNonBlocking();
				} else {
					// Still null after one attempt: the task already finished, and there is
					// nothing to wait for.
					return;
				}
			}
		}
	}

	/**
	 * Tries to make it so nothing will happen in processing anymore.
	 */
	protected void stopCompletion() {
		// The queue is cleared first, so the running task finds no further work and exits.
		this.workQueue.clear();

		// Wait for the current task to finish
		final ForkJoinTask<?> task = this.currentTask;
		if (task != null) {
			// quietlyJoin waits without rethrowing the task's exception.
			task.quietlyJoin();
		}
	}

	/**
	 * A task that processes a {@link #worker}.
	 *
	 * See {@link #compute()}.
	 */
	protected static class ProcessingTask extends RecursiveAction {
		private static final long serialVersionUID = 1L;
		/**
		 * Sign bit of the result of processPendingUnits; counts are non-negative, so it is free.
		 * Example: count 5 with an exception gives a negative value, and masking with
		 * Long.MAX_VALUE gives back 5.
		 */
		protected static final long HAS_EXCEPTION_SPECIAL_FLAG = Long.MIN_VALUE;
		protected final StorePartitionWorker worker;

		public ProcessingTask(final StorePartitionWorker worker) {
			this.worker = worker;
		}

		@Override
		protected void compute() {
			long lastCount;

			do {
				try {
					final long result = processPendingUnits();
					// Drops the exception flag to keep the plain count.
					lastCount = result & Long.MAX_VALUE;

					if (result < 0) {
						final Throwable t = this.worker.consumer.exception;
						completeExceptionally(t);
					}
				} finally {
					// Cleared even if processing throws, so later flushes can schedule a new task.
					this.worker.currentTask = null;
				}
			} while (lastCount < this.worker.count
					// A new flush was requested and marked the counter first: we have a fencing point,
					// so we are sure to access the updated work units
					&& casCurrentTask(this.worker, null, this));
		}

		/**
		 * Execute the pending work units since first one not accessed by this method.
		 */
		protected long processPendingUnits() {
			long lastCount;
			do {
				this.worker.workQueue.consume(this.worker.consumer);
				// Count is read after consuming, so any flush counted before this read has its
				// units seen by this or a later pass.
				lastCount = this.worker.count;
			} while (this.worker.workQueue.hasWork());

			if (this.worker.consumer.exception != null) {
				lastCount |= HAS_EXCEPTION_SPECIAL_FLAG;
			}
			return lastCount;
		}

	}

	/**
	 * Consumer that runs the work units on the partition transaction.
	 * Any exception is raised immediately.
	 */
	protected class RunConsumer implements StorePartitionWorkUnitQueue.IWorkUnitConsumer {

		/** Only save the first exception, the consumer will just not execute anything if any is found. */
		protected Throwable exception;

		@Override
		public void process(final IStorePartitionWorkUnit unit, final Throwable t) {
			// Keeps only the first exception. After one is recorded, every later unit gets
			// onWorkerException and is not run.
			final Throwable ex = this.exception == null ? (this.exception = t) : this.exception;
			if (ex != null) {
				unit.onWorkerException(ex);
			} else {
				IStorePartitionUpdate update = null;
				// Notifying units are always run with a null update.
				if (unit.getClass() != StorePartitionNotifyingUnit.class) {
					switch (StorePartitionWorker.this.currentTransactionType) {
					case INITIAL:
						// Initial transactions run units with a null update.
						update = null;
						break;
					case INCREMENTAL:
						update = StorePartitionWorker.this.storePartitionTransaction.getImpact();
						break;
					default:
						throw new IxdaRoRuntimeException("Incorrect transaction type: " + StorePartitionWorker.this.currentTransactionType);
					}
				}

				try {
					unit.run(StorePartitionWorker.this.storePartitionTransaction, update);
				} catch (Exception e) {
					throw new InternalServiceException(
							describeUpdateOnFailure(update),
							e);
				}
			}
		}

		protected String describeUpdateOnFailure(final IStorePartitionUpdate update) {
			final StorePartitionTransaction transaction = StorePartitionWorker.this.storePartitionTransaction;

			final StringBuilder message = new StringBuilder();
			message.append("Failed to process update of type ")
			.append(update != null ? update.getClass().getSimpleName() : ("<unknown>"))
			.append(" for partition ").append(transaction.getPartitionId())
			.append(" of store `").append(transaction.getStoreMetadata().getName()).append("`.");
			if (update != null) {
				message.append(" Failed operation summary:")
				.append(" added: ").append(update.getNbRecordsAdded())
				.append(", deleted: ").append(update.getNbRecordsDeleted())
				.append(", updated: ").append(update.getNbRecordsUpdated());
			}

			return message.toString();
		}
	}

	// Unsafe proxies
	protected static final long CURRENT_TASK_OFFSET = UnsafeUtil.getFieldOffset(StorePartitionWorker.class, "currentTask");
	protected static final long COUNT_OFFSET = UnsafeUtil.getFieldOffset(StorePartitionWorker.class, "count");

	protected final static long getAndIncrementCount(StorePartitionWorker worker) {
		return UnsafeUtil.getAndAddLong(worker, COUNT_OFFSET, 1L);
	}

	protected final static boolean casCurrentTask(StorePartitionWorker worker, ForkJoinTask<?> expected, ForkJoinTask<?> updated) {
		return UnsafeUtil.compareAndSwapObject(worker, CURRENT_TASK_OFFSET, expected, updated);
	}
}
