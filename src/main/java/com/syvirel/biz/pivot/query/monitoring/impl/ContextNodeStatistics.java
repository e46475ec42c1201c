package com.syvirel.biz.pivot.query.monitoring.impl;

import com.selsaren.bitmap.IBitmap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesEntry;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;

/**
 * The statistics of a context node of the continuous queries: durations, in milliseconds, of its
 * events, registrations and retrieval planning, the sizes of its latest event, and the impact
 * computation times of the entries of the events in progress.
 */
public class ContextNodeStatistics extends StreamNodeStatistics {

    /** Name of the statistic of the number of impact computations of the latest event. */
    public static final String NB_OF_IMPACT_COMPUTATIONS = "Latest event - impact computations";
    /** Name of the statistic of the number of entries processed by the latest event. */
    public static final String NB_OF_ENTRIES_PROCESSED = "Latest event - entries processed";
    /** Name of the statistic of the number of retrievals planned by the latest event. */
    public static final String NB_OF_PLANNED_RETRIEVALS = "Latest event - planned retrievals";

    /** The durations of the planning of the retrievals. */
    protected final QuantityMonitor planRetrievals = createTiming("Plan retrievals");

    /** The number of impact computations of the latest event. */
    protected volatile int nbOfImpactComputations;
    /** The number of entries processed by the latest event. */
    protected volatile int nbOfEntriesProcessed;
    /** The number of retrievals planned by the latest event. */
    protected volatile int nbOfPlannedRetrievals;

    /** The impact computation durations, in nanoseconds, per location, of the events in progress. */
    protected final Map<Object, Map<ILocation, Long>> entryStats = Collections.synchronizedMap(new IdentityHashMap<>());

    /**
     * Creates disabled statistics.
     */
    public ContextNodeStatistics() {
        super("ContextNode");
        registerStandaloneStatistic(NB_OF_IMPACT_COMPUTATIONS);
        registerStandaloneStatistic(NB_OF_ENTRIES_PROCESSED);
        registerStandaloneStatistic(NB_OF_PLANNED_RETRIEVALS);
    }

    @Override
    protected Object getValue(String statisticName) {
        switch (statisticName) {
        case NB_OF_IMPACT_COMPUTATIONS:
            return nbOfImpactComputations;
        case NB_OF_ENTRIES_PROCESSED:
            return nbOfEntriesProcessed;
        case NB_OF_PLANNED_RETRIEVALS:
            return nbOfPlannedRetrievals;
        default:
            return null;
        }
    }

    /**
     * @param duration the duration of the planning of the retrievals of an event, in nanoseconds
     */
    public void recordPlanRetrievalDuration(long duration) {
        planRetrievals.record(nanosToMillis(duration));
    }

    /**
     * @param nbOfImpactComputations the number of impact computations of the latest event
     */
    public void setNbOfImpactComputations(int nbOfImpactComputations) {
        this.nbOfImpactComputations = nbOfImpactComputations;
    }

    /**
     * @param nbOfEntriesProcessed the number of entries processed by the latest event
     */
    public void setNbOfEntriesProcessed(int nbOfEntriesProcessed) {
        this.nbOfEntriesProcessed = nbOfEntriesProcessed;
    }

    /**
     * @param nbOfPlannedRetrievals the number of retrievals planned by the latest event
     */
    public void setNbOfPlannedRetrievals(int nbOfPlannedRetrievals) {
        this.nbOfPlannedRetrievals = nbOfPlannedRetrievals;
    }

    /**
     * Collects the impact computation times that a handler recorded for an event, per location.
     *
     * @param event the processed event
     * @param handlerInfo the handler
     * @param handlerStatistics the statistics of the handler in this context
     */
    public void recordComputeImpactsStats(Object event, IAggregatesContinuousHandlerInfo handlerInfo, HandlerNodeStatistics handlerStatistics) {
        final Map<ILocation, Long> times = handlerStatistics.endComputeImpacts(event);
        synchronized (entryStats) {
            final Map<ILocation, Long> eventStats = entryStats.computeIfAbsent(event, e -> new HashMap<>());
            times.forEach((location, time) -> eventStats.merge(location, time, Long::sum));
        }
    }

    /**
     * Records, on the monitor of a query, the impact computation time of the entries of the query.
     *
     * @param <E> the type of the events
     * @param event the processed event
     * @param queryEntries the indexes of the entries of the query
     * @param snapshot the snapshot holding the entries
     * @param queryMonitor the monitor of the query, may be <code>null</code>
     */
    public <E> void distributeComputeImpactsStatisticsOnContinuousQuery(Object event, IBitmap queryEntries,
            ContextNode<E>.Snapshot snapshot, ContinuousQueryNodeMonitor queryMonitor) {
        final Map<ILocation, Long> eventStats = entryStats.get(event);
        if (queryMonitor == null || eventStats == null) {
            return;
        }
        final long[] total = new long[1];
        queryEntries.forEachBit(entryIdx -> {
            final AggregatesEntry entry = snapshot.getEntry(entryIdx);
            if (entry != null) {
                final Long time = eventStats.get(entry.getLocation());
                if (time != null) {
                    total[0] += time;
                }
            }
            return true;
        });
        queryMonitor.getStatistics().recordComputeImpacts(total[0]);
    }

    /**
     * Releases the impact computation times of an event.
     *
     * @param event the processed event
     */
    public void clearEntryStats(Object event) {
        entryStats.remove(event);
    }

    /**
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the step: {@link ProcessingStepTiming#EVENT} or {@link ProcessingStepTiming#RETRIEVAL}
     * @return the duration in milliseconds, -1 for another step
     */
    public long getDuration(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        final String key = aggregationType == TimingAggregationType.LATEST ? QuantityMonitor.LATEST : QuantityMonitor.AVG;
        switch (processingStepTiming) {
        case EVENT:
            return indicator(events, key);
        case RETRIEVAL:
            return indicator(planRetrievals, key);
        default:
            return -1;
        }
    }

}
