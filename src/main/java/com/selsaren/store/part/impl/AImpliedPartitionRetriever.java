package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;

import gnu.trove.map.TIntIntMap;

/**
 * Abstract class for derived classes to calculate the ids of the implied partitions.
 * See {@link IPartitioningVisitor} for more information.
 *
 * @param <PartitioningT> type of {@link #impliedPartitioning}.
 */
public abstract class AImpliedPartitionRetriever<PartitioningT>
  implements IPartitioningVisitor<Integer> {

	/** The implied partitioning whose implied partition is to be found */
	protected final PartitioningT impliedPartitioning;

	/** Indicates how the fields correspond between the partitionings {@link #impliedPartitioning} and the implying one */
	protected final TIntIntMap fieldMapping;

	/** The id of the implying partition */
	protected final int implyingPartitionId;

	/**
	 * Constructor.
	 * @param implied
	 * @param map Indicates how the fields correspond
	 * @param implyingPartId
	 */
	protected AImpliedPartitionRetriever(final PartitioningT implied, final TIntIntMap map, final int implyingPartId) {
		// References are stored as given; the implying partition id is not range-checked here.
		impliedPartitioning = implied;
		fieldMapping = map;
		implyingPartitionId = implyingPartId;
	}

	@Override
	public Integer visit(final com.selsaren.store.part.impl.AdaptivePartitioning partitioning) {
		// An adaptive implying partitioning is always rejected with IllegalArgumentException, the
		// same as an unknown type.
		return throwCannotGetImpliedPartition(partitioning);
	}

	@Override
	public Integer visitOthers(final IPartitioning partitioning) {
		return throwCannotGetImpliedPartition(partitioning);
	}

	/**
	 * Throws an {@link IllegalArgumentException} stating that the partitioning {@link #impliedPartitioning} is not implied by the given one.
	 * @param partitioning The given implying partitioning.
	 * @return Nothing ; exception is thrown.
	 */
	protected Integer throwCannotGetImpliedPartition(final IPartitioning partitioning) throws IllegalArgumentException {
		// The return type lets visit methods write "return throwCannotGetImpliedPartition(...)";
		// the method never returns normally.
		throw new IllegalArgumentException(impliedPartitioning.getClass().getSimpleName()
		  + " is not implied by " + partitioning.getClass().getName());
	}
}
