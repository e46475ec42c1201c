package com.selsaren.plan.impl.operations;

import com.selsaren.plan.ITransactionOperation;
import com.selsaren.store.IDatastoreSchemaVersion;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Perform a set of operations in parallel
 */
public class ParallelTransactionOperations implements ITransactionOperation {

	/**
	 * Name of the operation for debug purposes.
	 */
	protected final String operationName;

	/** Inner operations */
	protected final Collection<? extends ITransactionOperation> operations;

	/**
	 * Default constructor.
	 * 
	 * @param operationName
	 *            Name of the operation for debug purpose.
	 * @param operations
	 *            Operations to perform in parallel
	 */
	public ParallelTransactionOperations(final String operationName, final Collection<? extends ITransactionOperation> operations) {
		this.operationName = operationName;
		this.operations = operations;
	}

	@Override
	public void performAsync(final CountedCompleter<?> sync, final TIntSet lockedStores, final IDatastoreSchemaVersion previousVersion) {
		// Every operation receives the same sync, locked stores and previous version, in the
		// collection's iteration order.
		for(ITransactionOperation op : operations) {
			op.performAsync(sync, lockedStores, previousVersion);
		}
	}

	@Override
	public String getName() {
		return this.operationName;
	}

}
