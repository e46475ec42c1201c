package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import java.util.concurrent.atomic.LongAdder;

/**
 * The statistics of the aggregates cache of a pivot: its hits and misses since the last reset.
 */
public class AggregatesCacheStatistics extends AbstractStatistics {

	/** Name of the statistic counting the hits. */
	public static final String HITS = "Hits";
	/** Name of the statistic counting the misses. */
	public static final String MISSES = "Misses";
	/** Name of the statistic giving the ratio of hits, in percents. */
	public static final String HIT_RATIO = "HitRatio";

	/** The hits. */
	protected final LongAdder hits = new LongAdder();
	/** The misses. */
	protected final LongAdder misses = new LongAdder();

	/**
	 * Creates the statistics, enabled.
	 */
	public AggregatesCacheStatistics() {
		super("AggregatesCache");
		registerStandaloneStatistic(HITS);
		registerStandaloneStatistic(MISSES);
		registerStandaloneStatistic(HIT_RATIO);
		enableAll();
	}

	/** Records a value found in the cache. */
	public void recordCacheHit() {
		hits.increment();
	}

	/** Records a value not found in the cache. */
	public void recordCacheMiss() {
		misses.increment();
	}

	/** Forgets the recorded hits and misses. */
	public void reset() {
		hits.reset();
		misses.reset();
	}

	/**
	 * @return the number of hits
	 */
	public long getHits() {
		return hits.sum();
	}

	/**
	 * @return the number of misses
	 */
	public long getMisses() {
		return misses.sum();
	}

	/**
	 * @return the percentage of lookups found in the cache, {@code 0} without lookup
	 */
	public double getHitRatio() {
		final long h = hits.sum();
		final long total = h + misses.sum();
		return total == 0 ? 0d : 100d * h / total;
	}

	@Override
	public Class<?> getType(String statisticName) {
		return HIT_RATIO.equals(statisticName) ? Double.class : Long.class;
	}

	@Override
	protected Object getValue(String statisticName) {
		switch (statisticName) {
		case HITS:
			return getHits();
		case MISSES:
			return getMisses();
		case HIT_RATIO:
			return getHitRatio();
		default:
			return null;
		}
	}

}
