package com.syvirel.biz.pivot.query.monitoring.impl;

import com.selsaren.heap.impl.MinHeapLongWithIndices;

import java.util.ArrayList;
import java.util.List;

/**
 * A sorter that outputs a sorted list (in descending order of duration) of the top K elements.
 */
public class TopKSorter {
    /**
     * The K.
     */
    protected final int k;
    /**
     * A min-heap of fixed size containing indices rather than the elements themselves.
     */
    protected final MinHeapLongWithIndices heap;
    /**
     * The list of elements, referenced by their index.
     */
    protected final TimingWithIdentifier[] elemList;

    /**
     * @param k The number of elements to include in the list.
     */
    public TopKSorter(int k) {
        // k sizes both the heap and the slot array, so zero or a negative value is rejected up
        // front.
        if (k <= 0) {
            throw new IllegalArgumentException("k must be positive");
        }
        this.k = k;
        elemList = new TimingWithIdentifier[k];
        heap = new MinHeapLongWithIndices(k);
    }

    /**
     * Test the value and add it to the heap if it is among the K biggest durations seen so far.
     *
     * @param id the identifier of the element
     * @param duration the duration of the element
     */
    public void add(final String id, final long duration) {
        final int s = heap.size();
        // peek is only evaluated once the heap is full. A duration equal to the current minimum is
        // not admitted, so ties keep the earlier element.
        if (s < k || // The max size of the heap hasn't been reached yet
                duration > heap.peek() /* The new element has a duration bigger than the smallest of the heap */) {
            int index;
            // When the heap is full, the evicted minimum's slot is reused, so elemList never needs
            // more than k entries. Example: with k=2, adding 5 then 9 fills slots 0 and 1, and
            // then 7 evicts 5 and takes slot 0.
            if (s == k) { // The max size of the heap is reached
                index = heap.peekIndex();
                heap.poll();
            } else { // The max size of the heap has NOT been reached yet
                // We just use a new index
                index = s;
            }
            heap.add(duration, index);
            elemList[index] = new TimingWithIdentifier(id, duration);
        }
    }

    /**
     * Empty the heap and return the list of its elements, in descending order of duration.
     *
     * @return a sorted list.
     */
    public List<TimingWithIdentifier> getSortedList() {
        // This drains the heap, so the sorter is empty afterwards and a second call returns an
        // empty list. With 5, 9, 7 added and k=2, the result is [9, 7].
        final int heapSize = heap.size();
        final List<TimingWithIdentifier> list = new ArrayList<>(heapSize);

        for (int i = 0; i < heapSize; i++) {
            // Insert the minimum of the heap at the front, so the biggest duration ends up first
            list.add(0, elemList[heap.peekIndex()]);

            // Remove this element from the heap
            heap.poll();
        }

        return list;
    }
}
