package com.selsaren.monitoring.statistic.memory.impl;

/**
 * The memory statistic of an index.
 */
public class IndexStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link IndexStatistic}.
	 */
	public static class Builder extends ABuilder<IndexStatistic> {

		/** Constructor. */
		public Builder() {
			super(new IndexStatistic());
		}
	}

}
