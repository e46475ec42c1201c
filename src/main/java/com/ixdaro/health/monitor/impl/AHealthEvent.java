package com.ixdaro.health.monitor.impl;

import com.ixdaro.health.monitor.IHealthEvent;

/**
 * Base of the health events: it records when, and in which thread, the event was raised.
 */
public abstract class AHealthEvent implements IHealthEvent {

	/** The time at which the event was raised, in milliseconds since the epoch */
	protected final long timestamp;

	/** The name of the thread that raised the event */
	protected final String threadName;

	/**
	 * Creates an event raised now, by the current thread.
	 */
	protected AHealthEvent() {
		this.timestamp = System.currentTimeMillis();
		this.threadName = Thread.currentThread().getName();
	}

	/**
	 * @return The time at which the event was raised, in milliseconds since the epoch
	 */
	public long getTimestamp() {
		return this.timestamp;
	}

	/**
	 * @return The name of the thread that raised the event
	 */
	public String getThreadName() {
		return this.threadName;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + getTags();
	}

}
