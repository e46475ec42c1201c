package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Monitors the aggregates cache of a pivot: the statistics shared by its successive versions, and
 * the cache of its latest version.
 */
public class AggregatesCacheMonitoring implements IMonitoredComponent {

	/** The operations. */
	protected static final List<IOperationInfo> OPERATIONS = List.of(
			new SimpleCallOperationInfo("resetStatistics", "Forget the recorded hits and misses"));

	/** The pivot. */
	protected final IMultiVersionActivePivot pivot;
	/** The statistics of the cache. */
	protected final AggregatesCacheStatistics statistics;

	/**
	 * @param pivot the pivot
	 * @param statistics the statistics of its cache
	 */
	public AggregatesCacheMonitoring(IMultiVersionActivePivot pivot, AggregatesCacheStatistics statistics) {
		this.pivot = pivot;
		this.statistics = statistics;
	}

	/**
	 * Forgets the recorded hits and misses.
	 */
	public void resetStatistics() {
		statistics.reset();
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Collections.emptyList();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return OPERATIONS;
	}

	@Override
	public IStatistics getStatistics() {
		return statistics;
	}

	/**
	 * The cache of the latest version, if it has one.
	 */
	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final IAggregatesCache<?> cache = ((ActivePivotVersion) pivot.getMostRecentVersion()).getAggregatesCache();
		return cache == null ? Collections.emptyMap() : Collections.singletonMap("LatestVersion", cache);
	}

}
