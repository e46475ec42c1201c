package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitors a GetAggregates continuous query in one context node of one stream.
 */
public class ContinuousQueryNodeMonitor implements IMonitoredComponent {

    /** The monitored query. */
    protected final IGetAggregatesContinuousQuery query;
    /** The context node of the query. */
    protected final ContextNode<?> contextNode;
    /** The monitor of the query across the streams of its context group. */
    protected final GetAggregatesContinuousQueryMonitor crossedStreamMonitor;
    /** The statistics of the query in the node. */
    protected final ContinuousQueryNodeStatistics statistics = new ContinuousQueryNodeStatistics();

    /**
     * @param query the monitored query
     * @param contextNode the context node of the query
     * @param crossedStreamMonitor the monitor of the query across the streams
     */
    public ContinuousQueryNodeMonitor(IGetAggregatesContinuousQuery query, ContextNode<?> contextNode,
            GetAggregatesContinuousQueryMonitor crossedStreamMonitor) {
        this.query = query;
        this.contextNode = contextNode;
        this.crossedStreamMonitor = crossedStreamMonitor;
        if (contextNode.getStatistics().isEnabled()) {
            statistics.enableAll();
        }
    }

    /**
     * @return the monitored query
     */
    public IGetAggregatesContinuousQuery getQuery() {
        return query;
    }

    /**
     * @return the name of the monitored query
     */
    public String getQueryName() {
        return query.getName();
    }

    /**
     * @return the type of the stream of the node
     */
    public String getStreamType() {
        return contextNode.getStreamType();
    }

    /**
     * @return the monitor of the query across the streams of its context group
     */
    public GetAggregatesContinuousQueryMonitor getCrossedStreamMonitor() {
        return crossedStreamMonitor;
    }

    /**
     * Records the latest registration of the context node as a registration of the query.
     *
     * @param contextNodeStatistics the statistics of the context node
     */
    public void recordRegistration(ContextNodeStatistics contextNodeStatistics) {
        statistics.recordRegistration(contextNodeStatistics.getLatestRegistrationDuration());
    }

    /**
     * @param event the processed event
     * @param duration the duration of the evaluation of the query for the event, in nanoseconds
     */
    public void recordQueryEvaluationDuration(Object event, long duration) {
        statistics.recordQueryEvaluation(duration);
    }

    /**
     * @return the durations of the steps of the latest event of the query
     */
    public String reportLastEventStatistics() {
        final StringBuilder sb = new StringBuilder(String.format("%s: %s\n", "Continuous query", query.getName()));
        for (final ProcessingStepTiming step : ProcessingStepTiming.values()) {
            sb.append(String.format("%s - latest (ms): %d ms\n", step, statistics.getDuration(TimingAggregationType.LATEST, step)));
        }
        return sb.toString();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("QueryName"), new Property("StreamType"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Collections.emptyList();
    }

    @Override
    public ContinuousQueryNodeStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "ContinuousQueryNodeMonitor [query=" + query.getName() + ", node=" + contextNode + "]";
    }

}
