package com.selsaren.monitoring.statistic.memory.impl;

/**
 * The memory statistic of a reference between two stores.
 */
public class ReferenceStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link ReferenceStatistic}.
	 */
	public static class Builder extends ABuilder<ReferenceStatistic> {

		/** Constructor. */
		public Builder() {
			super(new ReferenceStatistic());
		}
	}

}
