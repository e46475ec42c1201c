/*
 * Supplies the candidate rows for a range lookup on a secondary index of one partition. The
 * remaining arguments, including the limit, go to the parent.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;

public class SecondaryIndexRangeLookupCompiledOperation extends AIndexRangeLookupCompiledOperation {

    public SecondaryIndexRangeLookupCompiledOperation(int indexId, int[] indexFields, IDictionaryOperand[] operands, int limit) {
        super(indexId, indexFields, operands, limit);
    }

    @Override
    protected IBitmap getRows(IStorePartitionView target, Object[] parameters) {
        // indexId must be a valid position in this partition's secondary index array.
        ISecondaryRecordIndex index = target.getSecondaryIndexes()[this.indexId];
        // Row selection from the operands and the query parameters is left to the shared helper.
        return IndexCompiledOperations.getRowsFrom(index, this.operands, parameters);
    }

}
