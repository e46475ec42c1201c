package com.selsaren.monitoring.statistic.memory.impl;

/**
 * The memory statistic of a chunk.
 */
public class ChunkStatistic extends AMemoryStatistic {

	private static final long serialVersionUID = 1L;

	/**
	 * Builder of {@link ChunkStatistic}.
	 */
	public static class Builder extends ABuilder<ChunkStatistic> {

		/** Constructor. */
		public Builder() {
			super(new ChunkStatistic());
		}
	}

}
