package com.selsaren.pivot.util.impl;

import com.ixdaro.annotations.InternalApi;

import java.util.Arrays;
import java.util.Iterator;

/**
 *
 * Implements an iterator over the elements of the cartesian product of an arbitrary amount of sets, represented by {@link Iterable}s or
 * {@link Iterator}s. Concrete implementations are responsible for defining how the iterators of the cardinal sets are instantiated.
 * 
 * @param <T>
 *            the type of the iterated objects
 * @param <U>
 *            the type of the elements of each set
 */
@InternalApi(since = "6.0.5")
public abstract class ACartesianProductMultiIterator<T, U> implements Iterator<T> {

	/**
	 * The number of sets.
	 */
	protected final int numIterators;

	/**
	 * The iterators on each set.
	 */
	protected final Iterator<? extends U>[] iterators;

	/**
	 * The current value of each set, i.e. currentValues[i] corresponds to the current element of the iterator iterators[i] if it has next, and is <code>null</code> otherwise.
	 */
	protected final U[] currentValues;

	/**
	 * Indicates whether this iterator has another element.
	 */
	protected boolean hasNext;
	
	/**
	 * @param size
	 *            the number of sets
	 * @return a new array holding the current value of each set
	 */
	protected abstract U[] createCurrentValuesArray(int size);

	protected ACartesianProductMultiIterator(int numIterators) {
		this.numIterators = numIterators;
		// This is a raw array because generic arrays cannot be created. For the same reason, the
		// values array comes from the subclass.
		this.iterators = new Iterator[this.numIterators];
		// This is called from the constructor, so the override must not read subclass fields,
		// which are not yet assigned.
		this.currentValues = createCurrentValuesArray(numIterators);
	}
	
	
	/**
	 * Initializes the cursor on each set and computes the first tuple in the cartesian product. Should be called once (and only once) by each implementation at the end of their constructor, to actually start the cursors.
	 */
	protected void init() {
		assert numIterators > 0;
		Arrays.fill(iterators, null);
		Arrays.fill(currentValues, null);
		// Only the first cursor is created here. moveToNext advances it, and resetIterators builds
		// the others.
		iterators[0] = createIterator(0);
		hasNext = moveToNext();
	}

	/**
	 * @return <code>true</code> if there is still some tuple to iterate over.
	 */
	@Override
	public boolean hasNext() {
		return hasNext;
	}
	
	/**
	 * Reset the iterators after the given index.
	 * Note: startIdx must be lower than the number of iterators for this operation to have any effect.
	 * @param startIdx
	 *            the index of the first iterator to reset.
	 * 
	 * @return the first index of iterators which is found empty after resetting iterators, or -1 if none is found empty.
	 */
	protected int resetIterators(int startIdx) {
		// Reset all successive iterators and cache their first element
		for (int idx = startIdx; idx < numIterators; idx++) {
			Iterator<? extends U> it = iterators[idx] = createIterator(idx);
			// A null iterator counts as an empty set, and iterators after it are not rebuilt.
			if (it == null || !it.hasNext()) {
				return idx;
			} else {
				currentValues[idx] = it.next();
			}
		}
		return -1;
	}

	/**
	 * @param index
	 *            the index of the inner iterator whose new {@link Iterator} must be returned
	 * @return the new iterator for {@link #iterators} [i]
	 */
	protected abstract Iterator<? extends U> createIterator(int index);

	/**
	 * Moves the cursors of the iterators to the next in the product.
	 */
	protected boolean moveToNext() {
		// Stack-based approach to move the cursors to the next elements in the sets, basically looking for the next state in the state machine.
		int idx = numIterators - 1;
		// Tuples come in odometer order, with the last set moving fastest. With {a,b} and {x,y}
		// the order is (a,x), (a,y), (b,x), (b,y), then false once the first set runs out.
		while (true) {
			if (idx >= 0) {
				// Go to next element in current iterator
				final Iterator<? extends U> it = iterators[idx];
				if (it != null && it.hasNext()) {
					currentValues[idx] = it.next();
				} else {
					idx--;
					continue;
				}
			}
			if (idx < 0) {
				break;
			} else {
				// Reset remaining iterators and check they are not empty
				int firstEmptyIdx = resetIterators(idx + 1);
				if (firstEmptyIdx < 0) {
					return true;
				} else {
					// resetIterators starts at idx + 1 with idx ≥ 0, so the empty set is never at
					// index 0.
					assert firstEmptyIdx > 0;
					// This steps back to advance the set before the empty one. An always-empty set
					// drives idx below 0 and ends the iteration.
					idx = firstEmptyIdx - 1;
				}
			}
		}
		return false;
	}
}
