package com.selsaren.index.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

import gnu.trove.map.TIntIntMap;

/**
 * A long value array is a mutable structure used to map an integer key space of arbitrary size to longs.
 * Negative integers are not supported as keys.
 */
public class LongArray extends ALongArray {

    /** The default initial capacity, if unspecified at creation time. */
    protected static final int DEFAULT_INITIAL_CAPACITY = 16;

    /** Maps a key to a long value. */
    protected IChunkLong values;
    /** Whether the array is in heap memory or managed. */
    protected final boolean isTransient;

    /**
     * Constructor.
     *
     * @param isTransient
     *            If true, heap allocation will be used for backing arrays.
     */
    public LongArray(boolean isTransient) {
        this(DEFAULT_INITIAL_CAPACITY, isTransient);
    }

    /**
     * @param initialCapacity
     *            The initial capacity for the array.
     * @param isTransient
     *            If true, heap allocation will be used for backing arrays.
     */
    public LongArray(int initialCapacity, boolean isTransient) {
        this(initialCapacity, Long.MAX_VALUE, isTransient);
    }

    /**
     * @param capacity
     *            The initial capacity for the array.
     * @param emptyValue
     *            The default value for empty keys in the array.
     * @param isTransient
     *            If true, heap allocation will be used for backing arrays.
     */
    public LongArray(int capacity, long emptyValue, boolean isTransient) {
        super(emptyValue);

        this.isTransient = isTransient;

        // Clamped to at least 1 because ensureCapacity grows by doubling. A capacity of 0 would
        // stay 0 and never reach the requested size.
        capacity = Math.max(capacity, 1);
        this.values = Chunks.allocator(this.isTransient).allocateChunkLong(capacity, -1L);
        this.fill(0, capacity, emptyValue);
    }

    /**
     * Constructor. Creates a long values array sized to the new size and fills it from an older array.
     *
     * @param oldArray
     *            The array whose values are transferred
     * @param selectedRows
     *            The rows of the old array to transfer
     * @param oldSize
     *            The old size (max index + 1) of the old array
     * @param newSize
     *            The new size (max new index + 1) of the transferred array.
     * @param mapping
     *            The mapping applied to the transferred rows
     */
    public LongArray(final ALongArray oldArray, final ChunkedBitmap selectedRows, final int oldSize, final int newSize, final TIntIntMap mapping) {
        this(newSize, oldArray.emptyValue, oldArray.isTransient());
        // The new array is sized to newSize before transferTo writes the selected rows through the
        // mapping.
        oldArray.transferTo(this, selectedRows, oldSize, mapping);
    }

    @Override
    protected void quickSet(int index, long value) {
        if (index < 0) {
            throw new IllegalArgumentException("Index cannot be negative: " + index);
        }

        this.ensureCapacity(index + 1);
        this.values.writeLong(index, value);
    }

    @Override
    protected void fill(int from, int to, long value) {
        assert to <= this.getCapacity() : to;

        final IChunkLong values = this.values;
        for (int i = from; i < to; ++i) {
            values.writeLong(i, value);
        }
    }

    @Override
    public void transferValuesInLimits(final int[] keys, final long[] valuesBuffer, final int numKeys, final int limit) {
        ActiveCollector.needsFencing(!this.isTransient);

        // A local copy keeps the whole loop on one chunk, even if ensureCapacity swaps this.values
        // meanwhile.
        final IChunkLong values = this.values;
        for (int i = 0; i < numKeys; i++) {
            final int key = keys[i];
            if ((key >= 0) && (key < limit)) {
                valuesBuffer[i] = values.readLong(key);
            } else {
                valuesBuffer[i] = this.emptyValue;
            }
        }
    }

    @Override
    public long readInLimits(int key, final int limit) {
        ActiveCollector.needsFencing(!this.isTransient);

        final IChunkLong values = this.values;
        if ((key >= 0) && (key < limit)) {
            return values.readLong(key);
        } else {
            return this.emptyValue;
        }
    }

    @Override
    protected int getCapacity() {
        return this.values.capacity();
    }

    @Override
    protected int ensureCapacity(int capacity) {
        final IChunkLong previousValues = this.values;
        int length = previousValues.capacity();

        // For example, a capacity of 16 with a request of 40 grows to 32, then 64. When doubling
        // wraps negative (2^30 becomes 2^31), the message reports the last valid length.
        if (capacity > length) {
            while (capacity > length) {
                // Double the length until it reaches the requested capacity
                length <<= 1;
                if (length < 0) {
                    throw new IxdaRoRuntimeException("Cannot ensure the capacity of " + this + ". "
                            + "The maximum size allowed is " + (length >>> 1));
                }
            }

            // Old values are copied, then the tail is filled with emptyValue, so the new chunk is
            // complete before it is published.
            final IChunkLong newValues = Chunks.allocator(this.isTransient).allocateChunkLong(length, -1L);
            final int prevCapacity = previousValues.capacity();
            for (int i = 0; i < prevCapacity; ++i) {
                newValues.writeLong(i, previousValues.readLong(i));
            }
            for (int i = previousValues.capacity(); i < length; ++i) {
                newValues.writeLong(i, this.emptyValue);
            }

            // The new chunk is installed before the old one's destroyer is registered, so later
            // reads go to the new chunk.
            this.values = newValues;

            ActiveCollector.INSTANCE.register(previousValues.destroy());
        }
        // When no growth is needed, the current capacity is returned.
        return length;
    }

    @Override
    public boolean isEmptyValue(final int key) {
        ActiveCollector.needsFencing(!this.isTransient);
        // There is no bounds check: the key must be below the capacity.
        return this.values.readLong(key) == this.emptyValue;
    }

    @Override
    public Runnable destroy() {
        return this.values.destroy();
    }

    @Override
    public boolean isTransient() {
        return this.isTransient;
    }

    @Override
    public ALongArray spawnEmpty() {
        // The copy starts at the default capacity, with the same empty value and allocation mode.
        return new LongArray(DEFAULT_INITIAL_CAPACITY, this.emptyValue, this.isTransient);
    }

    @Override
    protected IMemoryStatistic getBaseMemoryStatistic(LongArrayVersion version) {
        return new DefaultMemoryStatistic.Builder()
                .withChild(this.values.getMemoryStatistic())
                .withAttribute("fields", new int[] { this.size, this.largestSize })
                .withAttribute("emptyValue", this.emptyValue)
                .withAttribute("transient", this.isTransient)
                .withCreatorClasses(this.getClass())
                .build();
    }

}
