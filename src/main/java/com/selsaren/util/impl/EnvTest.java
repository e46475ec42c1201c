package com.selsaren.util.impl;

/**
 * Guards the entry points that only tests may use.
 */
public class EnvTest {

	/** Whether the test framework is on the class path, which only happens in test runs. */
	private static final boolean IN_TESTS = isTestFrameworkPresent();

	private EnvTest() {}

	/**
	 * Checks that the current run is a test run.
	 *
	 * @throws IllegalStateException outside of tests
	 */
	public static void ensureCalledWithinTests() {
		if (!IN_TESTS) {
			throw new IllegalStateException("This method can only be called within tests.");
		}
	}

	private static boolean isTestFrameworkPresent() {
		try {
			Class.forName("org.junit.jupiter.api.Test", false, EnvTest.class.getClassLoader());
			return true;
		} catch (ClassNotFoundException | LinkageError e) {
			return false;
		}
	}

}
