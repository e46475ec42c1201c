package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Supplier;

/**
 * Monitors the GetAggregates continuous queries of a context node.
 */
public class ContinuousQueryNodeMonitorsGrouper extends AMonitorsGrouper<ContinuousQueryNodeMonitor> {

    /** The timed steps of the queries. */
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = ProcessingStepTiming.values();

    /** Supplies the grouped monitors, by query name. */
    protected final Supplier<Map<String, ContinuousQueryNodeMonitor>> monitors;

    /**
     * @param contextNode the context node whose queries are grouped
     */
    public ContinuousQueryNodeMonitorsGrouper(ContextNode<?> contextNode) {
        this(contextNode::getContinuousGAQMonitors);
    }

    /**
     * @param monitors supplies the grouped monitors, by query name
     */
    protected ContinuousQueryNodeMonitorsGrouper(Supplier<Map<String, ContinuousQueryNodeMonitor>> monitors) {
        this.monitors = monitors;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfContinuousQueries"));
    }

    /**
     * @return the number of grouped queries
     */
    public int getNbOfContinuousQueries() {
        return monitors.get().size();
    }

    @Override
    public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
        return new TreeMap<>(monitors.get());
    }

    @Override
    protected long getChildDuration(ContinuousQueryNodeMonitor child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        return child.getStatistics().getDuration(aggregationType, processingStepTiming);
    }

    @Override
    protected String getComponentType() {
        return "continuous queries";
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        return PROCESSING_STEP_TIMINGS;
    }

}
