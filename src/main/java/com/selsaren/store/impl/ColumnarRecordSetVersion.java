package com.selsaren.store.impl;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;

import java.util.Set;
import java.util.function.Consumer;

/**
 * Read-only view of a ColumnarRecordSet at one epoch, limited to the first size rows. Every query
 * passes this version's epoch id and size down to the shared base.
 */
public class ColumnarRecordSetVersion
        extends ARecordSetVersion<ColumnarRecordSetVersion, ColumnarRecordSet, ColumnarRecordSetTransaction> {

    public ColumnarRecordSetVersion(
            ColumnarRecordSet base,
            int size,
            IEpoch epoch) {
        super(base, size, epoch);
    }

    @Override
    public boolean exists(int row) {
        // Rows at index size or above are outside this version, even if the base already holds
        // them.
        return this.base.exists(row, this.getEpochId(), this.size);
    }

    @Override
    public int getNextValidRow(int row) {
        return this.base.getNextValidRow(row, this.getEpochId(), this.size);
    }

    @Override
    public int getPreviousValidRow(int row) {
        return this.base.getPreviousValidRow(row, this.getEpochId(), this.size);
    }

    @Override
    public void scan(IRecordProcedure procedure) {
        // The trailing -1 fills the slot where scanNonNull passes its selected field.
        this.base.scan(this.getEpochId(), this.size, procedure, -1);
    }

    @Override
    public void scan(IRecordProcedure procedure, IBitmap filteredRows) {
        this.base.scan(this.getEpochId(), this.size, procedure, filteredRows, -1);
    }

    @Override
    public void scanNonNull(
            IRecordProcedure procedure,
            int selectedField,
            IBitmap filteredRows) {
        this.base.scan(this.getEpochId(), this.size, procedure, filteredRows, selectedField);
    }

    @Override
    public void findRowsFromVersion(
            long previousEpoch,
            IStorePartitionVersion previousVersion,
            IStorePartitionUpdate partitionUpdate) {
        // A null previous version takes the no-drop path with a previous size of 0, so every row
        // valid at the target is reported as added.
        if (previousVersion != null && previousVersion.getRecords().getBase() != this.getBase()) {
            // If the previous version is not the same base, then there are possible drops
            findRowsFromVersionWithDrops(partitionUpdate);
        } else {
            findRowsFromVersionNoDrops(previousEpoch, previousVersion, partitionUpdate);
        }
    }

    public void findRowsFromVersionNoDrops(
            long previousEpoch,
            IStorePartitionVersion previousVersion,
            IStorePartitionUpdate partitionUpdate) {
        final ColumnarRecordSet base = this.getBase();
        final IChunkLong[] rowVersions = base.version;
        final long targetVersion = this.getEpochId();
        // The ~ operator reverses order. For example, target 10 gives -11 and previous 7 gives -8,
        // and only stored values in [-11, -8) count as deleted between the two epochs.
        final long deletedBeforeTarget = ~targetVersion;
        final long deletedBeforePrevious = ~previousEpoch;
        final int nbChunks = base.chunks.length;

        final int previousSize = previousVersion != null ? previousVersion.getRecords().size() : 0;
        // Deletions are only looked for below previousSize, and additions only from previousSize
        // up to size.
        assert previousSize <= this.size;

        int row = 0;
        int chunkNum = 0;
        int rowInChunk = 0;

        // Browse only the rows of previous version, to see if any row have been deleted.
        for (; chunkNum < nbChunks; chunkNum++) {
            final int nbRowsInChunk = rowVersions[chunkNum].capacity();
            // The row counter advances across chunks, so chunk capacities map each chunk to a
            // contiguous range of global rows.
            for (rowInChunk = 0; rowInChunk < nbRowsInChunk && row < previousSize; rowInChunk++, row++) {
                final long rowVersion = rowVersions[chunkNum].readLong(rowInChunk);
                if (deletedBeforeTarget <= rowVersion && rowVersion < deletedBeforePrevious) {
                    // This row has not been added in the target version and
                    // has been deleted in the previous one. Register a record deletion.
                    partitionUpdate.recordDeleted(row);
                }
            }

            // The break skips the chunkNum increment, so the second loop resumes in this same
            // chunk at the current rowInChunk.
            if (row == previousSize) {
                // We have browsed all rows added in the previous version, and we have detected deletions if any.
                break;
            }
        }

        // Here row == previousSize, i.e. we are on a row that has been added between the from and to version :
        // We need to loop on the remaining rows in the columnar record set and see those which exist. (from a
        // chunk and row in chunk perspective, none of the remaining loop will overlap with what's been read
        // up to this point).
        for (; row < this.size && chunkNum < nbChunks; chunkNum++) {
            final int nbRowsInChunk = rowVersions[chunkNum].capacity();

            // rowInChunk is not reset here, because the first chunk continues where the deletion
            // scan stopped.
            for (; rowInChunk < nbRowsInChunk && row < this.size; rowInChunk++, row++) {
                final long rowVersion = rowVersions[chunkNum].readLong(rowInChunk);

                // NB: The rowVersion <= 0 shortcut is equivalent to calling the exists(row) function of the
                // ColumnarRecordSet, without the overhead of the transaction validation that we don't need here, and of
                // the redirection from one chunk to another (as we walk sequentially through the data).
                if (rowVersion > 0 || rowVersion < deletedBeforeTarget) {
                    partitionUpdate.recordAdded(row);
                }
            }
            // Every later chunk is read from its first row.
            rowInChunk = 0;
        }
    }

    /**
     * Reports only additions, never deletions, since the previous rows lived in another base.
     */
    protected void findRowsFromVersionWithDrops(IStorePartitionUpdate partitionUpdate) {
        final ColumnarRecordSet base = this.getBase();
        final IChunkLong[] rowVersions = base.version;
        final long targetVersion = this.getEpochId();
        final long targetVersionDeleted = ~targetVersion;

        final int nbChunks = this.base.chunks.length;

        int row = 0;

        // We cannot use the previous version as a starting point, as there has been a squash and it is not the same base
        // Therefore, browse and add all the rows valid at target version
        for (int chunkNum = 0; chunkNum < nbChunks; chunkNum++) {
            final int nbRowsInChunk = rowVersions[chunkNum].capacity();
            for (int rowInChunk = 0; rowInChunk < nbRowsInChunk && row < this.size; rowInChunk++, row++) {
                final long rowVersion = rowVersions[chunkNum].readLong(rowInChunk);

                // NB: The rowVersion <= 0 shortcut is equivalent to calling the exists(row) function of the
                // ColumnarRecordSet, without the overhead of the transaction validation that we don't need here.
                if (rowVersion > 0 || rowVersion < targetVersionDeleted) {
                    partitionUpdate.recordAdded(row);
                }
            }
        }
    }

    @Override
    public IBitmap findRowsEqualTo(
            int fieldIndex,
            Object value,
            IBitmap filter,
            int limit) {
        return this.base.findRowsEqualTo(fieldIndex, value, limit, this.size, filter, this.getEpochId());
    }

    @Override
    public void findRowsEqualTo(
            int fieldIndex,
            Object value,
            IBitmap filter,
            IBitmap result) {
        this.base.findRowsEqualTo(fieldIndex, value, filter, result);
    }

    @Override
    public IBitmap findRowsInSet(
            int fieldIndex,
            Set<Object> values,
            IBitmap filter,
            int limit) {
        return this.base.findRowsInSet(fieldIndex, values, limit, this.size, filter, this.getEpochId());
    }

    @Override
    public IRecordFormat getRecordFormat() {
        return this.base.getRecordFormat();
    }

    @Override
    public void squash(
            IInternalRecordSetVersion versionBefore,
            Set<IInternalRecordSetVersion> forcefullyDiscardedVersions) {
        // Comparing bases by reference is how a drop is detected, the same test used in
        // findRowsFromVersion.
        if (null != versionBefore && versionBefore.getBase() != this.base) {
            // The partition has been dropped at some point between versionBefore and this version. Therefore, we have
            // to free the rows on both sides of the drop
            versionBefore.squashAllAfter();
            this.base.freeUnreachableRows(null, this);
        } else {
            this.base.freeUnreachableRows(versionBefore, this);
        }
    }

    @Override
    public void squashAllAfter() {
        this.base.freeAllRowsCreatedAfter(this);
    }

    @Override
    public void markAsDiscarded() {
        // No impact
    }

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        return this.base.getMemoryStatistic(this);
    }

    @Override
    public IInternalRecordSetVersion rewrite(
            IEpoch newEpoch,
            IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
        final ColumnarRecordSet newBase = rewriteContext.getRewrittenBase(this.base);
        // The size is kept, so the rewritten version exposes the same row range over the rewritten
        // base.
        return new ColumnarRecordSetVersion(newBase, this.size, newEpoch);
    }

    @Override
    public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
        baseConsumer.accept(this.base);
    }

}
