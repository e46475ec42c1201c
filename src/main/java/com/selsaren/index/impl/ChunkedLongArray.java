/*
 * Stores one long value per non-negative int key in a chunked ColumnLong, with an empty value that
 * stands for "no value". Every slot inside the column's capacity holds either a written value or
 * the empty value, because both the constructor and ensureCapacity fill newly available slots with
 * it. Reads go through readInLimits or transferValuesInLimits, which treat keys outside [0, limit)
 * as empty. Chunks can be discarded one at a time; isEmptyValue reports every key of a discarded
 * chunk as empty, and destroy discards every chunk and merges the resulting cleanups into one
 * Runnable.
 */
package com.selsaren.index.impl;

import com.selsaren.column.impl.ColumnLong;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IDiscardableChunkComponent;

import java.util.ArrayList;
import java.util.List;

public class ChunkedLongArray extends ALongArray implements IDiscardableChunkComponent {

    protected final ColumnLong values;

    /**
     * @param chunkSize
     *            Size of every chunk (in elements)
     * @param isTransient
     *            Whether the chunks are heap allocated (false for off heap allocation)
     */
    public ChunkedLongArray(int chunkSize, boolean isTransient) {
        // Long.MAX_VALUE serves as the empty value when none is given.
        this(chunkSize, Long.MAX_VALUE, isTransient);
    }

    /**
     * @param chunkSize
     *            Size of every chunk (in elements)
     * @param emptyValue
     *            Default value of an empty key
     * @param isTransient
     *            Whether the chunks are heap allocated (false for off heap allocation)
     */
    public ChunkedLongArray(int chunkSize, long emptyValue, boolean isTransient) {
        super(emptyValue);

        // A chunk size of 0 or less is raised to 1, and the whole initial capacity is then filled
        // so unwritten keys read as the empty value.
        this.values = new ColumnLong(Math.max(chunkSize, 1), -1L, isTransient);
        this.fill(0, this.values.getCapacity(), emptyValue);
    }

    @Override
    protected void quickSet(int index, long value) {
        // Rejected before growth, because index + 1 would otherwise be zero or negative and
        // ensureCapacity would not grow.
        if (index < 0) {
            throw new IllegalArgumentException("Index cannot be negative: " + index);
        }
        // Growth pre-fills new slots with the empty value, so only this one slot gets the caller's
        // value.
        ensureCapacity(index + 1);
        this.values.writeLong(index, value);
    }

    @Override
    protected void fill(int from, int to, long value) {
        // Only the upper bound is checked; callers must keep from at or above zero.
        assert to <= this.getCapacity() : to;

        for (int i = from; i < to; ++i) {
            this.values.writeLong(i, value);
        }
    }

    @Override
    public void transferValuesInLimits(int[] keys, long[] valuesBuffer, int numKeys, int limit) {
        // The limit and the empty value are passed to the column, which does the per-key transfer
        // into valuesBuffer.
        this.values.transferValuesInLimits(keys, valuesBuffer, numKeys, limit, this.emptyValue);
    }

    @Override
    public long readInLimits(int key, int limit) {
        // For example, with limit 10, key 10 or key -1 returns the empty value even when the
        // column has a slot for it.
        if ((key >= 0) && (key < limit)) {
            return this.values.readLong(key);
        } else {
            return this.emptyValue;
        }
    }

    @Override
    protected int getCapacity() {
        return this.values.getCapacity();
    }

    @Override
    protected int ensureCapacity(int capacity) {
        final int previousCapacity = getCapacity();
        // The column may round the request up, so the returned capacity can exceed the requested
        // one.
        final int newCapacity = this.values.ensureCapacity(capacity);
        // Only the newly added range is filled; for example, growing from 4 to 8 writes the empty
        // value into slots 4 to 7, and no growth writes nothing.
        if (previousCapacity < newCapacity) {
            this.fill(previousCapacity, newCapacity, this.emptyValue);
        }
        return newCapacity;
    }

    @Override
    public boolean isEmptyValue(int key) {
        // The chunk is checked before the slot is read, because a discarded chunk's memory must
        // not be read.
        final int chunkId = this.values.chunkId(key);
        if (this.isChunkDiscarded(chunkId)) {
            // the chunk has been discarded, hence the value is the default value of the key.
            return true;
        }
        return this.values.readLong(key) == this.emptyValue;
    }

    @Override
    public Runnable destroy() {
        final List<Runnable> destroyers = new ArrayList<>();
        // Each chunk yields its own cleanup Runnable; the merged Runnable is returned for the
        // caller to run or register.
        for (int chunkId = 0; chunkId < this.values.getChunkCount(); ++chunkId) {
            destroyers.add(this.discardChunk(chunkId));
        }
        return ActiveCollector.merge(destroyers);
    }

    @Override
    public boolean isTransient() {
        return this.values.isTransient();
    }

    @Override
    public ALongArray spawnEmpty() {
        // Only the settings are copied (chunk size, empty value, transient flag); no values are
        // carried over.
        return new ChunkedLongArray(this.values.getChunkSize(), this.emptyValue, isTransient());
    }

    @Override
    public Runnable discardChunk(int chunkId) {
        return this.values.discardChunk(chunkId);
    }

    @Override
    public boolean isChunkDiscarded(int chunkId) {
        return this.values.isChunkDiscarded(chunkId);
    }

    @Override
    protected IMemoryStatistic getBaseMemoryStatistic(LongArrayVersion version) {
        // Without a version, -1 is passed as the upper limit of the column statistic.
        final int versionSize = null != version ? version.size : -1;
        return new DefaultMemoryStatistic.Builder()
                .withChild(this.values.getMemoryStatisticWithLimit(0, versionSize))
                .withAttribute("fields", new int[] { this.size, this.largestSize })
                .withAttribute("emptyValue", this.emptyValue)
                .withAttribute("transient", isTransient())
                .withCreatorClasses(this.getClass())
                .build();
    }

}
