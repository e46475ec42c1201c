package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;

/**
 * Monitors the GetAggregates continuous queries registered on a stream node.
 */
public class StreamContinuousQueryNodeMonitorsGrouper extends ContinuousQueryNodeMonitorsGrouper {

    /**
     * @param streamNode the stream node whose queries are grouped
     */
    public StreamContinuousQueryNodeMonitorsGrouper(StreamNode<?> streamNode) {
        super(streamNode::getContinuousGAQMonitors);
    }

}
