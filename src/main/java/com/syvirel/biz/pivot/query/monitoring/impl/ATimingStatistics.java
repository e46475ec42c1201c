package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import java.util.concurrent.TimeUnit;

/**
 * Base of the statistics of the continuous queries monitoring: monitors of durations, recorded in
 * milliseconds.
 */
public abstract class ATimingStatistics extends AbstractStatistics {

    /**
     * @param name the name of the statistics
     */
    protected ATimingStatistics(String name) {
        super(name);
    }

    /**
     * Creates a monitor of durations, and registers its average, latest, maximum and count.
     *
     * @param monitorName the name of the monitor
     * @return the monitor
     */
    protected QuantityMonitor createTiming(String monitorName) {
        final QuantityMonitor monitor = new QuantityMonitor(monitorName);
        registerMonitoredStatistic(monitor, QuantityMonitor.AVG, monitorName + " - avg (ms)");
        registerMonitoredStatistic(monitor, QuantityMonitor.LATEST, monitorName + " - latest (ms)");
        registerMonitoredStatistic(monitor, QuantityMonitor.MAX, monitorName + " - max (ms)");
        registerMonitoredStatistic(monitor, QuantityMonitor.COUNT, monitorName + " - count");
        return monitor;
    }

    /**
     * @param monitor a monitor of durations
     * @param key the indicator, e.g. {@link QuantityMonitor#LATEST}
     * @return the indicator as a long
     */
    protected static long indicator(QuantityMonitor monitor, String key) {
        return ((Number) monitor.getIndicator(key)).longValue();
    }

    /**
     * @param startTime a start, from {@link System#nanoTime()}
     * @return the milliseconds since the start
     */
    protected static long millisSince(long startTime) {
        return nanosToMillis(System.nanoTime() - startTime);
    }

    /**
     * @param nanos a duration in nanoseconds
     * @return the duration in milliseconds
     */
    protected static long nanosToMillis(long nanos) {
        return TimeUnit.NANOSECONDS.toMillis(nanos);
    }

}
