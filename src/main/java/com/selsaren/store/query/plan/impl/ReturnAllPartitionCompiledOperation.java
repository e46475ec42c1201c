package com.selsaren.store.query.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PositionMultiplePartitionSelector;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.condition.IDictionaryOperand;
import com.selsaren.store.record.IRecordFormat;

/**
 * Default compiled operation that match all rows of the partition
 */
public class ReturnAllPartitionCompiledOperation implements ICompiledPartitionContentOperation {

    /** The number of rows to return, 0 means all rows */
    protected final int limit;
    /** The operand used to lookup the matching partitions */
    protected final IDictionaryOperand operand;
    /** The field index of the operand */
    protected final int fieldIndex;

    /**
     * Creates a new instance
     *
     * @param operand
     *            The operand used to lookup the matching partitions
     * @param fieldIndex
     *            The position of the field of the operand operand
     * @param limit
     *            The number of rows to return, 0 means all rows
     */
    public ReturnAllPartitionCompiledOperation(IDictionaryOperand operand, int fieldIndex, int limit) {
        this.operand = operand;
        this.fieldIndex = fieldIndex;
        this.limit = limit;
    }

    @Override
    public IBitmap search(IStorePartitionView target, IBitmap filter, Object[] parameters) {
        // When a filter is given every row matches, so the filter itself is the result, only cut
        // to the limit.
        if (filter != null) {
            return ResultMerger.limitRows(filter, this.limit);
        }

        int size = 0;
        IRecordSetView records = target.getRecords();
        // Sized to the record count so any valid row fits.
        IBitmap result = ResultMerger.createEmptyBitmap(records.size());
        // getNextValidRow returns -1 once no valid row remains; starting at 0 includes row 0 when
        // it is valid.
        int row = records.getNextValidRow(0);
        if (this.limit == 0) {
            while (row != -1) {
                result.set(row);
                // Moving past the current row is required, as the lookup starts at the given row
                // and would return it again.
                row++;
                row = records.getNextValidRow(row);
            }

        } else {
            // With limit 5 the loop stops after setting the fifth valid row.
            while (row != -1 && size < this.limit) {
                result.set(row);
                size++; // track the number of rows already selected
                row++;
                row = records.getNextValidRow(row);
            }
        }
        return result;
    }

    @Override
    public boolean isContentOperation() {
        return true;
    }

    @Override
    public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat format) {
        // The selector needs the operand field to be a value partitioning field of the base store.
        assert baseStorePartitioning.isPartitionedByValue(this.fieldIndex);
        return new PositionMultiplePartitionSelector(this.operand, baseStorePartitioning, this.fieldIndex);
    }
}
