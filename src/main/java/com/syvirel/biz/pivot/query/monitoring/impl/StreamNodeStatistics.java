package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import java.util.concurrent.TimeUnit;

/**
 * The statistics of a stream of the continuous queries: durations, in milliseconds, of the
 * processing of its events and of the registrations of queries on it.
 */
public class StreamNodeStatistics extends AbstractStatistics {

	/** Name of the monitor of the events. */
	public static final String EVENTS = "Events";
	/** Name of the monitor of the registrations. */
	public static final String REGISTRATIONS = "Registrations";
	/** Name of the monitor of the unregistrations. */
	public static final String UNREGISTRATIONS = "Unregistrations";

	/** The durations of the events. */
	protected final QuantityMonitor events = new QuantityMonitor(EVENTS);
	/** The durations of the registrations. */
	protected final QuantityMonitor registrations = new QuantityMonitor(REGISTRATIONS);
	/** The durations of the unregistrations. */
	protected final QuantityMonitor unregistrations = new QuantityMonitor(UNREGISTRATIONS);

	/**
	 * Creates disabled statistics.
	 */
	public StreamNodeStatistics() {
		this("StreamNode");
	}

	/**
	 * @param name the name of the statistics
	 */
	protected StreamNodeStatistics(String name) {
		super(name);
		for (final QuantityMonitor monitor : new QuantityMonitor[] { events, registrations, unregistrations }) {
			registerMonitoredStatistic(monitor, QuantityMonitor.AVG, monitor.getName() + " - avg (ms)");
			registerMonitoredStatistic(monitor, QuantityMonitor.LATEST, monitor.getName() + " - latest (ms)");
			registerMonitoredStatistic(monitor, QuantityMonitor.MAX, monitor.getName() + " - max (ms)");
			registerMonitoredStatistic(monitor, QuantityMonitor.COUNT, monitor.getName() + " - count");
		}
	}

	/**
	 * @param startTime a start, from {@link System#nanoTime()}
	 * @return the milliseconds since the start
	 */
	protected static long millisSince(long startTime) {
		return TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
	}

	/**
	 * @param startTime when the event processing started, from {@link System#nanoTime()}
	 */
	public void endEventTimingWithStartTime(long startTime) {
		events.record(millisSince(startTime));
	}

	/**
	 * @param startTime when the registration started, from {@link System#nanoTime()}
	 */
	public void endRegistrationWithStartTime(long startTime) {
		registrations.record(millisSince(startTime));
	}

	/**
	 * @param startTime when the unregistration started, from {@link System#nanoTime()}
	 */
	public void endUnregistrationWithStartTime(long startTime) {
		unregistrations.record(millisSince(startTime));
	}

	/**
	 * @return the number of events processed
	 */
	public long getEventCount() {
		return (Long) events.getIndicator(QuantityMonitor.COUNT);
	}

	/**
	 * @return the duration of the latest event, in milliseconds
	 */
	public long getLatestEventDuration() {
		return ((Number) events.getIndicator(QuantityMonitor.LATEST)).longValue();
	}

	/**
	 * @return the average duration of the events, in milliseconds
	 */
	public long getAvgEventDuration() {
		return ((Number) events.getIndicator(QuantityMonitor.AVG)).longValue();
	}

	/**
	 * @return the longest duration of an event, in milliseconds
	 */
	public long getMaxEventDuration() {
		return ((Number) events.getIndicator(QuantityMonitor.MAX)).longValue();
	}

}
