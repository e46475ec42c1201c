/*
 * Presents the valid rows of a record set as an int list of row indices, so that code expecting a
 * TIntList can walk them. Only size, isEmpty and forEach do any work, and each of them reads the
 * wrapped record set live on every call. Every other TIntList method throws
 * UnsupportedOperationException with the shared message, so callers may only count the rows or
 * visit them in ascending order.
 */
package com.selsaren.store.query.plan.impl;

import com.selsaren.store.IRecordSetView;

import gnu.trove.TIntCollection;
import gnu.trove.function.TIntFunction;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.Random;

/**
 * This implementation of TIntList is not really a list but rather a wrapper around a record set.
 * Most methods of the TIntList are not supported. Use with care.
 */
public class RecordSetRowList implements
        TIntList {

    /**
     * Shared by every unsupported method, so all of them fail with the same
     * UnsupportedOperationException text.
     */
    protected static final String NOT_SUPPORTED_MSG = "This TIntList implementation is use-case specific and does not support this method.";

    /**
     * Held by reference and read on every call, so changes to the record set show through this
     * list. The constructor does not check for null, so a null here only fails on the first size
     * or forEach call.
     */
    protected final IRecordSetView records;

    /**
     * Constructor
     *
     * @param records
     *            the record set
     */
    public RecordSetRowList(IRecordSetView records) {
        // No copy or snapshot is taken; size and forEach always reflect the record set's current
        // state.
        this.records = records;
    }

    /**
     * Returns the record set's size, which counts every row position, including positions where
     * exists is false. For that reason size can be larger than the number of indices forEach
     * delivers.
     */
    public int size() {
        return this.records.size();
    }

    /**
     * Derived from size, so a record set that has positions but no existing rows is not reported
     * as empty, even though forEach would visit nothing.
     */
    public boolean isEmpty() {
        return this.size() == 0;
    }

    /**
     * Passes row indices, not stored values, to the procedure in ascending order. For example,
     * with size 4 and rows 0, 1 and 3 existing, the procedure receives 0, 1 and 3. If it returns
     * false at 1, the method returns false and row 3 is never visited.
     */
    public boolean forEach(TIntProcedure procedure) {
        // The bound is re-read from the record set on each pass, so rows added or removed during
        // the walk change where it stops.
        for (int i = 0; i < this.records.size(); i++) {
            // Skips positions whose row does not exist, such as row 2 in the example above.
            if (this.records.exists(i)) {
                // A false result from the procedure stops the walk at once and is passed back to
                // the caller, matching the TIntProcedure early-exit contract.
                if (!procedure.execute(i)) {
                    return false;
                }
            }
        }
        // Also reached when the record set is empty, so visiting nothing counts as a full walk.
        return true;
    }

    /* ******************************** UNSUPPORTED METHODS ******************************* */
    /* ************************************************************************************ */
    public TIntIterator iterator() {
        // Iteration is only possible through forEach, so code that needs an iterator cannot use
        // this list.
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean containsAll(Collection<?> collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean containsAll(TIntCollection collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean containsAll(int[] array) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean addAll(Collection<? extends Integer> collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean addAll(TIntCollection collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean addAll(int[] array) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean retainAll(TIntCollection collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean retainAll(int[] array) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean removeAll(TIntCollection collection) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean removeAll(int[] array) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Even the no-entry marker is unavailable, so callers cannot compare results against it.
     */
    public int getNoEntryValue() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean add(int val) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void add(int[] vals) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void add(int[] vals,
            int offset,
            int length) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void insert(int offset, int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void insert(int offset, int[] values) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void insert(int offset, int[] values, int valOffset, int len) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Positional access is not offered, because a list position would not map directly to a row
     * index once rows that do not exist are skipped.
     */
    public int get(int offset) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int set(int offset, int val) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void set(int offset, int[] values) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void set(int offset, int[] values, int valOffset, int length) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int replace(int offset, int val) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void clear() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public boolean remove(int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void remove(int offset, int length) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int removeAt(int offset) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void transformValues(TIntFunction function) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void reverse() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void reverse(int from, int to) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void shuffle(Random rand) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public TIntList subList(int begin, int end) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Callers that need the indices as an array must collect them themselves through forEach.
     */
    public int[] toArray() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int[] toArray(int offset, int len) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int[] toArray(int[] dest) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int[] toArray(int[] dest, int offset, int len) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int[] toArray(int[] dest, int sourcePos, int destPos, int len) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Only ascending traversal through forEach is supported.
     */
    public boolean forEachDescending(TIntProcedure procedure) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void sort() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void sort(int fromIndex, int toIndex) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void fill(int val) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public void fill(int fromIndex, int toIndex, int val) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int binarySearch(int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int binarySearch(int value, int fromIndex, int toIndex) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int indexOf(int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int indexOf(int offset, int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int lastIndexOf(int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int lastIndexOf(int offset, int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Membership tests throw as well, rather than checking exists on the record set.
     */
    public boolean contains(int value) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public TIntList grep(TIntProcedure condition) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public TIntList inverseGrep(TIntProcedure condition) {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int max() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    public int min() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /**
     * Aggregates over the indices, such as max, min and sum, are not computed.
     */
    public int sum() {
        throw new UnsupportedOperationException(RecordSetRowList.NOT_SUPPORTED_MSG);
    }

    /* ************************************************************************************ */
    /********************************** UNSUPPORTED METHODS END ***************************** */

}
