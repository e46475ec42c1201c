package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

/**
 * The statistics of a stream of the continuous queries: durations, in milliseconds, of the
 * processing of its events and of the registrations of queries on it.
 */
public class StreamNodeStatistics extends ATimingStatistics {

    /** Name of the monitor of the events. */
    public static final String EVENTS = "Events";
    /** Name of the monitor of the registrations. */
    public static final String REGISTRATIONS = "Registrations";
    /** Name of the monitor of the unregistrations. */
    public static final String UNREGISTRATIONS = "Unregistrations";

    /** The durations of the events. */
    protected final QuantityMonitor events = createTiming(EVENTS);
    /** The durations of the registrations. */
    protected final QuantityMonitor registrations = createTiming(REGISTRATIONS);
    /** The durations of the unregistrations. */
    protected final QuantityMonitor unregistrations = createTiming(UNREGISTRATIONS);

    /**
     * Creates disabled statistics.
     */
    public StreamNodeStatistics() {
        this("StreamNode");
    }

    /**
     * @param name the name of the statistics
     */
    public StreamNodeStatistics(String name) {
        super(name);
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
     * @return the duration of the latest registration, in milliseconds
     */
    public long getLatestRegistrationDuration() {
        return indicator(registrations, QuantityMonitor.LATEST);
    }

    /**
     * @return the number of events processed
     */
    public long getEventCount() {
        return indicator(events, QuantityMonitor.COUNT);
    }

    /**
     * @return the duration of the latest event, in milliseconds
     */
    public long getLatestEventDuration() {
        return indicator(events, QuantityMonitor.LATEST);
    }

    /**
     * @return the average duration of the events, in milliseconds
     */
    public long getAvgEventDuration() {
        return indicator(events, QuantityMonitor.AVG);
    }

    /**
     * @return the longest duration of an event, in milliseconds
     */
    public long getMaxEventDuration() {
        return indicator(events, QuantityMonitor.MAX);
    }

}
