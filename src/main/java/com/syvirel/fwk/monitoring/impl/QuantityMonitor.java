package com.syvirel.fwk.monitoring.impl;

import java.util.Set;

/**
 * Monitor of quantities: counts the recorded quantities and gives their total, average, latest,
 * minimum and maximum.
 */
public class QuantityMonitor extends AbstractMonitor {

	/** Key of the number of recorded quantities ({@link Long}) */
	public static final String COUNT = "COUNT";
	/** Key of the total of the quantities ({@link Long}) */
	public static final String TOTAL = "TOTAL";
	/** Key of the average of the quantities ({@link Double}, 0 when none) */
	public static final String AVG = "AVG";
	/** Key of the latest quantity ({@link Long}) */
	public static final String LATEST = "LATEST";
	/** Key of the minimum quantity ({@link Long}, 0 when none) */
	public static final String MIN = "MIN";
	/** Key of the maximum quantity ({@link Long}, 0 when none) */
	public static final String MAX = "MAX";

	/** The supported keys */
	protected static final Set<String> KEYS = Set.of(COUNT, TOTAL, AVG, LATEST, MIN, MAX);

	/** Number of recorded quantities */
	protected long count;
	/** Total of the quantities */
	protected long total;
	/** Latest quantity */
	protected long latest;
	/** Minimum quantity */
	protected long min;
	/** Maximum quantity */
	protected long max;

	/**
	 * @param name The name of the monitor
	 */
	public QuantityMonitor(String name) {
		super(name);
	}

	/**
	 * Records a quantity.
	 *
	 * @param quantity The quantity
	 */
	public synchronized void record(long quantity) {
		if (count == 0) {
			min = quantity;
			max = quantity;
		} else {
			min = Math.min(min, quantity);
			max = Math.max(max, quantity);
		}
		++count;
		total += quantity;
		latest = quantity;
	}

	@Override
	public Set<String> getSupportedKeys() {
		return KEYS;
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		return AVG.equals(key) ? Double.class : Long.class;
	}

	@Override
	public synchronized Object getIndicator(String key) {
		switch (key) {
		case COUNT:
			return count;
		case TOTAL:
			return total;
		case AVG:
			return count == 0 ? 0d : (double) total / count;
		case LATEST:
			return latest;
		case MIN:
			return min;
		case MAX:
			return max;
		default:
			return null;
		}
	}

	@Override
	public synchronized void reset() {
		count = 0;
		total = 0;
		latest = 0;
		min = 0;
		max = 0;
	}

}
