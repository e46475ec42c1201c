/*
 * Chains partition selectors: each receives the partitions left by the previous one, narrowing the
 * set in list order. An empty list returns the available partitions unchanged.
 */
package com.selsaren.store.part.impl;

import com.selsaren.store.part.IPartitionSelector;

import gnu.trove.set.TIntSet;

import java.util.List;

public class AndPartitionSelector implements IPartitionSelector {

	protected final List<IPartitionSelector> underlying;

	public AndPartitionSelector(List<IPartitionSelector> underlying) {
		this.underlying = underlying;
	}

	@Override
	public TIntSet getPartitionsToRunOn(TIntSet availablePartitions, Object[] parameters) {
		TIntSet current = availablePartitions;
		for (IPartitionSelector ps : underlying) {
			current = ps.getPartitionsToRunOn(current, parameters);
		}
		return current;
	}
}
