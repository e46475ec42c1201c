package com.selsaren.plan.impl.operations;

import com.selsaren.store.IDatastoreSchemaVersion;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.StorePartitionUpdateWhereUnit;
import com.selsaren.util.timing.impl.StopWatch;

import java.util.concurrent.CountedCompleter;

/**
 * 
 * Initial operation submitting the update where triggers on every non-empty partition.
 * 
 */
public class InitialSubmitUpdateWhereTriggersOperation extends ATransactionOperation{

	protected final IUpdateWhereInfo updateWhereTriggerInfo;
	
	/**
	 * Name of the operation submitting the update where triggers initially, for timing.
	 *
	 * @see StopWatch
	 */
	public static final String TIMER_PUBLISH = "init-submitupdatewheretriggers";
	
	static {
		StopWatch.get().setChild(TIMER_PUBLISH, "schema-commit");
	}
	
	public InitialSubmitUpdateWhereTriggersOperation(IMultiVersionStore baseStore, IUpdateWhereInfo updateWhereTriggerInfo){
		super(TIMER_PUBLISH, baseStore);
		this.updateWhereTriggerInfo = updateWhereTriggerInfo;
	}

	@Override
	public void doPerformAsync(CountedCompleter<?> sync, IDatastoreSchemaVersion previousVersion) {
		// Get current transaction
		final IStoreTransaction storeTransaction = store.getTransaction();
		// Returning here leaves sync untouched, since nothing was added to its pending count.
		if(null == storeTransaction) {
			//No modification performed so no update where to run.
			return;
		}
		
		// Submit the update where on every non-empty partition
		for (int p = 0; p <= storeTransaction.getMaxPartitionId(); ++p) {
			final IStorePartitionTransaction partitionTransaction = storeTransaction.getPartition(p);
			if(partitionTransaction != null) {
				IRecordSetTransaction records = partitionTransaction.getRecords();
				// Empty partitions are skipped. The update where covers rows 0 to records.size()
				// with no row bitmap.
				if(records != null && !records.isEmpty()) {
					partitionTransaction.submitUpdateWhere(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(updateWhereTriggerInfo, 0, records.size(), null));
				}
			}
		}
	}

}
