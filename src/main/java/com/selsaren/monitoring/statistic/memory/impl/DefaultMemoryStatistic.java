package com.selsaren.monitoring.statistic.memory.impl;

/**
 * A generic memory statistic.
 */
public class DefaultMemoryStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link DefaultMemoryStatistic}.
	 */
	public static class Builder extends ABuilder<DefaultMemoryStatistic> {

		/** Constructor. */
		public Builder() {
			super(new DefaultMemoryStatistic());
		}
	}

}
