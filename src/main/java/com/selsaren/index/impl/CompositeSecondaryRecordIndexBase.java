/*
 * Implements a secondary (many rows per key) record index over composite keys. A record's fields
 * at the configured positions are packed into an int[] point, the dictionary turns the point into
 * an int key, and the mapping index turns that key into a bitmap of rows. Position -1 from the
 * dictionary marks a point that has no key; single-point lookups then return null or add nothing.
 * spawnMultiVersionTree swaps in a new mapping, and spawnWithNewDictionary swaps in a new
 * dictionary, each leaving the other part shared.
 */
package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIndex;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Implementation of a SecondaryRecordIndexBase for composite fields, based on a {@link IWritableDictionary
 * IWritableDictionary<int[]>}
 */
public class CompositeSecondaryRecordIndexBase extends ASecondaryRecordIndexBase<int[]> implements
        IMultiVersionTreeRewriting<CompositeSecondaryRecordIndexBase> {

    /**
     * Constructor.
     */
    public CompositeSecondaryRecordIndexBase(
            long indexId,
            final int[] fieldPositions,
            List<String> fieldNames,
            IWritableDictionary<int[]> dictionary,
            MultiVersionLazyDeleteLinkedIndex mapping) {
        super(indexId, fieldPositions, fieldNames, dictionary, mapping);
    }

    @Override
    protected IBitmap getRows(IIndex index, int[] point) {
        final int key = this.dictionary.getPosition(point);
        // An unknown point returns null rather than an empty bitmap, so callers must handle null.
        if (key == -1) {
            return null;
        }
        return index.getValues(key);
    }

    @Override
    protected void fetchRows(IIndex index, int[] point, Supplier<IClearableBitmap> result) {
        final int key = this.dictionary.getPosition(point);
        // For an unknown point the result supplier is never called.
        if (key != -1) {
            index.fetchValues(key, result);
        }
    }

    @Override
    protected void fetchRows(IIndex index, List<int[]> points, Supplier<IClearableBitmap> result) {
        final int pointsSize = points.size();

        // Points are looked up in batches of 65536
        for (int i = 0; i < pointsSize; i += MAXIMAL_BATCH_SIZE) {
            final int batchSize = Math.min(MAXIMAL_BATCH_SIZE, pointsSize - i);
            final int[] keys = new int[batchSize];

            for (int j = 0; j < batchSize; ++j) {
                final int[] point = points.get(i + j);
                // Unknown points leave -1 in keys, which goes to fetchValues as it is.
                keys[j] = this.dictionary.getPosition(point);
            }

            index.fetchValues(keys, result);
        }
    }

    @Override
    protected int mapValue(IRecordReader record) {
        // Unlike getKey, which only reads a position, this uses the dictionary's map call on the
        // packed point.
        return this.dictionary.map(RecordIndexUtil.createBuffer(record, getFieldPositions()));
    }

    @Override
    protected int getKey(IRecordReader record) {
        return this.dictionary.getPosition(RecordIndexUtil.createBuffer(record, getFieldPositions()));
    }

    @Override
    public CompositeSecondaryRecordIndexBase spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
        // Only the mapping is spawned; the index id, field positions, names and dictionary are
        // shared with this base.
        final CompositeSecondaryRecordIndexBase newBase = new CompositeSecondaryRecordIndexBase(
                this.indexId,
                this.fieldPositions,
                this.fieldNames,
                this.dictionary,
                this.mapping.spawnMultiVersionTree(baseConsumer));
        // The mapping's spawn reports its own old/new pairs first, so this base pair is reported
        // after them.
        baseConsumer.accept(this, newBase);
        return newBase;
    }

    @Override
    public CompositeSecondaryRecordIndexBase spawnWithNewDictionary(
            IWritableDictionary<?> newDictionary,
            BiConsumer<int[], int[]> transformer) {
        // Unchecked cast: callers must pass a dictionary of int[] points.
        final IWritableDictionary<int[]> typedNewDic = (IWritableDictionary<int[]>) newDictionary;

        // With a null transformer, nothing is copied, so keys already stored in the shared mapping
        // must still be valid in the new dictionary.
        if (null != transformer) {
            // Transfer and reindex items of the old dictionary inside the new one
            RecordIndexUtil.rebuildDictionary(this.dictionary, typedNewDic, this.fieldPositions.length, transformer);
        }

        return new CompositeSecondaryRecordIndexBase(
                this.indexId,
                this.fieldPositions,
                this.fieldNames,
                typedNewDic,
                this.mapping);
    }

}
