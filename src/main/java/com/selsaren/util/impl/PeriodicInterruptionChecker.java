package com.selsaren.util.impl;

/**
 * Checks the interruption of the current work once every {@code mask + 1} calls, to keep the
 * check cheap in tight loops. Not thread-safe: one checker per loop.
 */
public class PeriodicInterruptionChecker {

	/** The mask: a check happens when the call count has none of its bits set. */
	protected final int mask;

	/** The number of calls. */
	protected int count;

	/**
	 * Constructor.
	 *
	 * @param mask a power of two minus one: 255 checks every 256 calls
	 */
	public PeriodicInterruptionChecker(final int mask) {
		this.mask = mask;
	}

	/**
	 * Counts a call and checks the interruption if it is its turn.
	 *
	 * @see InterruptionUtil#checkInterruption()
	 */
	public void checkInterruption() {
		if ((count++ & mask) == 0) {
			InterruptionUtil.checkInterruption();
		}
	}

}
