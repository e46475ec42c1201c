/*
 * Builds the per-partition unique index for one field group: a single field gives a unary index,
 * and several fields give a composite index whose dictionary is keyed by int arrays. The cache
 * methods forward to the dictionary factory under a partition id. UniqueIndexesPartitionFactory
 * reaches them through this class after picking the factory by index id.
 */
package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.index.IPartitionDictionaryFactory;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Factory for {@link IMultiVersionUniqueRecordIndex}.
 */
public class UniqueIndexPartitionFactory extends APartitionIndexFactory<IMultiVersionUniqueRecordIndex> {

	public UniqueIndexPartitionFactory(TIntList fieldPositions, List<String> fieldNames, IPartitionDictionaryFactory dictionaryFactory, int chunkSize) {
		super(fieldPositions, fieldNames, dictionaryFactory, chunkSize);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex createSingleIndex(int fieldPosition, IWritableDictionary<Integer> dictionary, int chunkSize, List<String> fieldName) {
		// The single position is wrapped in a one-element array because the index constructor
		// takes an array of positions.
		return new MultiVersionUniqueRecordIndex(new int[] { fieldPosition }, fieldName, dictionary, chunkSize);
	}

	@Override
	protected IMultiVersionUniqueRecordIndex createCompositeIndex(int[] fieldPositions, IWritableDictionary<int[]> dictionary, int chunkSize, List<String> fieldNames) {
		return new MultiVersionCompositeUniqueRecordIndex(fieldPositions, fieldNames, dictionary, chunkSize);
	}

	/**
	 * These are protected rather than private so that UniqueIndexesPartitionFactory, in the same
	 * package, can call them.
	 */
	protected IWritableDictionary<?> getDictionaryFactoryCache(int partitionId) {
		return this.dicFactory.getCache(partitionId);
	}

	protected IWritableDictionary<?> setDictionaryFactoryCache(int partitionId, IWritableDictionary<?> dictionary) {
		return this.dicFactory.setCache(partitionId, dictionary);
	}

	protected IWritableDictionary<?> clearDictionaryFactoryCache(int partitionId) {
		return this.dicFactory.clearCache(partitionId);
	}
}
