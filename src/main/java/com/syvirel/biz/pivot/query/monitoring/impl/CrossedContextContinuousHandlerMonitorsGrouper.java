/*
 * Groups the handler monitors of one stream node for monitoring. It reports how many continuous
 * handlers the node has, and lists each handler monitor as a child keyed by its plugin key. It
 * also gives the base grouper each handler's duration for the impact and retrieval steps.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Monitors the handlers of a stream node, each across its contexts.
 */
public class CrossedContextContinuousHandlerMonitorsGrouper extends AMonitorsGrouper<CrossedContextContinuousHandlerMonitor> {

    /** The timed steps of the handlers. */
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = { ProcessingStepTiming.IMPACT, ProcessingStepTiming.RETRIEVAL };

    /** The grouped stream node. */
    protected final StreamNode<?> streamNode;

    /**
     * @param streamNode the stream node whose handlers are grouped
     */
    public CrossedContextContinuousHandlerMonitorsGrouper(StreamNode<?> streamNode) {
        this.streamNode = streamNode;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfContinuousHandlers"));
    }

    /**
     * @return the number of handlers of the stream
     */
    public int getNbOfContinuousHandlers() {
        return streamNode.getNbOfContinuousHandlers();
    }

    @Override
    public Map<String, CrossedContextContinuousHandlerMonitor> getMonitoredChildren() {
        // A TreeMap orders children by key, so the listing is stable from call to call. Two
        // monitors with the same plugin key share one key, and the later one replaces the earlier.
        final Map<String, CrossedContextContinuousHandlerMonitor> children = new TreeMap<>();
        for (final CrossedContextContinuousHandlerMonitor monitor : streamNode.getHandlerMonitors()) {
            children.put("Handler-" + monitor.handlerInfo.getPluginKey(), monitor);
        }
        return children;
    }

    @Override
    protected long getChildDuration(CrossedContextContinuousHandlerMonitor child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        // The child sums its per-context durations, for example contexts timed at 3 ms and 4 ms
        // give 7. It returns -1 when no context timed the step.
        return child.getDuration(aggregationType, processingStepTiming);
    }

    @Override
    protected String getComponentType() {
        return "handlers";
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        // Only IMPACT and RETRIEVAL are offered, so EVENT and NOTIFICATION are never asked of the
        // handlers here.
        return PROCESSING_STEP_TIMINGS;
    }

}
