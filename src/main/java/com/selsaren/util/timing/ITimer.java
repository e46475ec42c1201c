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
	 * Returns the total measured time.
	 *
	 * @return the total, in nanoseconds
	 */
	long getTotalTime();

	/**
	 * Returns the number of measures.
	 *
	 * @return the count
	 */
	long getCount();

}
