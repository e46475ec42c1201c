package com.selsaren.monitoring.statistic.memory.impl;

/**
 * The memory statistic of a dictionary.
 */
public class DictionaryStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link DictionaryStatistic}.
	 */
	public static class Builder extends ABuilder<DictionaryStatistic> {

		/** Constructor. */
		public Builder() {
			super(new DictionaryStatistic());
		}
	}

}
