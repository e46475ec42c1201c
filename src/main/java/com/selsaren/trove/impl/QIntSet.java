package com.selsaren.trove.impl;

import gnu.trove.impl.Constants;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

/**
 * A {@link TIntHashSet} with an explicit no-entry value.
 */
public class QIntSet extends TIntHashSet {

	/**
	 * Creates an empty set.
	 *
	 * @param noEntryValue the value standing for "no element"
	 */
	public QIntSet(final int noEntryValue) {
		this(Constants.DEFAULT_CAPACITY, noEntryValue);
	}

	/**
	 * Creates an empty set.
	 *
	 * @param initialCapacity the initial capacity
	 * @param noEntryValue the value standing for "no element"
	 */
	public QIntSet(final int initialCapacity, final int noEntryValue) {
		super(Math.max(initialCapacity, 0), Constants.DEFAULT_LOAD_FACTOR, noEntryValue);
	}

	/**
	 * Creates a set holding values.
	 *
	 * @param values the values
	 * @param noEntryValue the value standing for "no element"
	 */
	public QIntSet(final int[] values, final int noEntryValue) {
		this(values.length, noEntryValue);
		addAll(values);
	}

	/**
	 * Creates a set holding the values of another set.
	 *
	 * @param values the values
	 * @param noEntryValue the value standing for "no element"
	 */
	public QIntSet(final TIntSet values, final int noEntryValue) {
		this(values.size(), noEntryValue);
		addAll(values);
	}

	/**
	 * Returns the largest value of a set.
	 *
	 * @param set the set
	 * @return the largest value, or -1 for an empty set
	 */
	public static int findMaximum(final TIntSet set) {
		int max = -1;
		for (final TIntIterator it = set.iterator(); it.hasNext();) {
			max = Math.max(max, it.next());
		}
		return max;
	}

}
