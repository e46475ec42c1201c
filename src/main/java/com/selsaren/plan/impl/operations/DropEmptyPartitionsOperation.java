package com.selsaren.plan.impl.operations;

import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * Drop all the empty partitions remaining during the commit.
 *
 *
 */
public class DropEmptyPartitionsOperation extends ATransactionOperation {
	/**
	 * Key to get the time spent dropping empty partitions.
	 */
	public static final String TIMER_PERFORM = "drop-empty-partitions";

	static {
		// Registers this timer under the schema commit timer once, when the class is loaded.
		StopWatch.get().setChild(TIMER_PERFORM, "schema-commit");
	}

	/**
	 * @param store {@link #store}
	 */
	public DropEmptyPartitionsOperation(IMultiVersionStore store) {
		super(TIMER_PERFORM, store);
	}

	@Override
	protected void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		IStoreTransaction t = this.store.getTransaction();
		if (null != t) {
			// Only partitions listed as dropped in the current transaction are checked. With no
			// transaction, nothing is dropped.
			t.getDroppedPartitions().forEachKey((partitionId) -> {
				this.dropIfEmpty(partitionId);
				return true;
			});
		}
	}

	/**
	 * Drop <code>partitionId</code> of {@link #store} in the current transaction if it is empty.
	 *
	 * @param partitionId
	 */
	protected void dropIfEmpty(int partitionId) {
		IStoreTransaction storeStransaction = this.store.getTransaction();
		assert storeStransaction.getDroppedPartitions().containsKey(partitionId) : this.store.getMetadata().getName() + " p" + partitionId;
		IMultiVersionStorePartition partition = storeStransaction.getMultiVersionPartition(partitionId);

		// The partition no longer exists in this transaction, so there is nothing to drop.
		if (partition == null) {
			return;
		}

		IStorePartitionTransaction transaction = partition.getTransaction();
		// A partition with no transaction is treated as empty and is dropped as well.
		if (transaction == null || transaction.isPartitionEmpty()) {
			storeStransaction.dropPartition(partition);
		}
	}
}
