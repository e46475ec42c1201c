package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import java.util.List;
import java.util.Map;

/**
 * Monitors the context nodes of a stream node.
 *
 * @param <EventT> the type of the events of the stream
 */
public class ContextNodesGrouper<EventT> extends AMonitorsGrouper<ContextNode<EventT>> {

    /** The timed steps of the context nodes. */
    protected static final ProcessingStepTiming[] PROCESSING_STEP_TIMINGS = { ProcessingStepTiming.EVENT, ProcessingStepTiming.RETRIEVAL };

    /** The grouped stream node. */
    protected final StreamNode<EventT> streamNode;

    /**
     * @param streamNode the stream node whose context nodes are grouped
     */
    public ContextNodesGrouper(StreamNode<EventT> streamNode) {
        this.streamNode = streamNode;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("NbOfContextNodes"));
    }

    /**
     * @return the number of context nodes of the stream
     */
    public int getNbOfContextNodes() {
        return streamNode.getNbOfContextNodes();
    }

    @Override
    public Map<String, ContextNode<EventT>> getMonitoredChildren() {
        return streamNode.getContextNodes();
    }

    @Override
    protected long getChildDuration(ContextNode<EventT> child, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
        return child.getStatistics().getDuration(aggregationType, processingStepTiming);
    }

    @Override
    protected String getComponentType() {
        return "contexts";
    }

    @Override
    protected ProcessingStepTiming[] getAvailableProcessingStepTiming() {
        return PROCESSING_STEP_TIMINGS;
    }

}
