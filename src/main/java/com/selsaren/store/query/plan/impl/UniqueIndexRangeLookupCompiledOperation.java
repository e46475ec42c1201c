/*
 * Range lookup on a partition's unique index at position indexId. getRows delegates to
 * IndexCompiledOperations.getRowsFrom with the stored operands and the query parameters, and the
 * superclass receives the indexed fields and the limit.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

/**
 * Unique Index Range Lookup implementation.
 *
 */
public class UniqueIndexRangeLookupCompiledOperation extends AIndexRangeLookupCompiledOperation {
	public UniqueIndexRangeLookupCompiledOperation(int indexId, int[] indexFields, IDictionaryOperand[] operands, int limit) {
		super(indexId, indexFields, operands, limit);
	}

	@Override
	protected IBitmap getRows(final IStorePartitionView target, final Object[] parameters) {
		final IUniqueRecordIndex index = target.getUniqueIndexes()[this.indexId];

		return IndexCompiledOperations.getRowsFrom(index, this.operands, parameters);
	}
}
