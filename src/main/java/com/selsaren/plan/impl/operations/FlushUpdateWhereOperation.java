/*
 * At commit, this operation sets up two chained counted-completer tasks and hooks them to the
 * commit's sync completer. Each task's onRegularCompletion flushes the store transaction and
 * passes the task's own completer to flushStore. The first task's flush is therefore tied to the
 * second task, and the second task's flush is tied to sync.
 */
package com.selsaren.plan.impl.operations;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.TransactionType;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

public class FlushUpdateWhereOperation extends ATransactionOperation {

	/**
	 * Key to get the time spent performing this operation.
	 */
	public static final String TIMER_PERFORM = "incr-updatewheretriggers";
	
	protected final TransactionType transactionType;

	static {
		// Runs once at class load and registers this operation's timer under the "schema-commit"
		// timer.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	public FlushUpdateWhereOperation(IMultiVersionStore store, TransactionType transactionType) {
		super(TIMER_PERFORM, store);
		this.transactionType = transactionType;
	}

	@Override
	public void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		// Keep the commit pending until the flushes are done
		sync.addToPendingCount(1);
		FlushAllPartitionsTask secondFlush = new FlushAllPartitionsTask(sync);
		// The second flush only completes once the first flush has completed
		secondFlush.addToPendingCount(1);
		FlushAllPartitionsTask firstFlush = new FlushAllPartitionsTask(secondFlush);
		
		// firstFlush has no pending count of its own. Its completer is secondFlush, whose pending
		// count of 1 holds it back until the first task's path counts it down.
		firstFlush.compute();
		secondFlush.compute();
	}
	
	protected class FlushAllPartitionsTask extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;
		
		public FlushAllPartitionsTask( CountedCompleter<?> completer) {
			super(completer);
		}
		
		@Override
		protected void computeSafely() throws Throwable { }
	
		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			super.onRegularCompletion(caller);
			// getCompleter() is secondFlush for the first task and sync for the second. This is
			// how the two flushes run in order before the commit can complete.
			FlushUpdateWhereOperation.this.store.getOrCreateTransaction().flushStore(this.getCompleter());
		}
	}

}
