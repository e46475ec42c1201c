/*
 * Synchronous counterpart of the async list listener: receives record additions, deletions,
 * updates and partition drops for a list view, along with transaction events. Each callback is an
 * empty default, so implementors override only what they react to.
 */
package com.ixdaro.database.internal.view;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.List;

/**
 * Interface defining listener methods for a list view.
 *
 */
public interface IListViewListener extends ITransactionalViewListener {

	@Override
	default void transactionStarted(IEpoch epochId, ITransactionInformation transactionInformation) {
	}

	@Override
	default void transactionCommitted(IEpoch epochId) {
	}

	@Override
	default void transactionRolledBack() {
	}

	default void recordsAdded(int plugIndex, IRecordBlock<? extends IRecordReader> records) {
	}

	default void recordsDeleted(int plugIndex, IRecordBlock<? extends IRecordReader> records) {
	}

	default void recordsUpdated(
			int plugIndex,
			IRecordBlock<? extends IRecordReader> oldValues,
			IRecordBlock<? extends IRecordReader> newValues) {
	}

	/**
	 * Unlike the other callbacks, this one also receives the drop conditions, as a list of int
	 * arrays, next to the dropped records.
	 */
	default void partitionDropped(
			int plugIndex,
			List<int[]> dropConditionsFields,
			IRecordBlock<? extends IRecordReader> records) {
	}

	@Override
	default Exception onSelfFailure(Throwable t) {
		return null;
	}
}
