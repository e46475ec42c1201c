package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.map.TIntIntMap;

/**
 * Computes the partition of a partitioning made of a cartesian part and another part implied by a
 * partition of a partitioning of the same structure: the coordinates are the same, reordered along the
 * translated fields.
 *
 * @param <PartitioningT> the type of the implied partitioning
 */
public class SameStructureImpliedPartitionRetriever<PartitioningT extends APartitioningWithCartesianAsSubPartitioning>
		extends AImpliedPartitionRetriever<PartitioningT> {

	public SameStructureImpliedPartitionRetriever(final PartitioningT implied, final TIntIntMap fieldMapping, final int implyingPartitionId) {
		super(implied, fieldMapping, implyingPartitionId);
	}

	protected Integer retrieve(final APartitioningWithCartesianAsSubPartitioning other) {
		if (!this.impliedPartitioning.isImpliedBy(other, this.fieldMapping)) {
			return throwCannotGetImpliedPartition(other);
		}
		final int[] otherFields = other.getPartitioningFields();
		final int[] otherCoordinates = other.getPartitionCoordinates(this.implyingPartitionId);
		final int[] fields = this.impliedPartitioning.getPartitioningFields();
		final int[] coordinates = new int[fields.length];
		for (int i = 0; i < otherFields.length; i++) {
			coordinates[QfsArrays.indexOf(fields, this.fieldMapping.get(otherFields[i]))] = otherCoordinates[i];
		}
		return this.impliedPartitioning.getOrMapPartitionId(coordinates);
	}

	@Override
	public Integer visit(final ConstantPartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

	@Override
	public Integer visit(final SinglePartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

	@Override
	public Integer visit(final CartesianProductPartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

	@Override
	public Integer visit(final HierarchicalPartitioning partitioning) {
		return retrieve(partitioning);
	}

	@Override
	public Integer visit(final MultipleFieldsModuloPartitioning partitioning) {
		return retrieve(partitioning);
	}

	@Override
	public Integer visitOthers(final IPartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

}
