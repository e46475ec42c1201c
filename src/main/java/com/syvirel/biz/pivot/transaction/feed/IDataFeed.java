package com.syvirel.biz.pivot.transaction.feed;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.biz.pivot.transaction.ActivePivotTransactionException;

import java.util.List;

/**
 * Java interface for objects responsible for feeding data into an {@link IActivePivot}.
 * An example of implementation would be an object responsible for reading data from a file,
 * and sending batch of data every X minutes.
 * 
 */
public interface IDataFeed {

	/**
	 * Main method of the interface, responsible for feeding data to the underlying {@link IActivePivot}.
	 * The default implementation is unsupported.
	 *
	 * @param databasePartitionId Database partition ID, if applicable
	 *
	 * @param contributions the records to contribute.
	 *
	 * @param removals the records to remove.
	 *
	 * @param dropConditionsFields the fields of the drop conditions.
	 *
	 * @throws ActivePivotTransactionException if any error occurs during execution of the method.
	 */
	default void updateAll(int databasePartitionId,
	                       IRecordBlock<? extends IRecordReader> contributions,
	                       IRecordBlock<? extends IRecordReader> removals,
	                       final List<int[]> dropConditionsFields) throws ActivePivotTransactionException {
		// TODO: remove this method.
		throw new UnsupportedOperationException("TODO: remove");
	}
}
