package com.selsaren.store.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IUniqueRecordIndexTransaction;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetTransaction;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IUpdateWhereInfo;
import com.selsaren.store.impl.arrays.DictionaryProxyReadableArray;
import com.selsaren.store.impl.arrays.DictionaryProxyWritableArray;
import com.selsaren.store.impl.arrays.MarkedPositionsProxyWritableArray;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.impl.CopyOnWriteWritableArray;
import com.selsaren.store.ref.IReferenceMetadata;
import com.selsaren.store.transaction.ITransactionManager;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.List;

/**
 * This class executes the UpdateWhere for the provided store partition.
 *
 */
public class StorePartitionUpdateWhereRunner {
    /** View on which the update query is run */
    private IDatastoreView view;

    /** Underlying store transaction */
    protected final StorePartitionTransaction target;

    /** Records from underlying store */
    protected final IRecordSetTransaction records;

    /** Components of store */
    protected final StorePartitionContent content;

    /** Execution info */
    protected final StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo executionInfo;

    /** update procedure */
    protected final ITransactionManager.IUpdateWhereProcedure updateWhereProcedure;

    /** keyIndex of store if any */
    protected final IMultiVersionUniqueRecordIndex keyIndex;

    /** key transaction */
    protected final IUniqueRecordIndexTransaction keyTransaction;

    /** Update to execute on update where */
    protected final IStorePartitionUpdate storePartitionUpdate;

    /** Wrapper for the record to update */
    protected final MarkedPositionsProxyWritableArray positionMarkerProxy;

    /** Wrapper for selecting involved field for dictionarized columns */
    protected final DictionaryProxyReadableArray dictWrapperForSelectedFields;

    /** Wrapper for the record to update */
    protected final DictionaryProxyWritableArray dictWrapperForWriting;

    /** InPlaceWritableRecordSet */
    protected final IInPlaceWritableRecordSet inPlaceWritableRecordSet;

    /** Reused single update, to avoid allocations */
    protected final StorePartitionTransaction.StorePartitionSingleUpdate singleUpdate;

    /** Constructor */
    public StorePartitionUpdateWhereRunner(
            IDatastoreView view,
            StorePartitionTransaction target,
            StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo updateWhereExecutionInfo,
            IStorePartitionUpdate storePartitionUpdate) {
        // Builds the per-partition helpers once so that each matched row reuses them.
        this.view = view;
        this.target = target;
        this.records = target.records;
        this.storePartitionUpdate = storePartitionUpdate;

        this.executionInfo = updateWhereExecutionInfo;

        this.content = target.base.content;

        IUpdateWhereInfo updateWhereInfo = updateWhereExecutionInfo.getUpdateWhereInfo();
        this.updateWhereProcedure = updateWhereInfo.getUpdateWhereProcedure();

        // Initialize unique key fields if any
        this.keyIndex = this.content.getKeyIndex().orElse(null);
        // Stays null when the store has no key index. The key steps on each row check for this.
        this.keyTransaction = (this.keyIndex == null) ? null : this.keyIndex.getOrCreateTransaction();

        // Only writes to these fields are tracked. A change to any of them forces a delete and
        // re-add instead of a plain overwrite.
        this.positionMarkerProxy = new MarkedPositionsProxyWritableArray(records, getFieldsToMarkForUpdateWhere());

        this.dictWrapperForSelectedFields = new DictionaryProxyReadableArray(updateWhereInfo.getReadDictionnaries());
        this.dictWrapperForWriting = new DictionaryProxyWritableArray(
                updateWhereInfo.getWriteDictionnaries(),
                target.base.metadata.getStoreFormat().getRecordFormat());

        // Setup the update mechanism to use
        this.inPlaceWritableRecordSet = records.getInPlaceUpdatableRecordSet();

        // Reused for every row and reset after each use, so no allocation happens per row.
        this.singleUpdate = new StorePartitionTransaction.StorePartitionSingleUpdate(
                target.getStoreMetadata().getName(), target.getPartitionId());
    }

    /**
     * Run the updateWhere query to obtains the rows where the records should be updated
     *
     * @return the cursor on the result.
     */
    protected ICursor runUpdateWhereQuery() {
        ICompiledQuery query = executionInfo.updateWhereInfo.getQuery();
        IMatchingRowsHolder matchingRowsHolder = query.createResultHolder();

        // A precomputed bitmap restricts the root rows the query considers. When it is null, the
        // query finds the matches itself.
        if (executionInfo.rows != null) {
            matchingRowsHolder.setMatchingRowsForRoot(target.getPartitionId(), executionInfo.rows);
        }

        return query.runOnPartition(view, target.getPartitionId(), ICompiledQuery.WITHOUT_PARAMETER, matchingRowsHolder);
    }

    /**
     * Computes the list of fields to mark as "changed" when running the update query.
     * @return the positions of the fields to mark
     */
    protected int[] getFieldsToMarkForUpdateWhere() {
        // The set drops duplicates: a field that is both a partitioning field and an indexed field
        // is marked once. The order of the returned array is not fixed.
        final TIntSet markedIndices = new TIntHashSet();
        IStoreMetadata targetStoreMetadata = target.getBase().getMetadata();
        // Mark fields used for partitioning
        markedIndices.addAll(targetStoreMetadata.getPartitioning().getPartitioningFields());

        // Mark indexed fields
        markedIndices.addAll(targetStoreMetadata.getIndexedFields());

        // Mark fields owning references
        List<IReferenceMetadata> refMetadatas = targetStoreMetadata.getReferencesMetadata();
        // A store without references may return null here.
        if (refMetadatas != null) {
            for (IReferenceMetadata refMetadata : refMetadatas) {
                markedIndices.addAll(refMetadata.getOwnerFieldPositions());
            }
        }

        return markedIndices.toArray(new int[markedIndices.size()]);
    }

    /**
     * Called when the update also modified a marked field.
     * Basically what it does is removing the record and adding back immediately
     * @param row the row
     * @return whether we should stop/suspend the execution
     */
    protected boolean onMarkedFieldChangedWhileInPlaceUpdate(int row) {
        // These are the values from before the in-place write. The indexes still hold them, so
        // they are needed to remove the row.
        IRecordReader previousRecord = positionMarkerProxy.getOldMarkedValuesRecord();
        // Then we delete the previous version

        if (this.keyTransaction != null) {
            // The key, the unique indexes and the secondary indexes are cleared before the row is
            // deleted, while previousRecord is still consistent.
            target.transferKeyInBuffer(previousRecord);
            this.keyTransaction.remove(target.keyBuffer);
        }

        target.deleteRecordUniqueFieldIndexes(previousRecord);
        for (IMultiVersionSecondaryRecordIndex fieldIndex : this.content.getSecondaryIndexes()) {
            fieldIndex.getOrCreateTransaction().remove(previousRecord, row);
        }

        records.delete(row);

        if (storePartitionUpdate != null) {
            storePartitionUpdate.recordDeleted(row);
        }

        // Clone the updated record before resubmitting it
        IRecordReader newRecordDictionarized = this.inPlaceWritableRecordSet.cloneInPlace();
        return resubmitUpdatedRecord(row, newRecordDictionarized);
    }

    /**
     * Called on record update when no marked field was modified.
     * @param row the row of the updated record
     * @param newRecordDictionarized the updated record
     * @param previousRecord the record before the update
     */
    protected void onMarkedFieldUnchangedInDeleteAdd(
            int row,
            IRecordReader newRecordDictionarized,
            IRecordReader previousRecord) {

        // With a key index only addRecord is called. Without one, the old row is deleted first.
        if (this.keyIndex == null) {
            target.deleteRecord(row, previousRecord, singleUpdate);
        }
        target.addRecord(newRecordDictionarized, singleUpdate);

        // The change is reported as an update only when singleUpdate saw both a deleted row and an
        // added row.
        if (storePartitionUpdate != null && singleUpdate.isRecordUpdated()) {
            storePartitionUpdate.recordUpdated(singleUpdate.deletedRow, singleUpdate.addedRow);
        } else {
            assert storePartitionUpdate == null || singleUpdate.isEmpty() : "storePartitionUpdate: " + storePartitionUpdate + ", previousRecord: " + previousRecord;
        }

        // Clears the reused singleUpdate so the next row starts empty.
        singleUpdate.reset();
    }

    /**
     * Update the record in place if possible.
     *
     * @return true if we should stop the execution of the update
     */
    protected boolean updateRecordInPlace(int row) {
        // used as writing target and as value provider
        this.dictWrapperForWriting.setUnderlying(this.inPlaceWritableRecordSet); // InPlace row is already set

        // Update marked positions
        this.positionMarkerProxy.setUnderlyingCopy(this.dictWrapperForWriting, row);

        // Do the in-place update
        this.updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);

        if (this.positionMarkerProxy.hasModifiedMarkedPositions()) {
            return onMarkedFieldChangedWhileInPlaceUpdate(row);
        }
        return false; // no suspension required
    }

    /**
     * Updates the selected row as a delete/add.
     *
     * @param row the row to update
     * @return true if we should stop the execution of the update
     */
    protected boolean updateRecordViaDeleteAdd(int row) {
        // used as writing target and as value provider
        IRecordReader previousRecord = records.read(row);

        // All writes go to a copy, so the stored row stays untouched until the delete/add.
        CopyOnWriteWritableArray writeTarget = new CopyOnWriteWritableArray(previousRecord);
        IRecordReader newRecordDictionarized = writeTarget;

        this.dictWrapperForWriting.setUnderlying(writeTarget);
        // Update marked positions
        this.positionMarkerProxy.setUnderlyingNonCopy(dictWrapperForWriting);

        // Apply the update on the copy
        this.updateWhereProcedure.execute(this.dictWrapperForSelectedFields, this.positionMarkerProxy);

        // Nothing was written, so the row is left as it is.
        if (!writeTarget.hasWrittenSomething()) {
            return false;
        }

        if (!this.positionMarkerProxy.hasModifiedMarkedPositions()) {
            onMarkedFieldUnchangedInDeleteAdd(row, newRecordDictionarized, previousRecord);
            return false;
        } else {
            // The updated fields involves some marked field.
            // We must remove the previous record and resubmit the new one
            target.deleteRecord(row, previousRecord, storePartitionUpdate);

            return resubmitUpdatedRecord(row, newRecordDictionarized);
        }
    }

    /**
     * Submit the newly updated record.
     *
     * @param row the row of the updated record
     * @param newRecordDictionarized the updated record
     * @return true if we should stop the execution of the update
     */
    protected boolean resubmitUpdatedRecord(int row, IRecordReader newRecordDictionarized) {
        // When the submit fails, a new unit resumes at row + 1 with the same end and bitmap. For
        // example, a failure at row 41 in [0, 100) queues [42, 100). Returning true stops this
        // run.
        if (!target.getParentTransaction().submitRecordNonBlocking(newRecordDictionarized)) {
            // Failed to submit the record, restart UpdateWhere at row+1 later.
            target.submitUpdateWhereNonBlocking(new StorePartitionUpdateWhereUnit.UpdateWhereExecutionInfo(
                    executionInfo.updateWhereInfo,
                    row + 1,
                    executionInfo.getEndRowRange(),
                    executionInfo.rows));
            return true;
        }
        return false;
    }

    /**
     * Main method to update all records that should be updated.
     */
    protected void run() {
        // Inside the loop, records is the query cursor, while this.records is the partition's
        // record set.
        try (ICursor records = runUpdateWhereQuery()) {
            while (records.next()) {
                int row = records.getCurrentRow();

                // Rows are limited to [start, end). Returning at the first row at or past the end
                // assumes the cursor yields rows in ascending order.
                if (row < executionInfo.getStartRowRange()) {
                    continue;
                } else if (row >= executionInfo.getEndRowRange()) {
                    return;
                }

                // A matched row may no longer exist, so it is skipped.
                if (!this.records.exists(row)) {
                    continue;
                }

                IRecordReader currentRecordDict = records.getRecord();
                this.dictWrapperForSelectedFields.setUnderlying(currentRecordDict);
                // Must come before the in-place support check and updateRecordInPlace, which both
                // act on the current row.
                this.inPlaceWritableRecordSet.setRow(row);

                boolean shouldStopAtThisRow;

                if (this.inPlaceWritableRecordSet.isInPlaceWriteCurrentRowSupported()) {
                    shouldStopAtThisRow = updateRecordInPlace(row);
                } else {
                    shouldStopAtThisRow = updateRecordViaDeleteAdd(row);
                }

                if (shouldStopAtThisRow) {
                    return;
                }
            }
        }
    }
}
