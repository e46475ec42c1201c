package com.selsaren.bitmap.impl;

/**
 * The level of the correctness checks run on the bitmaps, shared by the whole application.
 */
public class BitmapChecks {

	/**
	 * The levels of checks.
	 */
	public enum CheckLevel {
		/** No check */
		NONE,
		/** Only the checks that do not scan the bitmaps */
		FAST,
		/** All the checks */
		ALL
	}

	/** The current level */
	private static volatile CheckLevel shouldCheckBitmaps = CheckLevel.NONE;

	private BitmapChecks() {
		// Utility class
	}

	/**
	 * @return the current level of checks
	 */
	public static CheckLevel getShouldCheckBitmaps() {
		return shouldCheckBitmaps;
	}

	/**
	 * @param level the new level of checks
	 */
	public static void setShouldCheckBitmaps(final CheckLevel level) {
		shouldCheckBitmaps = level;
	}

}
