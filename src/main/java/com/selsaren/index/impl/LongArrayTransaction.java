package com.selsaren.index.impl;

import com.selsaren.index.ILongArrayTransaction;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.map.TIntLongMap;

/**
 *
 * Implementation of {@link ILongArrayTransaction}.
 *
 */
public class LongArrayTransaction implements ILongArrayTransaction {

    /** Default null value for the key of the delta. */
    protected static final int DELTA_KEY_NULL_VALUE = Integer.MAX_VALUE - 1;

    /** Default null value for the value of the delta. */
    protected static final long DELTA_VALUE_NULL_VALUE = Long.MAX_VALUE - 1;

    /**
     * The base {@link ALongArray} on which the transaction has been opened and in which its modification will be
     * written when commiting.
     */
    protected final ALongArray previousBase;

    /** The latest version of the base. */
    protected ALongArray base;
    /**
     * The delta containing the modifications performed by the transaction. Contains the old values, i.e. prior to the
     * beginning of the transaction modifications.
     */
    protected final TIntLongMap oldDelta;
    /**
     * The delta containing the modifications performed by the transaction. Contains the new values, i.e. the last values
     * modified by the transaction modifications.
     */
    protected final TIntLongMap newDelta;

    /** Size of the array. */
    protected int size;
    /** Size of array when transaction started. */
    protected final int initialSize;

    /**
     * Constructor.
     *
     * @param base
     *            The {@link ALongArray} on which the transaction has been opened and in which its modification will
     *            be written when commiting.
     */
    public LongArrayTransaction(ALongArray base) {
        // Keys at or above base.largestSize are written straight into base. Smaller keys go to the
        // deltas, leaving base untouched until commit.
        this.previousBase = base;
        this.base = base;
        this.oldDelta = LongArrayVersion.createEmptyDelta(10);
        this.newDelta = LongArrayVersion.createEmptyDelta(10);
        this.initialSize = base.size();
        this.size = this.initialSize;
    }

    @Override
    public void set(int index, long value) {
        // Direct writes record no old value. rollback clears them by blanking [initialSize, size).
        if (index >= this.base.largestSize) {
            this.base.quickSet(index, value);
        } else {
            final long baseValue = this.base.getValue(index);
            // Base is unchanged below largestSize, so repeated sets of one index keep recording
            // the value from before the transaction.
            this.oldDelta.put(index, baseValue);
            this.newDelta.put(index, value);
        }
        maintainSize(index, value);
    }

    /**
     * Updates the size of the array after a row has been changed.
     *
     * @param changedRow
     *            The row that was changed
     * @param newValue
     *            The new value of the row
     */
    protected void maintainSize(final int changedRow, final long newValue) {
        final long emptyValue = this.getEmptyValue();
        final int oldSize = this.size;

        // For example, with size 5, setting row 7 to a non-empty value gives size 8.
        if ((changedRow >= oldSize) && (newValue != emptyValue)) {
            this.size = changedRow + 1;
            return;
        }

        if (changedRow < (oldSize - 1)) {
            // Nothing to do
            return;
        }

        // Clearing the last row scans back over empty rows. For example, with size 5, rows 2 and 3
        // empty and row 4 cleared, the size becomes 2.
        if ((changedRow == (oldSize - 1)) && (newValue == emptyValue)) {
            int newSize = changedRow;
            while ((newSize > 0) && isEmptyValue(newSize - 1)) {
                --newSize;
            }
            this.size = newSize;
        }
    }

    @Override
    public void reset() {
        // The base is replaced by an empty copy. previousBase still points to the original.
        this.base = this.base.spawnEmpty();
        this.size = 0;
        this.oldDelta.clear();
        this.newDelta.clear();
    }

    /**
     * Check if the entry holds the empty value.
     *
     * @param key
     *            The key of the entry
     * @return TRUE if the entry holds the empty value
     */
    protected boolean isEmptyValue(final int key) {
        if (key >= this.base.largestSize) {
            return this.base.isEmptyValue(key);
        } else {
            final long newValue = this.newDelta.get(key);
            // DELTA_VALUE_NULL_VALUE marks a key absent from newDelta. A stored value equal to it
            // would read as unmodified.
            if (newValue == DELTA_VALUE_NULL_VALUE) {
                return this.base.isEmptyValue(key);
            } else {
                return newValue == getEmptyValue();
            }
        }
    }

    @Override
    public long getValue(int key) {
        if (key >= this.base.largestSize) {
            // Limited by the transaction size, so keys past it read as empty.
            return this.base.readInLimits(key, this.size);
        } else {
            final long newValue = this.newDelta.get(key);
            if (newValue == DELTA_VALUE_NULL_VALUE) {
                return this.base.getValue(key);
            } else {
                return newValue;
            }
        }
    }

    @Override
    public void transferValues(int[] keys, long[] valuesBuffer, int numKeys) {
        for (int i = 0; i < numKeys; ++i) {
            final int key = keys[i];
            valuesBuffer[i] = getValue(key);
        }
    }

    @Override
    public int size() {
        return this.size;
    }

    @Override
    public TIntLongMap getDelta() {
        return this.oldDelta;
    }

    @Override
    public TIntLongMap getNewDelta() {
        return this.newDelta;
    }

    @Override
    public long getEmptyValue() {
        return this.base.getEmptyValue();
    }

    @Override
    public boolean isEmpty() {
        return this.oldDelta.isEmpty() && this.initialSize == this.size;
    }

    @Override
    public void prepareCommit(IEpoch epoch) {
        // nothing
    }

    @Override
    public void commit(IEpoch epoch) {
        // All changes reach base only here. prepareCommit does nothing.
        this.base.merge(this);
    }

    @Override
    public void rollback() {
        this.oldDelta.clear();
        this.newDelta.clear();
        // Blanks the rows written directly into base since the transaction started.
        this.base.fill(this.initialSize, this.size, getEmptyValue());
        this.size = this.initialSize;
    }

    @Override
    public String toString() {
        return "LongArrayTransaction [base=" + this.base + ", oldDelta=" + this.oldDelta + ", newDelta=" + this.newDelta + ", size=" + this.size
                + ", initialSize=" + this.initialSize + "]";
    }

}
