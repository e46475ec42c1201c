package com.selsaren.heap.impl;

import java.util.Arrays;
import java.util.NoSuchElementException;

/**
 * Binary heap of <code>long</code> values, each one coming with an <code>int</code> index (such as the
 * position of the element that the value describes). The subclasses choose which value comes first.
 */
public abstract class AHeapLongWithIndices {

	/** The values, as a binary heap */
	protected long[] values;

	/** The index that comes with each value */
	protected int[] indices;

	/** The number of values in the heap */
	protected int size;

	/**
	 * @param capacity The initial capacity of the heap, that grows as needed
	 */
	protected AHeapLongWithIndices(int capacity) {
		this.values = new long[Math.max(1, capacity)];
		this.indices = new int[this.values.length];
	}

	/**
	 * @param a A value
	 * @param b Another value
	 * @return <code>true</code> if <code>a</code> must come out of the heap before <code>b</code>
	 */
	protected abstract boolean before(long a, long b);

	/**
	 * @return The number of values in the heap
	 */
	public int size() {
		return this.size;
	}

	/**
	 * Adds a value to the heap.
	 *
	 * @param value The value
	 * @param index The index that comes with it
	 */
	public void add(long value, int index) {
		if (this.size == this.values.length) {
			this.values = Arrays.copyOf(this.values, 2 * this.size);
			this.indices = Arrays.copyOf(this.indices, 2 * this.size);
		}
		int position = this.size++;
		while (position > 0) {
			final int parent = (position - 1) >>> 1;
			if (!before(value, this.values[parent])) {
				break;
			}
			this.values[position] = this.values[parent];
			this.indices[position] = this.indices[parent];
			position = parent;
		}
		this.values[position] = value;
		this.indices[position] = index;
	}

	/**
	 * @return The value at the top of the heap
	 * @throws NoSuchElementException if the heap is empty
	 */
	public long peek() {
		checkNotEmpty();
		return this.values[0];
	}

	/**
	 * @return The index that comes with the value at the top of the heap
	 * @throws NoSuchElementException if the heap is empty
	 */
	public int peekIndex() {
		checkNotEmpty();
		return this.indices[0];
	}

	/**
	 * Removes the value at the top of the heap.
	 *
	 * @return The removed value
	 * @throws NoSuchElementException if the heap is empty
	 */
	public long poll() {
		checkNotEmpty();
		final long top = this.values[0];
		final int last = --this.size;
		final long value = this.values[last];
		final int index = this.indices[last];
		int position = 0;
		while (true) {
			int child = 2 * position + 1;
			if (child >= last) {
				break;
			}
			if (child + 1 < last && before(this.values[child + 1], this.values[child])) {
				++child;
			}
			if (!before(this.values[child], value)) {
				break;
			}
			this.values[position] = this.values[child];
			this.indices[position] = this.indices[child];
			position = child;
		}
		this.values[position] = value;
		this.indices[position] = index;
		return top;
	}

	/**
	 * @throws NoSuchElementException if the heap is empty
	 */
	private void checkNotEmpty() {
		if (this.size == 0) {
			throw new NoSuchElementException("The heap is empty");
		}
	}

}
