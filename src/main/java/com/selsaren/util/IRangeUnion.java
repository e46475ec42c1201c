package com.selsaren.util;

import java.io.Serializable;

/**
 * A union of ranges of epochs.
 */
public interface IRangeUnion {

	/**
	 * Tells whether an epoch lies in one of the ranges.
	 *
	 * @param epoch the epoch
	 * @return {@code true} if the epoch is in the union
	 */
	boolean contains(long epoch);

	/**
	 * A range of epochs, both bounds included.
	 */
	class Range implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The first epoch of the range. */
		public final long from;

		/** The last epoch of the range. */
		public final long to;

		/**
		 * Constructor.
		 *
		 * @param from the first epoch
		 * @param to the last epoch
		 */
		public Range(final long from, final long to) {
			this.from = from;
			this.to = to;
		}

		/**
		 * Tells whether an epoch lies in this range.
		 *
		 * @param epoch the epoch
		 * @return {@code true} if {@code from <= epoch <= to}
		 */
		public boolean contain(final long epoch) {
			return from <= epoch && epoch <= to;
		}

		/**
		 * Tells whether this range overlaps another range.
		 *
		 * @param fromEpoch the first epoch of the other range
		 * @param toEpoch the last epoch of the other range
		 * @return {@code true} if they share an epoch
		 */
		public boolean intersect(final long fromEpoch, final long toEpoch) {
			return from <= toEpoch && fromEpoch <= to;
		}

		@Override
		public boolean equals(final Object obj) {
			return obj instanceof Range && ((Range) obj).from == from && ((Range) obj).to == to;
		}

		@Override
		public int hashCode() {
			return Long.hashCode(from) * 31 + Long.hashCode(to);
		}

		@Override
		public String toString() {
			return "[" + from + ", " + to + "]";
		}
	}

}
