package com.selsaren.index.impl;

import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IMultiVersionRecordIndex;
import com.selsaren.index.IPartitionDictionaryFactory;
import com.selsaren.store.IPartitionIndexFactory;

import gnu.trove.list.TIntList;

import java.util.List;

/**
 * Base implementation of {@link IPartitionIndexFactory}.
 * 
 * 
 * @param <T> The type of indexes to created
 */
public abstract class APartitionIndexFactory<T extends IMultiVersionRecordIndex>
		extends AFieldsPartitionContentFactory<T>
		implements IPartitionIndexFactory<T> {

	/**
	 * Builds a new index factory.
	 * 
	 * @param fieldPositions The field positions with respect to their record store, must not be null. Must not contained repeated values.
	 * @param fieldNames The field names with respect to their record store, must not be null.
	 * @param dictionaryFactory The factory to provide dictionaries. Must not be null.
	 * @param chunkSize The chunk size of the indexes to create.
	 */
	protected APartitionIndexFactory(TIntList fieldPositions, List<String> fieldNames, IPartitionDictionaryFactory dictionaryFactory, int chunkSize) {
		super(fieldPositions, fieldNames);
		this.dicFactory = dictionaryFactory;
		this.chunkSize = chunkSize;
	}

	protected final IPartitionDictionaryFactory dicFactory;
	protected final int chunkSize;

	@Override
	public int[] getFieldPositions() {
		// Returns the field itself, not a copy, so callers must not modify it.
		return this.fieldPositions;
	}

	/**
	 * Creates a record index world by following this sequence of steps:
	 * First, generate the dictionary of the index.
	 * Then, generate the index with the dictionary and the field positions
	 *
	 * @param partitionId ID of the new partition
	 * @return Newly created record index
	 */
	@Override
	public T create(final int partitionId) {
		assert null != this.dicFactory;

		// One field gives a single index with Integer points; any other count, including zero,
		// gives a composite index with int[] points.
		if (this.fieldPositions.length == 1) {
			// These casts are unchecked. If the dictionary factory yields the wrong point type,
			// the error only appears when the index uses the dictionary. With the dictionary cache
			// on, every index created for this partition shares one dictionary.
			return createSingleIndex(this.fieldPositions[0], (IWritableDictionary<Integer>) this.dicFactory.create(partitionId), this.chunkSize, this.fieldNames);
		} else {
			return createCompositeIndex(this.fieldPositions, (IWritableDictionary<int[]>) this.dicFactory.create(partitionId), this.chunkSize, this.fieldNames);
		}
	}

	/**
	 * Creates a new index on a single field.
	 *
	 * @param fieldPosition          The field position to index, must not be null.
	 * @param dictionary The dictionary to use, must not be null.
	 * @param fieldNames The field names with respect to their record store, must not be null.
	 * @param size       The chunk size
	 * @return A new record index.
	 */
	protected abstract T createSingleIndex(final int fieldPosition, IWritableDictionary<Integer> dictionary, int size, List<String> fieldNames);

	/**
	 * Creates a new index on several fields.
	 *
	 * @param fieldPositions          The field positions to index, must not be null.
	 * @param dictionary The dictionary to use, must not be null.
	 * @param size       The chunk size
	 * @param fieldNames The field names with respect to their record store, must not be null.
	 * @return A new record index.
	 */
	protected abstract T createCompositeIndex(final int[] fieldPositions, IWritableDictionary<int[]> dictionary, int size, List<String> fieldNames);

}
