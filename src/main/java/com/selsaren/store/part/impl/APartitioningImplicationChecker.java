package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningVisitor;

import gnu.trove.map.TIntIntMap;

/**
 * Abstract class for derived classes to define if a partitioning implies another partitioning.
 * See {@link com.selsaren.store.part.IPartitioningVisitor} for more information.
 *
 * @param <PartitioningT> type of {@link #impliedPartitioning}.
 */
public abstract class APartitioningImplicationChecker<PartitioningT>
  implements IPartitioningVisitor<Boolean> {

	/** The implied partitioning whose implication condition will be checked */
	protected final PartitioningT impliedPartitioning;

	/** Indicates how the fields correspond between the partitionings {@link #impliedPartitioning} and the implying one */
	protected final TIntIntMap fieldMapping;

	/**
	 * Constructor.
	 * @param implied
	 * @param map Records which correspond between both partitioning.
	 */
	protected APartitioningImplicationChecker(final PartitioningT implied, final TIntIntMap map) {
		fieldMapping = map;
		impliedPartitioning = implied;
	}

	@Override
	public Boolean visit(final AdaptivePartitioning partitioning) {
		// An adaptive partitioning is never reported as implying; this checker answers false where
		// the retrievers throw.
		return false;
	}

	@Override
	public Boolean visitOthers(final com.selsaren.store.part.IPartitioning partitioning) {
		// Unknown partitioning types also give false rather than an exception.
		return false;
	}
}
