package com.syvirel.fwk.monitoring.impl;

import java.util.Set;

/**
 * Monitor of a throughput: the recorded quantities per second since the first record after a
 * reset.
 */
public class ThroughputMonitor extends AbstractMonitor {

	/** Key of the throughput per second ({@link Double}) */
	public static final String THROUGHPUT = "THROUGHPUT";

	/** Time of the first record, in nanoseconds, or -1 */
	protected long start = -1;

	/** Total of the recorded quantities */
	protected long total;

	/**
	 * @param name The name of the monitor
	 */
	public ThroughputMonitor(String name) {
		super(name);
	}

	/**
	 * Records a quantity.
	 *
	 * @param quantity The quantity
	 */
	public synchronized void record(long quantity) {
		if (start < 0) {
			start = System.nanoTime();
		}
		total += quantity;
	}

	@Override
	public Set<String> getSupportedKeys() {
		return Set.of(THROUGHPUT);
	}

	@Override
	public Class<?> getIndicatorClass(String key) {
		return Double.class;
	}

	@Override
	public synchronized Object getIndicator(String key) {
		if (!THROUGHPUT.equals(key)) {
			return null;
		} else if (start < 0) {
			return 0d;
		}
		final long elapsed = System.nanoTime() - start;
		return elapsed <= 0 ? 0d : total * 1e9 / elapsed;
	}

	@Override
	public synchronized void reset() {
		start = -1;
		total = 0;
	}

}
