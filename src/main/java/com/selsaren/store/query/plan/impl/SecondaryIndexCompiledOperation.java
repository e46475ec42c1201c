package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.util.impl.LazyObject;

/**
 * Compiled version of <code>SecondaryIndex</code>, using IStorePartitionView
 * to retrieve data after translation to partition level data.
 */
public class SecondaryIndexCompiledOperation extends AIndexCompiledOperation {

    /** The number of fetched rows */
    protected final int limit;

    /**
     * Constructor
     *
     * @param indexId
     *            The lookup index
     * @param operands
     *            The operands used to generate the lookup points
     * @param indexedFields
     *            the fields used by index
     * @param limit
     *            The number of fetched rows
     */
    public SecondaryIndexCompiledOperation(int indexId,
            IDictionaryOperand[] operands, int[] indexedFields, int limit) {
        super(indexId, operands, indexedFields);
        this.limit = limit;
    }

    @Override
    public IBitmap search(IStorePartitionView target, IBitmap filter, Object[] parameters) {
        // indexId is a position in the secondary index array of the target partition.
        ISecondaryRecordIndex index = target.getSecondaryIndexes()[this.indexId];
        int[] lookupPoint = this.getLookupPoint(parameters);
        // Sized to the record count of the partition, so any row the index returns fits.
        LazyObject<IClearableBitmap> rows = ResultMerger.createLazyClearableBitmap(target.getRecords().size());
        if (lookupPoint == null) { // the compiled plan has not been able to compute the context
            // Without a lookup point no row can match, so no index lookup is done.
            return rows.getValue(); // Optimistic empty results
        }
        index.fetchRows(lookupPoint, rows);
        // The filter is applied first and the limit after it, with 0 meaning all rows.
        return ResultMerger.mergeWithFilter(rows.getValue(), filter, this.limit);
    }
}
