/*
 * Keeps a column of non-negative ints by wrapping a replaceable primitive integer chunk held in
 * internal and forwarding nearly every call to it. Writes go through writeInt, which rejects
 * negatives. When a value exceeds the internal chunk's boundary, writeInt asks the subclass's
 * upgrade for a wider chunk and swaps it in before writing. Reads, searches, transfer, fill, reset
 * and destroy act on whichever chunk internal holds at the time of the call, so order and boundary
 * can change after an upgrade. Memory statistics add this wrapper's fixed shallow size to the
 * internal chunk's figures, and serialization stores only the internal chunk.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.chunk.helpers.impl.ChunkCompressionUtil;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkPositiveInteger;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * Implementation of {@link IChunkPositiveInteger}
 * This implementation switches transparently between internal integer chunk
 * representations depending on the values added to the chunk.
 * <p>
 * When a value bigger than the current bound is added, the chunk is upgraded.
 * <br>
 */
public abstract class AChunkPositiveInteger extends AChunk<Integer>
        implements IChunkPositiveInteger, Externalizable {
    /**
     * Volatile, so a thread that reads this field after writeInt swapped in an upgraded chunk sees
     * the new reference rather than a cached old one. It is null after the no-arg constructor
     * until readExternal or a subclass assigns it, and any forwarding method called before that
     * throws NullPointerException.
     */
    protected volatile IChunkPrimitiveInteger internal;

    protected AChunkPositiveInteger() {
        // Nothing to do
    }

    protected AChunkPositiveInteger(final IChunkPrimitiveInteger internal) {
        super();
        this.internal = internal;
    }

    @Override
    public IChunkPrimitiveInteger getInternalChunk() {
        return this.internal;
    }

    @Override
    public boolean isNull(final int position) {
        // Every position is reported non-null, whether or not it was written, since this chunk
        // tracks no null markers.
        return false;
    }

    @Override
    public int capacity() {
        return this.internal.capacity();
    }

    @Override
    public Integer read(final int position) {
        return this.readInt(position);
    }

    @Override
    public int readInt(final int position) {
        return this.internal.readInt(position);
    }

    @Override
    public long readLong(final int position) {
        // Widened from the stored int; long and double can hold every int exactly.
        return this.internal.readInt(position);
    }

    @Override
    public float readFloat(final int position) {
        // The int-to-float conversion rounds above 2^24: a stored 16777217 reads back as
        // 16777216.0f.
        return this.internal.readInt(position);
    }

    @Override
    public double readDouble(final int position) {
        return this.internal.readInt(position);
    }

    @Override
    public void write(final int position, final Object value) {
        // The value is cast to Integer and unboxed, so a null value throws NullPointerException
        // and a non-Integer throws ClassCastException before any range check.
        this.writeInt(position, (Integer) value);
    }

    @Override
    public void writeInt(final int position, final int value) {
        // Negatives are rejected before the internal chunk is touched, so a failed write leaves
        // the chunk unchanged.
        if (value < 0) {
            throw new IllegalArgumentException("This chunk cannot store negative integers: " + value);
        } else if (value > this.internal.getBoundary()) {
            // the internal chunk will not contain this value --> upgrade

            final int bitsUsed = UnsafeUtil.getOrder(value + 1);
            // The new chunk replaces internal before the write below, so the value lands in the
            // upgraded chunk. writeInt copies no existing values itself, so keeping earlier rows
            // is left to upgrade. Example: with a boundary of 255, writing 300 passes the check
            // and upgrade receives UnsafeUtil.getOrder(301).
            this.internal = upgrade(bitsUsed);
        }

        // Reached both when no upgrade was needed and after one, and it always writes through the
        // current internal reference.
        this.internal.writeInt(position, value);
    }

    @Override
    public void addInt(final int position, final int addedValue) {
        // Reading and writing through this wrapper gives the sum writeInt's checks: a negative
        // result throws, and a larger one may upgrade. Int overflow wraps first, so 2000000000 +
        // 500000000 becomes negative and is rejected.
        final int before = this.readInt(position);
        this.writeInt(position, before + addedValue);
    }

    @Override
    public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping, final int numRows) {
        // Copies rows out of the current internal chunk; the wrapper adds nothing to the transfer.
        this.internal.transfer(destination, destinationColumn, rowsMapping, numRows);
    }

    @Override
    public void fill(final int value) {
        // The value reaches the internal chunk directly and does not pass through writeInt.
        this.internal.fill(value);
    }

    @Override
    public boolean equals(final int position, final int value) {
        return this.internal.equals(position, value);
    }

    @Override
    public int getOrder() {
        // Order and boundary describe the current internal chunk, so both can change after a
        // writeInt that upgrades.
        return this.internal.getOrder();
    }

    public int getBoundary() {
        return this.internal.getBoundary();
    }

    @Override
    public void reset() {
        this.internal.reset();
    }

    @Override
    public Runnable destroy() {
        // Returns the internal chunk's cleanup task; this wrapper holds nothing else to release.
        return this.internal.destroy();
    }

    /**
     * Called by writeInt with a bit count derived from the value being written. writeInt then
     * writes that value into the returned chunk at once, so the returned chunk has to be able to
     * hold it.
     */
    public abstract IChunkPrimitiveInteger upgrade(final int bitsUsed);

    @Override
    public IMemoryStatistic getMemoryStatistic() {
        // The footprint values passed are 0 and the shallow on-heap size. The internal chunk's
        // statistic is attached as a child, so its memory is reported beneath this entry rather
        // than summed into it.
        return new ChunkStatistic.Builder().withName("Chunk")
                .withCreatorClasses(this.getClass())
                .withMemoryFootPrint(0L, getShallowOnHeap())
                .withAttribute("chunkId", getChunkId())
                .withAttribute("length", capacity())
                .withChild(internal.getMemoryStatistic())
                .build();
    }

	protected long getShallowOnHeap() {
        // A fixed 24: 16 plus the 8 counted for the internal reference. It does not include the
        // internal chunk itself.
        long footprint = 16L;
		footprint += 8; // this.internal
        return footprint;
    }

    @Override
    protected long getOffHeapMemoryUsed() {
        // All off-heap memory is attributed to the internal chunk's retained figure.
        return this.internal.getMemoryStatistic().getRetainedOffHeap();
    }

    @Override
    protected long getOnHeapMemoryUsed() {
        // The wrapper's 24 bytes plus the internal chunk's retained on-heap size.
        long footprint = getShallowOnHeap();
        footprint += this.internal.getMemoryStatistic().getRetainedOnHeap();
        return footprint;
    }

    @Override
    public boolean isDead() {
        return false;
    }

    @Override
    public void findRowsEqualTo(
        final Object value,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        // Every search variant in this class forwards its arguments unchanged to the internal
        // chunk, which fills result; the wrapper adds no filtering of its own.
        this.internal.findRowsEqualTo(value, epoch, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsEqualTo(
        final Object value,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsEqualTo(value, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsEqualTo(
        final Object value,
        final IIntIterator filter,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsEqualTo(value, filter, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(
        final Set<Object> values,
        final long epoch,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInSet(values, epoch, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(
        final Set<Object> values,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInSet(values, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInSet(
        final Set<Object> values,
        final IIntIterator filter,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInSet(values, filter, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionEqualTo(
        final Object value,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionEqualTo(value, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionEqualTo(
        final Object value,
        final IChunkLong version,
        final IBitmap deletions,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionEqualTo(value, version, deletions, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionEqualTo(
        final Object value,
        final IIntIterator filter,
        final IBitmap deletions,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionEqualTo(value, filter, deletions, chunkBase, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionInSet(
        final Set<Object> objects,
        final IChunkLong version,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionInSet(objects, version, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionInSet(
        final Set<Object> objects,
        final IChunkLong version,
        final IBitmap deletions,
        final int chunkBase,
        final int chunkLimit,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionInSet(objects, version, deletions, chunkBase, chunkLimit, mapping, limit, result);
    }

    @Override
    public void findRowsInTransactionInSet(
        final Set<Object> objects,
        final IIntIterator filter,
        final IBitmap deletions,
        final int chunkBase,
        final IRowMapping mapping,
        final int limit,
        final IBitmap result) {
        this.internal.findRowsInTransactionInSet(objects, filter, deletions, chunkBase, mapping, limit, result);
    }

    @Override
    public IChunk<Integer> compress(
        final IRowMapping mapping,
        final int[] arrayMapping,
        final int newChunkSize,
        final IChunkFactory<Integer> defaultChunkCreator) {
        // Passes this wrapper rather than internal, so the compression helper reads values through
        // the wrapper's methods.
        return ChunkCompressionUtil.compressChunkInteger(this, mapping, arrayMapping, newChunkSize, defaultChunkCreator);
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException {
        // Only the internal chunk is written, and readExternal reads that same single object back,
        // so the two methods must stay in step.
        out.writeObject(this.internal);
    }

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
        // Replaces internal with the deserialized chunk; the cast throws ClassCastException if the
        // stream holds another type.
        this.internal = (IChunkPrimitiveInteger) in.readObject();
    }
}
