package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;

import java.util.List;

/**
 * Factory for arrays of {@link IMultiVersionUniqueRecordIndex}.
 */
public class UniqueIndexesPartitionFactory extends APartitionIndexesFactory<IMultiVersionUniqueRecordIndex> {

	/**
	 * Constructor.
	 *
	 * @param subFactories a list of {@link UniqueIndexPartitionFactory}
	 */
	public UniqueIndexesPartitionFactory(List<UniqueIndexPartitionFactory> subFactories) {
		super(subFactories);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex[] createContentArray() {
		// One slot per position reported by size(), so the array is indexed the same way as
		// getFactory(position).
		return new IMultiVersionUniqueRecordIndex[size()];
	}

	/**
	 * Get the {@link IWritableDictionary} used by the partition present in the cache of the index.
	 *
	 * @param indexId position of the index
	 * @param partitionId id of the partition
	 * @return {@link IWritableDictionary}
	 */
	public IWritableDictionary<?> getDictionaryFactoryCache(int indexId, int partitionId) {
		// indexId selects the sub-factory, and partitionId selects the cache entry within it.
		return getFactory(indexId).getDictionaryFactoryCache(partitionId);
	}

	/**
	 * Use the {@link IWritableDictionary} as the partition's cache for the partition factory of the index.
	 *
	 * @param indexId position of the index
	 * @param partitionId id of the partition
	 * @param dictionary the dictionary to cache
	 * @return the result of setting the cache on the underlying factory
	 */
	public IWritableDictionary<?> setDictionaryFactoryCache(int indexId, int partitionId, IWritableDictionary<?> dictionary) {
		// Replaces the cached dictionary for that partition. Whatever the sub-factory returns is
		// passed through unchanged.
		return getFactory(indexId).setDictionaryFactoryCache(partitionId, dictionary);
	}

	/**
	 * Clear the partition's cache of the factory used to partition the field with index <code>indexId</code>.
	 *
	 * @param indexId index of the index we want to clear the cache of
	 * @param partitionId index of the partition that needs to be loaded.
	 *
	 * @return the value of the former {@link IWritableDictionary} cache
	 */
	public IWritableDictionary<?> clearDictionaryFactoryCache(int indexId, int partitionId) {
		// Removes the cache entry for that partition and returns the dictionary that was cached
		// before.
		return getFactory(indexId).clearDictionaryFactoryCache(partitionId);
	}

	@Override
	protected UniqueIndexPartitionFactory getFactory(int position) {
		// The constructor only accepts UniqueIndexPartitionFactory sub-factories, which is what
		// this cast depends on.
		return (UniqueIndexPartitionFactory) super.getFactory(position);
	}
}
