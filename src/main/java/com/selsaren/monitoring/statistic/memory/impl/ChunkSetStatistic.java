package com.selsaren.monitoring.statistic.memory.impl;

/**
 * The memory statistic of a chunk set.
 */
public class ChunkSetStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link ChunkSetStatistic}.
	 */
	public static class Builder extends ABuilder<ChunkSetStatistic> {

		/** Constructor. */
		public Builder() {
			super(new ChunkSetStatistic());
		}
	}

}
