package com.ixdaro.desc.build;

/**
 * The three caching restrictions each return this type, so they chain in any order. Because it
 * extends ICanBuildCubeDescription, the cube can be built or configured further after any of them.
 */
public interface IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> extends ICanBuildCubeDescription<DescriptionT> {

	/**
	 * Only keep cached the aggregates associated with the listed measures. Any other cached aggregate is evicted.
	 * <p>
	 * An aggregate of the cache is associated with 1+ measures if it stores the data of the measures, ie if evicting
	 * this aggregate data of the measure would be removed.
	 * An aggregate stores only the measures of which it is queried, and those stored on its descendant
	 */
	IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyMeasures(String... measures);

	/**
	 * Only keep cached the aggregates <b>not</b> associated with the listed measures. Any other cached aggregate is
	 * evicted.
	 * <p>
	 * An aggregate of the cache is associated with 1+ measures if it stores the data of the measures, ie if evicting
	 * this aggregate data of the measure would be removed.
	 * An aggregate stores only the measures of which it is queried, and those stored on its descendant
	 */
	IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingAllMeasuresBut(String... measures);

	/**
	 * Only keep cached the aggregates associated with the listed branches. Any other cached aggregate is evicted.
	 */
	IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> cachingOnlyBranches(String... branches);

	/**
	 * Builder of an {@link IAggregatesCacheDescription}
	 */
	interface AggregatesCacheDescriptionBuilder<DescriptionT> {

		/**
		 * Set the size (ie the maximum number of partitioned aggregates) retained in the cache
		 */
		IAggregatesCacheDescriptionCompleteBuilder<DescriptionT> withSize(int size);

		/**
		 * Disable this cache
		 */
		default ICanBuildCubeDescription<DescriptionT> disabled() {
			// A size of -1 means the cache is disabled. The result is narrowed to
			// ICanBuildCubeDescription, so no measure or branch restriction can follow a disabled
			// cache.
			return this.withSize(-1);
		}
	}
}
