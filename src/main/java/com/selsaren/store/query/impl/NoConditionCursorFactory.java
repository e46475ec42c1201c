package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.impl.RecordFlattener;

/**
 * {@link ACursorFactory} that does not apply any condition on the base store.
 *
 */
public class NoConditionCursorFactory extends ACursorFactory {

	/**
	 * Constructor.
	 *
	 * @param flatteningInstructions the instructions used to flatten the records
	 * @param format the format of the produced records
	 */
	public NoConditionCursorFactory(int[] flatteningInstructions, IRecordFormat format) {
		super(flatteningInstructions, format);
	}

	@Override
	protected ICursor createCursor(
			final IDatastoreView datastoreView,
			final String storeName,
			final int partitionId,
			final IRowsIterator rows) {
		// Every row given by the iterator is flattened, without any filter. The flattener is bound
		// to this store partition.
		return new RowListFlattenerCursor(
				rows,
				this.format,
				RecordFlattener.forPartition(datastoreView, storeName, partitionId, this.flatteningInstructions, this.format));
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName();
	}
}
