package com.selsaren.dic;

import com.ixdaro.util.cells.IReadableCell;

/**
 * Dictionary of {@code int[]}.
 *
 */
public interface IWritableIntegerArrayDictionary
		extends IWritableDictionary<int[]>, IIntegerArrayDictionary {

	/**
	 * Co-indicative of whether or not the input point was copied to another location in the dictionary and thus can be
	 * reused without fear to corrupt the dictionary. Not reusing the input point will result in an unnecessary input
	 * copy.
	 *
	 * <pre>
	 * 1    : a copy of the point was performed
	 * 0    : the point was already stored in the dictionary in the position returned by {@link #NEW_MAPPING}
	 * </pre>
	 */
	public static final long NEW_MAPPING = 1L << 33;

	/**
	 * Co-indicative of whether or not the input point can be safely reused.
	 *
	 * <pre>
	 * 1    : The point can be safely reused as it was copied into the data structure.
	 * 0    : The input point is still in use and cannot be reused.
	 * </pre>
	 */
	public static final long REUSABLE_INPUT = 1L << 34;

	/**
	 * The return type is narrowed so that callers keep the writable type without casting.
	 */
	@Override
	IWritableIntegerArrayDictionary clone();

	/**
	 * Maps the given array of coordinates to a new or existing position in the dictionary.
	 *
	 * @param point the array of coordinates to be mapped
	 * @return the 64 bits long encoding {@link #NEW_MAPPING}, {@link #REUSABLE_INPUT} plus the position in the dictionary
	 * where the vector is at the bits 0-32
	 */
	long mapAndHash(final int[] point);

	/**
	 * Maps the given array of coordinates to a new or existing position in the dictionary.
	 *
	 * @param slice the array of coordinates to be mapped
	 * @return the 64 bits long encoding {@link #NEW_MAPPING}, {@link #REUSABLE_INPUT} plus the position in the dictionary
	 * where the vector is at the bits 0-32
	 */
	long mapWithFlags(final int[] slice);

	/**
	 * The cell must hold an int[]; any other value fails with a ClassCastException at the cast. A
	 * null value is passed to map as it is.
	 */
	@Override
	default int mapFromCell(IReadableCell cell) {
		return this.map((int[]) cell.read());
	}
}
