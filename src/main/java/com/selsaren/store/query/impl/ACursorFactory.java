package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorFactory;
import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;

/**
 * Base implementation of {@link ICursorFactory}.
 */
public abstract class ACursorFactory implements ICursorFactory {

	/** The instructions to apply in order to find the leaf fields in the datastore nodes. */
	protected final int[] flatteningInstructions;

	/** The record format of the data involved in the query. */
	protected final IRecordFormat format;

	/**
	 * Constructor.
	 *
	 * @param flatteningInstructions The instructions to apply in order to find the leaf fields in the datastore nodes.
	 * @param format                 The record format of the data involved in the query.
	 */
	protected ACursorFactory(int[] flatteningInstructions, IRecordFormat format) {
		this.flatteningInstructions = flatteningInstructions;
		this.format = format;
	}

	/**
	 * The matching rows are wrapped in a row iterator; rows must not be null.
	 */
	@Override
	public ICursor createCursor(IDatastoreView datastoreView,
			String storeName,
			int partitionId,
			IBitmap rows) {
		assert rows != null;
		final IRowsIterator iterator = new RowListIterator(rows);
		// All public entry points end in the subclass factory method, so the subclass sees only a
		// row iterator.
		return createCursor(datastoreView, storeName, partitionId, iterator);
	}

	/**
	 * @param datastoreView the view of the datastore for the query
	 * @param storeName     the name of the store
	 * @param partitionId   the id of the partition
	 * @param iterator      the record iterator
	 *
	 * @return a new cursor for the given partition and the given rows iterator
	 *
	 * @see #createCursor(IDatastoreView, String, int, IBitmap)
	 * @see #createAllRowsCursor(IDatastoreView, String, int)
	 */
	protected abstract ICursor createCursor(IDatastoreView datastoreView,
			String storeName,
			int partitionId,
			IRowsIterator iterator);

	/**
	 * Goes over every record of the partition, with no row filter, after resolving the partition
	 * by store name and id.
	 */
	@Override
	public ICursor createAllRowsCursor(IDatastoreView datastoreView, String storeName, int partitionId) {
		final IStorePartitionView partition = datastoreView.getPartition(storeName, partitionId);
		final IRowsIterator iterator = new RecordSetRowsIterator(partition.getRecords());
		return createCursor(datastoreView, storeName, partitionId, iterator);
	}

	/**
	 * The empty cursor keeps this factory's format, so callers see the same result format either
	 * way.
	 */
	@Override
	public ICursor createEmptyCursor() {
		return new EmptyResultCursor(this.format);
	}

	@Override
	public IRecordFormat getResultFormat() {
		return this.format;
	}

}
