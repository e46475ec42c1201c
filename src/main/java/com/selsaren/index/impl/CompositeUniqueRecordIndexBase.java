/*
 * Implements a unique record index over composite keys, where each key maps to at most one row. A
 * record's fields are packed into an int[] point, the dictionary turns the point into a key, and a
 * MultiVersionIntegerArray maps the key to its row. Integer.MAX_VALUE is returned when the point
 * has no dictionary position, so fetchRow treats that value as "no row". Spawning shares either
 * the dictionary or the mapping with this base.
 */
package com.selsaren.index.impl;

import com.ixdaro.mvcc.internal.structure.IMultiVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IIntegerArray;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

/**
 * Implementation of an UniqueRecordIndexBase for composite fields, based on a {@link IWritableDictionary
 * IWritableDictionary<int[]>}
 */
public class CompositeUniqueRecordIndexBase extends AUniqueRecordIndexBase<int[]> implements
        IMultiVersionTreeRewriting<CompositeUniqueRecordIndexBase> {

    /**
     * Constructor.
     */
    public CompositeUniqueRecordIndexBase(long indexId,
            final int[] fieldPositions,
            List<String> fieldNames,
            IWritableDictionary<int[]> dictionary,
            MultiVersionIntegerArray mapping) {
        super(indexId, fieldPositions, fieldNames, dictionary, mapping);
    }

    @Override
    protected int getRow(IRecordReader record, IIntegerArray indexData) {
        // Packs the record's fields into a point, then follows the same path as a point lookup.
        return getRow(RecordIndexUtil.createBuffer(record, this.fieldPositions), indexData);
    }

    @Override
    protected int getRow(int[] point, IIntegerArray indexData) {
        final int key = getKey(point);
        // Position -1 returns Integer.MAX_VALUE without reading indexData; otherwise the row comes
        // from indexData.
        return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
    }

    @Override
    protected int getRow(int key, IIntegerArray indexData) {
        return key == -1 ? Integer.MAX_VALUE : indexData.getValue(key);
    }

    @Override
    protected void fetchRow(int[] point, Supplier<IBitmap> result, IIntegerArray indexData) {
        final int row = getRow(point, indexData);
        // The bitmap is fetched from the supplier only when a row is found, so a miss leaves the
        // result untouched.
        if (row != Integer.MAX_VALUE) {
            result.get().set(row);
        }
    }

    @Override
    protected int mapValue(int[] point) {
        // This is the dictionary's map call, while getKey only reads the position with
        // getPosition.
        return this.dictionary.map(point);
    }

    @Override
    protected int getKey(int[] point) {
        return this.dictionary.getPosition(point);
    }

    @Override
    public CompositeUniqueRecordIndexBase spawnMultiVersionTree(BiConsumer<Object, Object> baseConsumer) {
        // The mapping is spawned first with the same consumer, then this base's own pair is
        // reported.
        final MultiVersionIntegerArray newMapping = this.mapping.spawnMultiVersionTree(baseConsumer);
        final CompositeUniqueRecordIndexBase newBase =
                new CompositeUniqueRecordIndexBase(
                        this.indexId,
                        this.fieldPositions,
                        this.fieldNames,
                        this.dictionary,
                        newMapping);
        baseConsumer.accept(this, newBase);
        return newBase;
    }

    @Override
    public CompositeUniqueRecordIndexBase spawnWithNewDictionary(
            IWritableDictionary<?> newDictionary,
            BiConsumer<int[], int[]> transformer) {
        // Unchecked cast: the new dictionary must hold int[] points.
        final IWritableDictionary<int[]> typedNewDic = (IWritableDictionary<int[]>) newDictionary;

        // Without a transformer the new dictionary is used as it is, and the existing mapping keys
        // must still match it.
        if (null != transformer) {
            // Transfer and reindex items of the old dictionary inside the new one
            RecordIndexUtil.rebuildDictionary(this.dictionary, typedNewDic, this.fieldPositions.length, transformer);
        }

        // The mapping is passed on unchanged and shared with this base.
        return new CompositeUniqueRecordIndexBase(
                this.indexId,
                this.fieldPositions,
                this.fieldNames,
                typedNewDic,
                this.mapping);
    }

}
