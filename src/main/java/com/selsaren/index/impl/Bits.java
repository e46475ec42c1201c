package com.selsaren.index.impl;

/**
 * Packing of two ints into a long, and flags on longs.
 */
public class Bits {

	private Bits() {
		// Utility class
	}

	/**
	 * @param high the int of the high 32 bits
	 * @param low the int of the low 32 bits
	 * @return the long packing both
	 */
	public static long pack(final int high, final int low) {
		return ((long) high << 32) | (low & 0xFFFFFFFFL);
	}

	/**
	 * @param packed a long made by {@link #pack(int, int)}
	 * @return the int of its high 32 bits
	 */
	public static int unpack1(final long packed) {
		return (int) (packed >>> 32);
	}

	/**
	 * @param packed a long made by {@link #pack(int, int)}
	 * @return the int of its low 32 bits
	 */
	public static int unpack2(final long packed) {
		return (int) packed;
	}

	/**
	 * @param value a long
	 * @param flags the bits of the flags
	 * @return the long with the flags set
	 */
	public static long setFlags(final long value, final long flags) {
		return value | flags;
	}

	/**
	 * @param value a long
	 * @param flags the bits of the flags
	 * @return whether all the flags are set in the long
	 */
	public static boolean isSet(final long value, final long flags) {
		return (value & flags) == flags;
	}

}
