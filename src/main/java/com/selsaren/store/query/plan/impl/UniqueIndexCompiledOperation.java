/*
 * Finds at most one row of a partition through one of its unique indexes, chosen by indexId. The
 * parameters become a lookup point through getLookupPoint. The index fills a lazily created bitmap
 * sized to the partition's record count, which is then intersected with the filter when one is
 * given.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.util.impl.LazyObject;

/**
 * Compiled operation returning one or zero row by using the unique index.
 *
 * @see com.selsaren.store.query.plan.impl.IndexCompiledOperations
 */
public class UniqueIndexCompiledOperation extends AIndexCompiledOperation {
	public UniqueIndexCompiledOperation(int indexId, IDictionaryOperand[] operands, int[] indexedFields) {
		super(indexId, operands, indexedFields);
	}

	@Override
	public IBitmap search(
			final IStorePartitionView target,
			IBitmap filter,
			final Object[] parameters) {
		final IUniqueRecordIndex index = target.getUniqueIndexes()[this.indexId];

		final int[] lookupPoint = getLookupPoint(parameters);
		// Prepare output
		final LazyObject<IBitmap> rows = ResultMerger.createLazyBitmap(target.getRecords().size());

		// No lookup point can match no row, so an empty bitmap is returned, and the filter is not
		// needed.
		if (lookupPoint == null) {
			return rows.getValue();
		} else {
			index.fetchRow(lookupPoint, rows);

			return filter != null ? rows.getValue().and(filter) : rows.getValue();
		}
	}
}
