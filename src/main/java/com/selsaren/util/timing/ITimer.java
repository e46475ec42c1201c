package com.selsaren.util.timing;

/**
 * A timer accumulating the time spent between its starts and stops.
 */
public interface ITimer {

	/** Starts a measure. */
	void start();

	/** Stops the current measure and adds it to the total. */
	void stop();

	/**
	 * Returns the time accumulated since the creation or the last
	 * {@link #clearAccumulated() clearing}.
	 *
	 * @return the accumulated time, in nanoseconds
	 */
	long getCumulatedDuration();

	/** Resets the accumulated time and the count of measures. */
	void clearAccumulated();

}
