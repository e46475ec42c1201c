package com.selsaren.store;

import com.selsaren.index.IMultiVersionRecordIndex;

/**
 * Interface for classes involved in the creation of indexes of datastores.
 *
 * @param <T> The type of index created by the factory.
 */
public interface IPartitionIndexFactory<T extends IMultiVersionRecordIndex> extends IPartitionContentFactory<T> {
	/**
	 * Returns the indices of the fields that the index indexes.
	 * 
	 * @return the indices of the fields that the index indexes
	 */
	int[] getFieldPositions();
}
