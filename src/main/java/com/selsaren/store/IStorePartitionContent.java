package com.selsaren.store;

import com.selsaren.index.IMultiVersionSecondaryRecordIndex;
import com.selsaren.index.IMultiVersionUniqueRecordIndex;
import com.selsaren.memory.ICompressible;

import java.util.Optional;

/**
 * Represents the content of a store partition, including its
 * record set and indexes.
 */
public interface IStorePartitionContent extends ICompressible {

	/** @return the record set */
	IMultiVersionRecordSet getRecords();

	/**
	 * @return the unique indexes
	 */
	IMultiVersionUniqueRecordIndex[] getUniqueIndexes();

	/**
	 * @return the secondary indexes
	 */
	IMultiVersionSecondaryRecordIndex[] getSecondaryIndexes();

	/**
	 * @return the record index on the key of the partition, if any
	 */
	Optional<IMultiVersionUniqueRecordIndex> getKeyIndex();
}
