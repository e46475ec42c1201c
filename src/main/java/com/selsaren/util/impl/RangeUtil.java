package com.selsaren.util.impl;

import com.selsaren.util.IRangeUnion.Range;

import java.util.ArrayList;
import java.util.List;

/**
 * Operations on arrays of disjoint ranges of epochs.
 */
public class RangeUtil {

	private RangeUtil() {}

	/**
	 * Tells whether an epoch lies in one of the ranges.
	 *
	 * @param ranges the ranges
	 * @param epoch the epoch
	 * @return {@code true} if a range contains the epoch
	 */
	public static boolean contains(final Range[] ranges, final long epoch) {
		for (final Range range : ranges) {
			if (range.contain(epoch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Tells whether one of the ranges overlaps {@code [fromEpoch, toEpoch]}.
	 *
	 * @param ranges the ranges
	 * @param fromEpoch the first epoch
	 * @param toEpoch the last epoch
	 * @return {@code true} if a range shares an epoch with the window
	 */
	public static boolean intersect(final Range[] ranges, final long fromEpoch, final long toEpoch) {
		for (final Range range : ranges) {
			if (range.intersect(fromEpoch, toEpoch)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Removes the epochs of a range from ranges. A range that straddles the discarded range is cut,
	 * or split in two.
	 *
	 * @param ranges the ranges, left unchanged
	 * @param discarded the epochs to remove
	 * @return the same array if no range changes, {@code null} if no epoch remains, a new array
	 *         otherwise
	 */
	public static Range[] discard(final Range[] ranges, final Range discarded) {
		final List<Range> result = new ArrayList<>(ranges.length + 1);
		boolean changed = false;
		for (final Range range : ranges) {
			if (!range.intersect(discarded.from, discarded.to)) {
				result.add(range);
				continue;
			}
			changed = true;
			if (range.from < discarded.from) {
				result.add(new Range(range.from, discarded.from - 1));
			}
			if (range.to > discarded.to) {
				result.add(new Range(discarded.to + 1, range.to));
			}
		}
		if (!changed) {
			return ranges;
		}
		return result.isEmpty() ? null : result.toArray(new Range[0]);
	}

}
