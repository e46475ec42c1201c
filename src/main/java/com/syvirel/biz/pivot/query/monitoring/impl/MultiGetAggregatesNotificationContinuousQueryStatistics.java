package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

/**
 * The statistics of a multi-GetAggregates notification continuous query: durations, in
 * milliseconds, of the publications of its updates.
 */
public class MultiGetAggregatesNotificationContinuousQueryStatistics extends ATimingStatistics {

    /** The durations of the publications of the updates. */
    protected final QuantityMonitor publications = createTiming("Update publications");

    /** The latest event published. */
    protected volatile Object latestEvent;

    /**
     * Creates disabled statistics.
     */
    public MultiGetAggregatesNotificationContinuousQueryStatistics() {
        super("MultiGetAggregatesNotificationContinuousQuery");
        registerStandaloneStatistic("Latest event");
    }

    /**
     * @param event the event whose update was published
     * @param duration the duration of the publication, in nanoseconds
     */
    public void recordUpdatePublicationDuration(Object event, long duration) {
        latestEvent = event;
        publications.record(nanosToMillis(duration));
    }

    @Override
    protected Object getValue(String statisticName) {
        return "Latest event".equals(statisticName) ? String.valueOf(latestEvent) : null;
    }

}
