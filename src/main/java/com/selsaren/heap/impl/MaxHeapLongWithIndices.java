package com.selsaren.heap.impl;

/**
 * Heap of <code>long</code> values with their indices, whose top is the biggest value.
 */
public class MaxHeapLongWithIndices extends AHeapLongWithIndices {

	/**
	 * @param capacity The initial capacity of the heap, that grows as needed
	 */
	public MaxHeapLongWithIndices(int capacity) {
		super(capacity);
	}

	@Override
	protected boolean before(long a, long b) {
		return a > b;
	}

}
