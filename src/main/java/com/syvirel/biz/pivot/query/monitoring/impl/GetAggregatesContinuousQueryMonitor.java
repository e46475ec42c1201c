package com.syvirel.biz.pivot.query.monitoring.impl;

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

/**
 * Monitors a GetAggregates continuous query of a context group across the streams it listens to.
 */
public class GetAggregatesContinuousQueryMonitor implements IMonitoredComponent {

    /** The name of the monitored query. */
    protected final String queryName;
    /** The monitors of the query, per stream type. */
    protected final Map<String, ContinuousQueryNodeMonitor> queryNodes = new ConcurrentHashMap<>();

    /**
     * @param queryName the name of the monitored query
     */
    public GetAggregatesContinuousQueryMonitor(String queryName) {
        this.queryName = queryName;
    }

    /**
     * @param streamType the type of a stream the query listens to
     * @param queryNodeMonitor the monitor of the query in that stream
     */
    public void registerContinuousQueryNode(String streamType, ContinuousQueryNodeMonitor queryNodeMonitor) {
        queryNodes.put(streamType, queryNodeMonitor);
    }

    /**
     * @param streamType the type of a stream the query no longer listens to
     */
    public void unregisterContinuousQueryNode(String streamType) {
        queryNodes.remove(streamType);
    }

    /**
     * @return the name of the monitored query
     */
    public String getQueryName() {
        return queryName;
    }

    /**
     * @return the number of streams the query listens to
     */
    public int getNbOfStreams() {
        return queryNodes.size();
    }

    /**
     * @return <code>true</code> if the query listens to no stream
     */
    public boolean isEmpty() {
        return queryNodes.isEmpty();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("QueryName"), new Property("NbOfStreams"));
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
    public Map<String, ContinuousQueryNodeMonitor> getMonitoredChildren() {
        final Map<String, ContinuousQueryNodeMonitor> children = new TreeMap<>();
        queryNodes.forEach((streamType, node) -> children.put("Stream-" + streamType, node));
        return children;
    }

}
