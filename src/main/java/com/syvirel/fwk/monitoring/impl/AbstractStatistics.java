package com.syvirel.fwk.monitoring.impl;

import com.syvirel.fwk.monitoring.IStatistics;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the statistics. A statistic is either an indicator of a registered monitor, or a
 * standalone statistic whose value {@link #getValue(String)} computes. The monitors are disabled
 * until they are enabled by name.
 */
public abstract class AbstractStatistics implements IStatistics {

	/** The name of the statistics */
	protected final String name;

	/** The monitors, by name */
	protected final Map<String, AbstractMonitor> monitors = new ConcurrentHashMap<>();

	/** The monitored statistics: their monitor and key, by statistic name */
	protected final Map<String, Object[]> statistics = Collections.synchronizedMap(new LinkedHashMap<>());

	/** The names of the enabled monitors */
	protected final Set<String> enabledMonitors = ConcurrentHashMap.newKeySet();

	/** Whether all the statistics are enabled */
	protected volatile boolean allEnabled;

	/**
	 * @param name The name of the statistics
	 */
	public AbstractStatistics(String name) {
		this.name = name;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Registers a statistic read on an indicator of a monitor.
	 *
	 * @param monitor The monitor
	 * @param key The key of the indicator
	 * @param statisticName The name of the statistic
	 */
	protected void registerMonitoredStatistic(AbstractMonitor monitor, String key, String statisticName) {
		monitors.put(monitor.getName(), monitor);
		statistics.put(statisticName, new Object[] { monitor, key });
	}

	/**
	 * Registers a statistic computed by {@link #getValue(String)}.
	 *
	 * @param statisticName The name of the statistic
	 */
	protected void registerStandaloneStatistic(String statisticName) {
		statistics.put(statisticName, new Object[] { null, null });
	}

	@Override
	public Set<String> getStatisticNames() {
		synchronized (statistics) {
			return Set.copyOf(statistics.keySet());
		}
	}

	@Override
	public Class<?> getType(String statisticName) {
		final Object[] statistic = statistics.get(statisticName);
		return statistic == null || statistic[0] == null ? Object.class
				: ((AbstractMonitor) statistic[0]).getIndicatorClass((String) statistic[1]);
	}

	@Override
	public Object getStatistic(String statisticName) {
		final Object[] statistic = statistics.get(statisticName);
		if (statistic == null) {
			return null;
		} else if (statistic[0] != null) {
			return ((AbstractMonitor) statistic[0]).getIndicator((String) statistic[1]);
		}
		try {
			return getValue(statisticName);
		} catch (Exception e) {
			throw new IllegalStateException("Failed to compute the statistic " + statisticName + " of " + name, e);
		}
	}

	/**
	 * Computes a standalone statistic.
	 *
	 * @param statisticName The name of the statistic
	 * @return Its value, or <code>null</code> if it is unknown
	 * @throws Exception if the computation fails
	 */
	protected Object getValue(String statisticName) throws Exception {
		return null;
	}

	/**
	 * Enables a monitor, whose measures are reset.
	 *
	 * @param monitorName The name of the monitor
	 */
	public void enable(String monitorName) {
		final AbstractMonitor monitor = monitors.get(monitorName);
		if (monitor != null && enabledMonitors.add(monitorName)) {
			monitor.reset();
		}
	}

	/**
	 * Disables a monitor.
	 *
	 * @param monitorName The name of the monitor
	 */
	public void disable(String monitorName) {
		enabledMonitors.remove(monitorName);
		allEnabled = false;
	}

	/**
	 * Enables all the statistics and their monitors.
	 */
	public void enableAll() {
		for (final String monitorName : monitors.keySet()) {
			enable(monitorName);
		}
		allEnabled = true;
	}

	/**
	 * @param monitorName The name of a monitor
	 * @return <code>true</code> if the monitor is enabled
	 */
	public boolean isEnabled(String monitorName) {
		return enabledMonitors.contains(monitorName);
	}

	/**
	 * @return <code>true</code> if all the statistics are enabled, or at least one monitor
	 */
	@Override
	public boolean isEnabled() {
		return allEnabled || !enabledMonitors.isEmpty();
	}

	/**
	 * Converts counts by name into an array of <code>name: count</code>, sorted by name.
	 *
	 * @param results The counts by name
	 * @return The array
	 */
	public static String[] convertResults(Map<String, ? extends Number> results) {
		final Map<String, ? extends Number> sorted = new TreeMap<>(results);
		final String[] array = new String[sorted.size()];
		int i = 0;
		for (final Map.Entry<String, ? extends Number> entry : sorted.entrySet()) {
			array[i++] = entry.getKey() + ": " + entry.getValue();
		}
		return array;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [" + name + "]";
	}

}
