package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitors a continuous handler in one context node.
 */
public class HandlerNodeMonitor implements IMonitoredComponent {

    /** The monitored handler. */
    protected final IAggregatesContinuousHandlerInfo handlerInfo;
    /** The context node of the handler. */
    protected final ContextNode<?> contextNode;
    /** The monitor of the handler across the contexts of its stream. */
    protected final CrossedContextContinuousHandlerMonitor crossedContextMonitor;
    /** The statistics of the handler in the context node. */
    protected final HandlerNodeStatistics statistics = new HandlerNodeStatistics();

    /**
     * @param handlerInfo the monitored handler
     * @param contextNode the context node of the handler
     * @param crossedContextMonitor the monitor of the handler across the contexts
     */
    public HandlerNodeMonitor(IAggregatesContinuousHandlerInfo handlerInfo, ContextNode<?> contextNode,
            CrossedContextContinuousHandlerMonitor crossedContextMonitor) {
        this.handlerInfo = handlerInfo;
        this.contextNode = contextNode;
        this.crossedContextMonitor = crossedContextMonitor;
        if (contextNode.getStatistics().isEnabled()) {
            statistics.enableAll();
        }
    }

    /**
     * @return the monitored handler
     */
    public IAggregatesContinuousHandlerInfo getHandlerInfo() {
        return handlerInfo;
    }

    /**
     * @return the monitor of the handler across the contexts of its stream
     */
    public CrossedContextContinuousHandlerMonitor getCrossedContextMonitor() {
        return crossedContextMonitor;
    }

    /**
     * Records the time spent computing the impact of an event on a location.
     *
     * @param event the event in progress
     * @param location the location
     * @param duration the duration, in nanoseconds
     */
    public void recordEntryComputeImpactsTime(Object event, ILocation location, long duration) {
        statistics.recordEntryComputeImpactsTime(event, location, duration);
    }

    /**
     * @return the plugin key of the handler
     */
    public String getPluginKey() {
        return handlerInfo.getPluginKey();
    }

    /**
     * @return the number of entries of the context node that the handler serves
     */
    public int getNbOfEntries() {
        return contextNode.getHandlerEntries(handlerInfo).length;
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("PluginKey"), new Property("NbOfEntries"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Collections.emptyList();
    }

    @Override
    public HandlerNodeStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

    @Override
    public String toString() {
        return "HandlerNodeMonitor [handler=" + handlerInfo + "]";
    }

}
