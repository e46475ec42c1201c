package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The statistics of a continuous handler in one context: durations, in milliseconds, of its
 * impact computations and of the planning of the retrievals of its impacts.
 */
public class HandlerNodeStatistics extends ATimingStatistics {

    /** Name of the monitor of the impact computations. */
    public static final String COMPUTE_IMPACTS = "Compute impacts";
    /** Name of the monitor of the planning of the retrievals. */
    public static final String PLAN_RETRIEVALS = "Plan retrievals";

    /** The durations of the impact computations, per event. */
    protected final QuantityMonitor computeImpacts = createTiming(COMPUTE_IMPACTS);
    /** The durations of the planning of the retrievals, per event. */
    protected final QuantityMonitor planRetrievals = createTiming(PLAN_RETRIEVALS);

    /** The impact computation durations, in nanoseconds, of the events in progress, per location. */
    protected final Map<Object, Map<ILocation, Long>> entryTimes = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Creates disabled statistics.
     */
    public HandlerNodeStatistics() {
        super("HandlerNode");
    }

    /**
     * Records the time spent computing the impact of an event on a location.
     *
     * @param event the event in progress
     * @param location the location
     * @param duration the duration, in nanoseconds
     */
    public void recordEntryComputeImpactsTime(Object event, ILocation location, long duration) {
        synchronized (entryTimes) {
            entryTimes.computeIfAbsent(event, e -> new HashMap<>()).merge(location, duration, Long::sum);
        }
    }

    /**
     * Takes out the impact computation times recorded for an event, and records their sum as the
     * duration of the impact computations of the event.
     *
     * @param event the processed event
     * @return the durations, in nanoseconds, per location; empty if none was recorded
     */
    public Map<ILocation, Long> endComputeImpacts(Object event) {
        final Map<ILocation, Long> times = entryTimes.remove(event);
        if (times == null) {
            return Collections.emptyMap();
        }
        long total = 0;
        for (final long time : times.values()) {
            total += time;
        }
        computeImpacts.record(nanosToMillis(total));
        return times;
    }

    /**
     * @param duration the duration of the planning of the retrievals of an event, in nanoseconds
     */
    public void endPlanRetrievalsTimingWithDuration(long duration) {
        planRetrievals.record(nanosToMillis(duration));
    }

    /**
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the step: {@link ProcessingStepTiming#IMPACT} or {@link ProcessingStepTiming#RETRIEVAL}
     * @return the duration in milliseconds, -1 for another step
     */
    public long getDuration(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final String key = aggregationType == TimingAggregationType.LATEST ? QuantityMonitor.LATEST : QuantityMonitor.AVG;
        switch (processingStepTiming) {
        case IMPACT:
            return indicator(computeImpacts, key);
        case RETRIEVAL:
            return indicator(planRetrievals, key);
        default:
            return -1;
        }
    }

}
