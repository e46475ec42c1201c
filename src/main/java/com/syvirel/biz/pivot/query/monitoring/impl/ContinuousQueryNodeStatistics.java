package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.fwk.monitoring.impl.QuantityMonitor;

/**
 * The statistics of a continuous query in one context of one stream: durations, in milliseconds,
 * of its registration and of each processing step of the events.
 */
public class ContinuousQueryNodeStatistics extends ATimingStatistics {

    /** The durations of the registrations. */
    protected final QuantityMonitor registrations = createTiming("Registrations");
    /** The durations of the impact computations on the entries of the query. */
    protected final QuantityMonitor computeImpacts = createTiming("Compute impacts");
    /** The durations of the evaluations of the query. */
    protected final QuantityMonitor evaluations = createTiming("Query evaluations");
    /** The durations of the publications of the updates. */
    protected final QuantityMonitor publications = createTiming("Update publications");

    /**
     * Creates disabled statistics.
     */
    public ContinuousQueryNodeStatistics() {
        super("ContinuousQueryNode");
    }

    /**
     * @param duration the duration of a registration, in milliseconds
     */
    public void recordRegistration(long duration) {
        registrations.record(duration);
    }

    /**
     * @param duration the duration of the impact computations of an event, in nanoseconds
     */
    public void recordComputeImpacts(long duration) {
        computeImpacts.record(nanosToMillis(duration));
    }

    /**
     * @param duration the duration of an evaluation of the query, in nanoseconds
     */
    public void recordQueryEvaluation(long duration) {
        evaluations.record(nanosToMillis(duration));
    }

    /**
     * @param duration the duration of a publication of an update, in nanoseconds
     */
    public void recordUpdatePublication(long duration) {
        publications.record(nanosToMillis(duration));
    }

    /**
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the step; {@link ProcessingStepTiming#EVENT} sums the three others
     * @return the duration in milliseconds
     */
    public long getDuration(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final String key = aggregationType == TimingAggregationType.LATEST ? QuantityMonitor.LATEST : QuantityMonitor.AVG;
        switch (processingStepTiming) {
        case IMPACT:
            return indicator(computeImpacts, key);
        case RETRIEVAL:
            return indicator(evaluations, key);
        case NOTIFICATION:
            return indicator(publications, key);
        default:
            return indicator(computeImpacts, key) + indicator(evaluations, key) + indicator(publications, key);
        }
    }

}
