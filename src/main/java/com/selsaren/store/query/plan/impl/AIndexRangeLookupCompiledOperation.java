/*
 * Serves as the base for compiled content operations that answer a query by reading a range of
 * rows from an index. Subclasses supply getRows, which reads the candidate rows of one partition
 * for the given parameters. search then combines those rows with the incoming filter and the row
 * limit through IndexCompiledOperations.createResult. When the base partitioning can skip
 * partitions on the indexed fields, a RangePartitionSelector built from the same operands limits
 * which partitions are selected.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.RangePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.query.plan.condition.IIndexOperation;
import com.selsaren.store.record.IRecordFormat;

/**
 * Abstract implementation for an operation looking up in an index, a range of possible records
 *
 */
public abstract class AIndexRangeLookupCompiledOperation implements ICompiledPartitionContentOperation, IIndexOperation {


	/** The extractors of parameters */
	protected final IndexCompiledOperations.RangeOperands operands;

	protected final int indexId;
	/**
	 * The positions of the fields that are indexed by the index
	 */
	protected final int[] indexFields;
	/** Limit on row (0 if no limit) */
	protected final int limit;

	protected AIndexRangeLookupCompiledOperation(
			int indexId,
			int[] fields,
			IDictionaryOperand[] operands,
			int limit) {
		super();
		this.indexId = indexId;
		this.indexFields = fields;
		// The raw operand array is wrapped once at construction, and the same RangeOperands
		// instance is handed to each partition selector this operation creates.
		this.operands = new IndexCompiledOperations.RangeOperands(operands);
		this.limit = limit;
	}

	@Override
	public boolean isContentOperation() {
		return true;
	}

	@Override
	public int getIndexId() {
		return indexId;
	}

	protected IPartitionSelector createPartitionSelector(IPartitioning baseStorePartitioning) {
		return new RangePartitionSelector(this.operands,
				baseStorePartitioning,
				indexFields);
	}
	
	protected abstract IBitmap getRows(IStorePartitionView target, Object[] parameters);
	
	@Override
	public IPartitionSelector extractPartitionSelector(
			IPartitioning baseStorePartitioning,
			IRecordFormat format) {
		// Returns null when the partitioning cannot skip partitions on the indexed fields, which
		// is also what the condition scan operation always returns.
		if (baseStorePartitioning.canSkipPartitions(indexFields)) {
			return createPartitionSelector(baseStorePartitioning);
		}
		return null;
	}
	
	@Override
	public IBitmap search(IStorePartitionView target, IBitmap filter, Object[] parameters) {
		IBitmap rows = getRows(target, parameters);
		// The limit is applied after the filter is combined, so a limit of 0 passes the whole
		// combined result.
		return IndexCompiledOperations.createResult(rows, filter, limit);
	}
	

}
