package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;

import gnu.trove.map.TIntIntMap;

/**
 * Tells whether a partitioning made of a cartesian part and another part is implied by another
 * partitioning: only a partitioning of the same structure, once its fields are translated, implies it.
 *
 * @param <PartitioningT> the type of the implied partitioning
 */
public class SameStructureImplicationChecker<PartitioningT extends APartitioningWithCartesianAsSubPartitioning>
		extends APartitioningImplicationChecker<PartitioningT> {

	public SameStructureImplicationChecker(final PartitioningT implied, final TIntIntMap fieldMapping) {
		super(implied, fieldMapping);
	}

	protected boolean hasSameStructure(final IPartitioning partitioning) {
		if (partitioning.getClass() != this.impliedPartitioning.getClass()) {
			return false;
		}
		for (final int field : partitioning.getPartitioningFields()) {
			if (!this.fieldMapping.containsKey(field)) {
				return false;
			}
		}
		return partitioning.translate(this.fieldMapping).equals(this.impliedPartitioning);
	}

	@Override
	public Boolean visit(final ConstantPartitioning partitioning) {
		return false;
	}

	@Override
	public Boolean visit(final SinglePartitioning partitioning) {
		return false;
	}

	@Override
	public Boolean visit(final CartesianProductPartitioning partitioning) {
		return false;
	}

	@Override
	public Boolean visit(final HierarchicalPartitioning partitioning) {
		return hasSameStructure(partitioning);
	}

	@Override
	public Boolean visit(final MultipleFieldsModuloPartitioning partitioning) {
		return hasSameStructure(partitioning);
	}

}
