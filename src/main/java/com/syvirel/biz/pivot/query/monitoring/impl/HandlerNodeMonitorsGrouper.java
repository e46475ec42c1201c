/*
 * Exposes the handler monitors of one context node as monitored children and answers the
 * AMonitorsGrouper base class's per-child duration queries from each child's
 * HandlerNodeStatistics. The children map is rebuilt from the context node on each call, so it
 * follows handler registrations without any state of its own.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Monitors the handlers of a context node.
 */
public class HandlerNodeMonitorsGrouper extends AMonitorsGrouper<HandlerNodeMonitor> {

    /** The timed steps of the handlers. */
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = { ProcessingStepTiming.IMPACT, ProcessingStepTiming.RETRIEVAL };

    /** The grouped context node. */
    protected final ContextNode<?> contextNode;

    /**
     * @param contextNode the context node whose handlers are grouped
     */
    public HandlerNodeMonitorsGrouper(ContextNode<?> contextNode) {
        this.contextNode = contextNode;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfRegisteredHandlers"));
    }

    /**
     * @return the number of handlers of the context node
     */
    public int getNbOfRegisteredHandlers() {
        // Read live from the context node, so this can exceed the number of children when some
        // handlers have no monitor.
        return contextNode.getNbOfRegisteredHandlers();
    }

    @Override
    public Map<String, HandlerNodeMonitor> getMonitoredChildren() {
        final Map<String, HandlerNodeMonitor> children = new TreeMap<>();
        // A handler whose monitor is null is left out; two handlers with the same plugin key share
        // one name, and the later one replaces the earlier.
        for (final IAggregatesContinuousHandlerInfo handlerInfo : contextNode.getRegisteredHandlers()) {
            final HandlerNodeMonitor monitor = contextNode.getHandlerMonitor(handlerInfo);
            if (monitor != null) {
                children.put("Handler-" + handlerInfo.getPluginKey(), monitor);
            }
        }
        return children;
    }

    @Override
    protected long getChildDuration(HandlerNodeMonitor child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        // Only IMPACT and RETRIEVAL are offered (see PROCESSING_STEP_TIMINGS); any other step
        // makes getDuration return -1.
        return child.getStatistics().getDuration(aggregationType, processingStepTiming);
    }

    @Override
    protected String getComponentType() {
        return "handlers";
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        return PROCESSING_STEP_TIMINGS;
    }

}
