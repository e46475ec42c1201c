package com.selsaren.index.impl;

import com.selsaren.index.IMultiVersionRecordIndex;
import com.selsaren.store.IPartitionIndexFactory;
import com.selsaren.store.IPartitionIndexesFactory;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Base implementation of {@link IPartitionIndexesFactory}.
 * 
 * 
 * @param <T> The class of indexes to create.
 */
public abstract class APartitionIndexesFactory<T extends IMultiVersionRecordIndex> implements IPartitionIndexesFactory<T> {
	/**
	 * The order of sub-factories fixes the order of created indexes and of the field positions.
	 */
	protected final List<? extends IPartitionIndexFactory<T>> subFactories;

	/**
	 * Builds a new set of factories for indexes.
	 * 
	 * @param subFactories The list of factories of each index. Must not be null.
	 */
	protected APartitionIndexesFactory(List<? extends IPartitionIndexFactory<T>> subFactories) {
		this.subFactories = subFactories;
	}
	
	@Override
	public List<int[]> getFieldPositions() {
		return subFactories.stream().map(IPartitionIndexFactory::getFieldPositions).collect(Collectors.toList());
	}


	@Override
	public int size() {
		return this.subFactories.size();
	}

	@Override
	public T[] create(int partitionId) {
		// The array must have at least size() slots, or the loop below overflows it.
		final T[] createdContent = this.createContentArray();

		for (int i = 0; i < this.size(); ++i) {
			final IPartitionIndexFactory<T> factory = this.subFactories.get(i);
			// Every sub-factory receives the same partitionId.
			createdContent[i] = factory.create(partitionId);
		}

		return createdContent;
	}

	/**
	 * Creates a array of a T objects of the size of the number of factories.
	 *
	 * @return an array of the size of the number of factories;
	 */
	protected abstract T[] createContentArray();

	/** Gets the type-casted factory for a given index. */
	protected APartitionIndexFactory<T> getFactory(final int position) {
		// A sub-factory that is not an APartitionIndexFactory makes this throw ClassCastException.
		return (APartitionIndexFactory<T>) this.subFactories.get(position);
	}
}
