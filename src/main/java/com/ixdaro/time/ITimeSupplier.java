package com.ixdaro.time;

/**
 * Gives the current time, so that the code using it can be run on another clock than the system
 * one.
 */
@FunctionalInterface
public interface ITimeSupplier {

	/**
	 * @return the current time, in milliseconds since the epoch
	 */
	long currentTimeMillis();
}
