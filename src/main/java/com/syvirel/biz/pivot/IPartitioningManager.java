package com.syvirel.biz.pivot;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;

import gnu.trove.map.TIntIntMap;

import java.util.Collection;

/**
 * Managers the creation of partitionings.
 *
 */
public interface IPartitioningManager {
	/**
	 * Creates a partitioning from a partitioning description
	 *
	 * @param description the partitioning description
	 * @param aggregateProvider the aggregate provider for which the
	 *        partitioning is created
	 * @param creationContext the context in which this creation happens
	 * @return the create partitioning
	 */
	public IPartitioning createPartitioning(final IPartitioningDescription description,
			final IAggregateProviderBase aggregateProvider, final AggregateProviderCreationContext creationContext);

	/**
	 * Creates a translated partitioning from a source partitioning
	 *
	 * @param sourcePartitioning the partitioning from which to create the
	 *        translated partitioning
	 * @param translation the index translation
	 * @param allowMapToFullDomainValue if the translation could map to a
	 *        {@link IPartitioningDescription#FULL_DOMAIN_VALUE} value represented by -1
	 * @return the created partitioning or null if the partitioning could not be translated
	 */
	IPartitioning createTranslatedPartitioning(IPartitioning sourcePartitioning, TIntIntMap translation,
			boolean allowMapToFullDomainValue);

	/**
	 * Adapts a partitioning snapshot to a translated set of fields.
	 *
	 * @param sourcePartitioningSnapshot the partitioning from which to create the
	 *        adapted partitioning
	 * @param translation the index translation
 	 * @param allowMapToFullDomainValue if the translation could map to a
	 *        {@link IPartitioningDescription#FULL_DOMAIN_VALUE} value represented by -1
 	 * @return the snapshot adapted to the new fields, or {@code null} if one of the fields was not present in the
	 *         original partitioning; or the given partitioning snapshot did not contain any field to translate
	 */
	IPartitioningSnapshot adaptPartitioningToFields(IPartitioningSnapshot sourcePartitioningSnapshot, int[] translation,
			boolean allowMapToFullDomainValue);

	/**
	 * Gets the partitioning snapshot corresponding to the greatest partitioning
	 * of all given snapshots on the given hierarchy fields indices.
	 *
	 * @param snapshots the list of partitioning snapshots
	 * @param fieldsToFind the fields on which to compute the greatest common
	 *        partitioning
	 * @return the greatest partitioning snapshot, or {@code null} if no common partitioning was found
	 */
	IPartitioningSnapshot computeGreatestPartitioning(Collection<? extends IPartitioningSnapshot> snapshots,
            int[] fieldsToFind);
}
