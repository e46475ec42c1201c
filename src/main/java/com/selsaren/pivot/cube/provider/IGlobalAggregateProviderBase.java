package com.selsaren.pivot.cube.provider;

import com.selsaren.pivot.cube.provider.partition.impl.ProviderPartitioningFormat;
import com.selsaren.store.part.IPartitioning;

/**
 * An {@link IAggregateProviderBase} whose data is organized according to its {@link #getPartitioning() partitioning}.
 */
public interface IGlobalAggregateProviderBase extends IAggregateProviderBase {
	
	/**
	 * @return the partitioning of this provider
	 */
	IPartitioning getPartitioning();
	
	/**
	 * @return a human-readable description for {@link #getPartitioning() this provider's partitioning}.
	 */
	default String getPartitioningDescription() {
		final var partitioning = getPartitioning();
		// A new format is built on every call from the current hierarchical mapping, so partition
		// values are rendered in terms of the cube's levels.
		final var partitionRecordFormat = new ProviderPartitioningFormat(getHierarchicalMapping());
		return partitioning.toHumanString(partitionRecordFormat);
	}
	
}
