package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;

import gnu.trove.set.TIntSet;

/**
 * Abstract class for derived classes to calculate a set of ids of the original partitions.
 * See {@link IPartitioningVisitor} for more information.
 *
 * Reduced partitioning of {@link #originalPartitioning} may or may not be implemented.
 *
 * @param <PartitioningT> type of {@link #originalPartitioning}.
 */
public abstract class AOriginalPartitionRetriever<PartitioningT>
  implements IPartitioningVisitor<TIntSet> {

	/** The original partitioning whose partitions are to be found */
	protected final PartitioningT originalPartitioning;

	/** The id of the reduced partition */
	protected final int reducedPartitionId;

	/**
	 * Constructor.
	 * @param implied
	 * @param reducedPartId
	 */
	protected AOriginalPartitionRetriever(final PartitioningT implied, final int reducedPartId) {
		originalPartitioning = implied;
		reducedPartitionId = reducedPartId;
	}

	// Reduced partitionings that have not been implemented

	@Override
	public TIntSet visit(final com.selsaren.store.part.impl.SinglePartitioning reducedPartitioning) {
		// By default every reduced partitioning type throws, so a subclass supports a reduced type
		// only by overriding its visit method.
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(final CartesianProductPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(final HierarchicalPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(final com.selsaren.store.part.impl.MultipleFieldsModuloPartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}

	@Override
	public TIntSet visit(final com.selsaren.store.part.impl.AdaptivePartitioning reducedPartitioning) {
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}


	// Unknown
	@Override
	public TIntSet visitOthers(final IPartitioning reducedPartitioning) {
		// Any partitioning type not listed above ends here and throws as well.
		return throwCannotGetOriginalPartitionIds(reducedPartitioning);
	}


	/**
	 * Throws an {@link IllegalArgumentException} stating that the given partitioning can not be a reduced partitioning of {@link #originalPartitioning}.
	 * @param reducedPartitioning The given partitioning.
	 * @return Nothing ; exception is thrown.
	 */
	protected TIntSet throwCannotGetOriginalPartitionIds(final IPartitioning reducedPartitioning) throws IllegalArgumentException {
		// The message is built from the toString of both partitionings.
		throw new IllegalArgumentException("The " + reducedPartitioning + " can not be a reduced partitioning of " + originalPartitioning + ".");
	}
}
