package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors a continuous handler of a stream across the context nodes it serves.
 */
public class CrossedContextContinuousHandlerMonitor implements IMonitoredComponent {

    /** The monitored handler. */
    protected final IAggregatesContinuousHandlerInfo handlerInfo;
    /** The stream node of the handler. */
    protected final StreamNode<?> streamNode;
    /** The monitors of the handler, per context group id. */
    protected final Map<Integer, HandlerNodeMonitor> handlerNodes = new ConcurrentHashMap<>();
    /** The number of impact computations finished in a context. */
    protected final AtomicLong nbOfComputeImpacts = new AtomicLong();
    /** The number of retrieval plannings finished in a context. */
    protected final AtomicLong nbOfPlanRetrievals = new AtomicLong();

    /**
     * @param handlerInfo the monitored handler
     * @param streamNode the stream node of the handler
     */
    public CrossedContextContinuousHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo, StreamNode<?> streamNode) {
        this.handlerInfo = handlerInfo;
        this.streamNode = streamNode;
    }

    /**
     * @param contextGroupId the id of the context group
     * @param handlerNodeMonitor the monitor of the handler in that context
     */
    public void registerHandlerNode(int contextGroupId, HandlerNodeMonitor handlerNodeMonitor) {
        handlerNodes.put(contextGroupId, handlerNodeMonitor);
    }

    /**
     * @param contextGroupId the id of the context group the handler no longer serves
     */
    public void unregisterHandlerNode(int contextGroupId) {
        handlerNodes.remove(contextGroupId);
    }

    /**
     * @param contextGroupId the context group whose impact computations are finished
     */
    public void onComputeImpactsFinished(int contextGroupId) {
        nbOfComputeImpacts.incrementAndGet();
    }

    /**
     * @param contextGroupId the context group whose retrievals are planned
     */
    public void onPlanRetrievalsFinished(int contextGroupId) {
        nbOfPlanRetrievals.incrementAndGet();
    }

    /**
     * @return the number of impact computations finished in a context
     */
    public long getNbOfComputeImpacts() {
        return nbOfComputeImpacts.get();
    }

    /**
     * @return the number of retrieval plannings finished in a context
     */
    public long getNbOfPlanRetrievals() {
        return nbOfPlanRetrievals.get();
    }

    /**
     * @return the number of context nodes the handler serves
     */
    public int getNbOfContextNodes() {
        return handlerNodes.size();
    }

    /**
     * @param aggregationType how the durations are aggregated
     * @param processingStepTiming the step
     * @return the sum, over the contexts, of the durations of the step, -1 if the step is not timed
     */
    public long getDuration(TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        long total = -1;
        for (final HandlerNodeMonitor node : handlerNodes.values()) {
            final long duration = node.getStatistics().getDuration(aggregationType, processingStepTiming);
            if (duration >= 0) {
                total = Math.max(total, 0) + duration;
            }
        }
        return total;
    }

    /**
     * Writes the durations of the latest event of the handler.
     *
     * @param sb the builder to write into
     */
    public void reportLastEventStatistics(StringBuilder sb) {
        sb.append(String.format("%s: %s\n", "Handler", handlerInfo.getPluginKey()))
                .append(String.format("%s: %d ms\n", "Compute impacts - latest (ms)",
                        Math.max(0, getDuration(TimingAggregationType.LATEST, ProcessingStepTiming.IMPACT))))
                .append(String.format("%s: %d ms\n", "Plan retrievals - latest (ms)",
                        Math.max(0, getDuration(TimingAggregationType.LATEST, ProcessingStepTiming.RETRIEVAL))));
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfContextNodes"), new Property("NbOfComputeImpacts"), new Property("NbOfPlanRetrievals"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Collections.emptyList();
    }

    @Override
    public IStatistics getStatistics() {
        return null;
    }

    @Override
    public Map<String, HandlerNodeMonitor> getMonitoredChildren() {
        final Map<String, HandlerNodeMonitor> children = new TreeMap<>();
        handlerNodes.forEach((contextGroupId, node) -> children.put("Context-" + contextGroupId, node));
        return children;
    }

    @Override
    public String toString() {
        return "CrossedContextContinuousHandlerMonitor [handler=" + handlerInfo + ", stream=" + streamNode.getStream().getType() + "]";
    }

}
