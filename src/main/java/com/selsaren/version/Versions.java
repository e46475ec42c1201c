package com.selsaren.version;

public class Versions {

	private Versions() {
		// Do nothing. This is a utility class.
	}

	/**
	 * Compile-time constant: classes that reference it inline the value, so they must be
	 * recompiled to see a change.
	 */
	public static final String VERSION = "6.0.7-20230728-132734";

}
