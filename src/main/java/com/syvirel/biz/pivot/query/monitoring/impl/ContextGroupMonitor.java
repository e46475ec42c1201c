package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Monitors a context group of the continuous queries: its context nodes, one per stream, and its
 * queries across these streams.
 */
public class ContextGroupMonitor implements IMonitoredComponent {

    /** The id of the context group. */
    protected final int contextGroupId;
    /** The context nodes of the group, per stream type. */
    protected final Map<String, ContextNode<?>> contextNodes = new ConcurrentHashMap<>();
    /** The monitors of the queries of the group, per query name. */
    protected final Map<String, GetAggregatesContinuousQueryMonitor> queryMonitors = new ConcurrentHashMap<>();
    /** The number of registrations finished. */
    protected final AtomicLong nbOfRegistrations = new AtomicLong();
    /** The number of unregistrations finished. */
    protected final AtomicLong nbOfUnregistrations = new AtomicLong();
    /** The number of events processed. */
    protected final AtomicLong nbOfEvents = new AtomicLong();

    /**
     * @param contextGroupId the id of the context group
     */
    public ContextGroupMonitor(int contextGroupId) {
        this.contextGroupId = contextGroupId;
    }

    /**
     * @return the id of the context group
     */
    public int getContextGroupId() {
        return contextGroupId;
    }

    /**
     * @param queryName the name of a query
     * @return the monitor of the query in this group, created if needed
     */
    public GetAggregatesContinuousQueryMonitor getContinuousGAQMonitor(String queryName) {
        return queryMonitors.computeIfAbsent(queryName, GetAggregatesContinuousQueryMonitor::new);
    }

    /**
     * @param streamType the type of the stream of the node
     * @param contextNode the context node of the group for that stream
     */
    public void registerContextNode(String streamType, ContextNode<?> contextNode) {
        contextNodes.put(streamType, contextNode);
    }

    /**
     * @param streamType the type of the stream whose node is removed
     */
    public void unregisterContextNode(String streamType) {
        contextNodes.remove(streamType);
    }

    /**
     * @param streamType the stream on which a registration finished
     */
    public void onRegistrationFinished(String streamType) {
        nbOfRegistrations.incrementAndGet();
    }

    /**
     * Counts an unregistration, and drops the monitors of the queries left on no stream.
     *
     * @param streamType the stream on which an unregistration finished
     */
    public void onUnregistrationFinished(String streamType) {
        nbOfUnregistrations.incrementAndGet();
        queryMonitors.values().removeIf(GetAggregatesContinuousQueryMonitor::isEmpty);
    }

    /**
     * @param streamType the stream whose event was processed
     */
    public void onEventProcessed(String streamType) {
        nbOfEvents.incrementAndGet();
    }

    /**
     * @return the number of context nodes of the group
     */
    public int getNbOfContextNodes() {
        return contextNodes.size();
    }

    /**
     * @return the number of queries of the group
     */
    public int getNbOfContinuousQueries() {
        return queryMonitors.size();
    }

    /**
     * @return the number of registrations finished
     */
    public long getNbOfRegistrations() {
        return nbOfRegistrations.get();
    }

    /**
     * @return the number of unregistrations finished
     */
    public long getNbOfUnregistrations() {
        return nbOfUnregistrations.get();
    }

    /**
     * @return the number of events processed
     */
    public long getNbOfEvents() {
        return nbOfEvents.get();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("ContextGroupId"), new Property("NbOfContextNodes"), new Property("NbOfContinuousQueries"),
                new Property("NbOfRegistrations"), new Property("NbOfUnregistrations"), new Property("NbOfEvents"));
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
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
        new TreeMap<>(contextNodes).forEach((streamType, node) -> children.put("Stream-" + streamType, node));
        new TreeMap<>(queryMonitors).forEach((name, monitor) -> children.put("GAQ-" + name, monitor));
        return children;
    }

}
