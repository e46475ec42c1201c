/*
 * Wraps one multi-GetAggregates notification query as a leaf monitoring component: its only
 * attribute is the query name, it has no operations or children, and it owns a statistics object,
 * created disabled, that records update publication durations and the latest published event.
 */
package com.syvirel.biz.pivot.query.monitoring.impl;

import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitors a multi-GetAggregates notification continuous query.
 */
public class MultiGetAggregatesNotificationContinuousQueryMonitor implements IMonitoredComponent {

    /** The monitored query. */
    protected final IMultiGetAggregatesNotificationContinuousQuery query;
    /** The statistics of the query. */
    protected final MultiGetAggregatesNotificationContinuousQueryStatistics statistics = new MultiGetAggregatesNotificationContinuousQueryStatistics();

    /**
     * @param query the monitored query
     */
    public MultiGetAggregatesNotificationContinuousQueryMonitor(IMultiGetAggregatesNotificationContinuousQuery query) {
        this.query = query;
    }

    /**
     * @return the monitored query
     */
    public IMultiGetAggregatesNotificationContinuousQuery getQuery() {
        return query;
    }

    /**
     * @return the name of the monitored query
     */
    public String getQueryName() {
        // Read from the query on each call rather than cached, so a renamed query shows its
        // current name.
        return query.getName();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        return List.of(new Property("QueryName"));
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return Collections.emptyList();
    }

    @Override
    public MultiGetAggregatesNotificationContinuousQueryStatistics getStatistics() {
        // The same instance is returned on every call, so durations recorded through it accumulate
        // here.
        return statistics;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        return Collections.emptyMap();
    }

}
