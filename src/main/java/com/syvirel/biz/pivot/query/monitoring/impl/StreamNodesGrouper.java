/*
 * Exposes each stream held by the query engine's registry as a monitored child and reports timings
 * for those streams. The base grouper asks getChildDuration for a duration per child, aggregation
 * type and processing step. Only the EVENT step has real statistics, so it is the only step
 * advertised, and every other step answers -1. The NbOfStreams attribute and the children map are
 * both read live from the registry on each call.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.AAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Monitors a group of {@link StreamNode}.
 *
 */
public class StreamNodesGrouper extends AMonitorsGrouper<StreamNode<?>> implements IMonitoredComponent {
    /**
     * Lists only EVENT because it is the one step getChildDuration answers with a real statistic.
     */
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = new ProcessingStepTiming[] {ProcessingStepTiming.EVENT};

    /**
     * The {@link AAggregatesContinuousQueryEngine}.
     */
    protected final AAggregatesContinuousQueryEngine queryEngine;

    public StreamNodesGrouper(AAggregatesContinuousQueryEngine queryEngine) {
        this.queryEngine = queryEngine;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfStreams"));
    }

    @Override
    public Map<String, StreamNode<?>> getMonitoredChildren() {
        Map<String, StreamNode<?>> children = new HashMap<>();

        // The map is rebuilt on every call, so streams added to or removed from the registry show
        // up on the next call; a stream keyed "a" appears as "Stream-a".
        for (Map.Entry<String, StreamNode<?>> childEntry: queryEngine.getRegistry().getStreams().entrySet()) {
            children.put("Stream-" + childEntry.getKey(), childEntry.getValue());
        }

        return children;
    }

    public int getNbOfStreams() {
        // Reads the count from the registry each time, with nothing cached here.
        return queryEngine.getRegistry().getNbOfStreams();
    }

    @Override
    protected long getChildDuration(StreamNode<?> child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        StreamNodeStatistics s = child.getStatistics();

        switch (aggregationType) {
            case LATEST: {
                switch (processingStepTiming) {
                    case EVENT: return s.getLatestEventDuration();
                    default: return -1;
                }
            }
            // Any type other than LATEST, which today means AVG, reads the average duration.
            default: { // AVG
                switch (processingStepTiming) {
                    case EVENT: return s.getAvgEventDuration();
                    // -1 stands for a step with no statistic for streams.
                    default: return -1;
                }
            }
        }
    }

    @Override
    protected String getComponentType() {
        return "streams";
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        return PROCESSING_STEP_TIMINGS;
    }
}
