package com.syvirel.fwk.monitoring.impl;

import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;

/**
 * Monitor of counters, one per name.
 */
public class CounterMonitor extends AbstractMonitor {

	/** Key of the counters as an array of <code>name: count</code> ({@link String}[]) */
	public static final String ARRAY = "ARRAY";
	/** Key of the counters as a map of the counts by name ({@link Map}) */
	public static final String MAP = "MAP";

	/** The supported keys */
	protected static final Set<String> KEYS = Set.of(ARRAY, MAP);

	/** The counters by name */
	protected final Map<String, LongAdder> counters = new ConcurrentHashMap<>();

	/** The names of the counters that exist from the start */
	protected final String[] initialCounters;

	/**
	 * @param name The name of the monitor
	 * @param initialCounters The names of the counters that exist from the start, at 0
	 */
	public CounterMonitor(String name, String... initialCounters) {
		super(name);
		this.initialCounters = initialCounters;
		reset();
	}

	/**
	 * Increments a counter, created if needed.
	 *
	 * @param counter The name of the counter
	 * @param increment The increment
	 */
	public void increment(String counter, long increment) {
		counters.computeIfAbsent(counter, k -> new LongAdder()).add(increment);
	}

	/**
	 * @return The counts, by name, sorted by name
	 */
	protected Map<String, Long> snapshot() {
		final Map<String, Long> snapshot = new TreeMap<>();
		counters.forEach((k, v) -> snapshot.put(k, v.longValue()));
		return snapshot;
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		return ARRAY.equals(key) ? String[].class : Map.class;
	}

	@Override
	public Object getIndicator(String key) {
		if (MAP.equals(key)) {
			return snapshot();
		} else if (ARRAY.equals(key)) {
			return AbstractStatistics.convertResults(snapshot());
		}
		return null;
	}

	@Override
	public void reset() {
		counters.clear();
		for (final String counter : initialCounters) {
			counters.put(counter, new LongAdder());
		}
	}

}
