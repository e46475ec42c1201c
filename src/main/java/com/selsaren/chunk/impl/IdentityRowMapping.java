package com.selsaren.chunk.impl;

import com.selsaren.chunk.IRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * The class is a row mapping which store nothing and return the parameter of a
 * <code>get(int)</code> call.
 *
 */
public class IdentityRowMapping implements IRowMapping {

	/**
	 * This is a single shared instance, since the constructor is private.
	 */
	public static final IdentityRowMapping INSTANCE = new IdentityRowMapping();

	private IdentityRowMapping() {
		// Nothing to do
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder().withCreatorClasses(getClass()).build();
	}

	@Override
	public int get(int row) {
		return row;
	}

	@Override
	public int getOrDefault(int row, int defaultValue) {
		// The default is never returned, because every row maps to itself.
		return row;
	}

	@Override
	public int size() {
		// No size is defined, so callers must recognise this instance before asking for a size.
		throw new UnsupportedOperationException("IdenticalRowMapping is only used as a marker");
	}

	@Override
	public Runnable destroy() {
		// Nothing is stored, so there is nothing to release.
		return ActiveCollector.EMPTY_CLEANER;
	}

}
