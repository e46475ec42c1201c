/*
 * Finds, for each partition changed by the store's current transaction, the rows that were added
 * or updated, then runs the update-where trigger on each partition over only those rows.
 * Collection runs in parallel: one UpdatedRowsCollectorTask per partition with a non-empty impact,
 * each on that partition's transaction pool. The tasks put their results into a shared deque. A
 * counting completer waits for every task, then submits all the update-wheres at once. The outer
 * sync is held open from before the tasks start until those submissions are done.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.pool.impl.QfsThreadPool;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.util.timing.impl.StopWatch;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.LinkedBlockingDeque;

/**
 * 
 * Operation executed when incremental plan tree is updated. It submit update where triggers.
 * 
 */
public class IncrementalSubmitUpdateWhereTriggersOperation extends ATransactionOperation {
	/**
	 * Trigger description copied into every UpdateWhereExecutionInfo that the collector tasks
	 * build.
	 */
	protected final IUpdateWhereInfo updateWhereTriggerInfo;
	
	/**
	 * Name of the operation submitting the update where triggers incrementally, for timing.
	 *
	 * @see StopWatch
	 */
	public static final String TIMER_PERFORM = "incr-submitupdatewheretriggers";
	
	static {
		// Registers this timer under "schema-commit" once, when the class loads.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}
	
	public IncrementalSubmitUpdateWhereTriggersOperation(IMultiVersionStore store, IUpdateWhereInfo updateWhereTriggerInfo) {
		super(TIMER_PERFORM, store);
		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	@Override
	public void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		// Get current transaction
		final IStoreTransaction storeTransaction = store.getTransaction();
		// Returns before anything is added to sync, so an empty commit leaves sync's pending count
		// untouched.
		if(null == storeTransaction) {
			//No modification performed so no update where to run.
			return;
		}
		
		// A concurrent deque, because collector tasks on different pool threads add to it at the
		// same time.
		final LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> transactionAndUpdateWhereInfos = new LinkedBlockingDeque<>();
		
		//Every row modifications must be collected before applying the selection to prevent concurrent modifications
		sync.addToPendingCount(1);
		
		// Used only as a counter and never forked, which is why compute is empty. Its pending
		// count is one per collector task. The final tryComplete below supplies the extra call, so
		// onCompletion runs only after every task and the loop have finished. With no tasks, that
		// final call fires onCompletion straight away.
		final CountedCompleter<Void> recordsCollectorSynch = new CountedCompleter<Void>() {
			private static final long serialVersionUID = 1L;

			@Override
			public void onCompletion(CountedCompleter<?> caller) {
				for(IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo> transactionAndUpdateWhereInfo : transactionAndUpdateWhereInfos) {
					transactionAndUpdateWhereInfo.getLeft().submitUpdateWhere(transactionAndUpdateWhereInfo.getRight());
				}

				// Releases the count added to sync before this completer was built, letting the
				// commit go on only after every update-where has been submitted.
				sync.tryComplete();
			}

			@Override
			public void compute() {} 
		};
		

		// Create collector tasks for every modified partition
		for (int p = 0; p <= storeTransaction.getMaxPartitionId(); ++p) {
			// Partition ids can have gaps, so a partition may have no transaction or no records;
			// such ids are skipped.
			IStorePartitionTransaction partitionTransNull = storeTransaction.getPartition(p);
			if(partitionTransNull != null && partitionTransNull.getRecords() != null) {
				// Get the impact of a transaction
				final IStorePartitionUpdate storePartitionUpdate = partitionTransNull.getImpact();
				if (storePartitionUpdate.size() > 0) {
					// The count is raised before the task is submitted, so a task that finishes
					// quickly cannot bring the counter to zero too early.
					recordsCollectorSynch.addToPendingCount(1);
					final ForkJoinPool transactionPool = partitionTransNull.getMixedWorkloadPool().getTransactionPool(); 
					QfsThreadPool.submitOrFork(transactionPool, new UpdatedRowsCollectorTask(recordsCollectorSynch, partitionTransNull, storePartitionUpdate, transactionPool, transactionAndUpdateWhereInfos));
				}
			}
		}
		
		// Must stay after the loop. Called earlier, it could complete the counter while tasks are
		// still being added.
		recordsCollectorSynch.tryComplete();
	}

	public class UpdatedRowsCollectorTask extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 2303508937579326323L;
		protected final IStorePartitionTransaction transaction;
		protected final IStorePartitionUpdate storePartitionUpdate;
		protected final ForkJoinPool transactionPool;
		protected final LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> resultPublisher;
		
		public UpdatedRowsCollectorTask(
				final CountedCompleter<?> completer,
				final IStorePartitionTransaction transaction,
				final IStorePartitionUpdate storePartitionUpdate,
				final ForkJoinPool transactionPool,
				LinkedBlockingDeque<IPair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>> resultPublisher) {
			super(completer);
			this.transaction = transaction;
			this.storePartitionUpdate = storePartitionUpdate;
			this.transactionPool = transactionPool;
			this.resultPublisher = resultPublisher;
		}

		@Override
		protected void computeSafely() {
			// The bitmap is sized to the partition's current record count, so every added row
			// index fits.
			final UpdatesRowsCollectorProcedure updatesRowsCollectorProcedure = new UpdatesRowsCollectorProcedure(transaction.getRecords().size());
			storePartitionUpdate.execute(updatesRowsCollectorProcedure);
			
			final IBitmap newRows = updatesRowsCollectorProcedure.getNewRows();
			// Partitions whose impact holds only deletions give an empty bitmap. They publish
			// nothing and get no update-where.
			if(!newRows.isEmpty()) {
				// The row range spans the whole int range, and newRows supplies the set of rows.
				resultPublisher.add(new Pair<IStorePartitionTransaction, StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo>(transaction, new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(updateWhereTriggerInfo, 0, Integer.MAX_VALUE, newRows)));
			}
		}

	}
	public static class UpdatesRowsCollectorProcedure implements IStorePartitionUpdate.IProcedure {
		protected final IBitmap impactedRows;
		public UpdatesRowsCollectorProcedure(final int size) {
			impactedRows = ResultMerger.createEmptyBitmap(size);
		}

		@Override
		public void recordAdded(final int row) {
			// Each added row is marked for the trigger.
			impactedRows.set(row);
		}

		/**
		 * Deleted rows are left out, as the rule holds rows that still exist.
		 */
		@Override
		public void recordDeleted(final int row) {
			//Deleted rows are not collected.
		}

		@Override
		public void recordUpdated(final int deletedRow, final int addedRow) {
			// Only the new side of an update is kept, since the deleted row no longer holds
			// current data.
			impactedRows.set(addedRow);
		}

		@Override
		public void complete() {}
		
		public IBitmap getNewRows(){
			return impactedRows;
		}
	}


}
