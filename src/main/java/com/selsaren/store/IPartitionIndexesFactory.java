package com.selsaren.store;

import com.selsaren.index.IMultiVersionRecordIndex;

import java.util.List;

/**
 * Same as {@link IPartitionIndexFactory} but for the creation of a set of indexes over several
 * datastore fields.
 */
public interface IPartitionIndexesFactory<T extends IMultiVersionRecordIndex> extends IPartitionContentFactory<T[]> {

	/**
	 * Returns the indices of the fields that the index indexes.
	 * 
	 * @return the indices of the fields that the index indexes
	 */
	List<int[]> getFieldPositions();

	/**
	 * @return The number of indices that the {@link IPartitionIndexesFactory#create(int)} method will create.
	 */
	int size();
}
