package com.ixdaro.store.part;

import com.selsaren.chunk.IArrayReader;

import java.util.function.ToIntFunction;

/**
 * Computes the id of partition a record belongs to.
 *
 */
@FunctionalInterface
public interface IPartitionMapper extends ToIntFunction<IArrayReader> {

	/**
	 * Compute the Id of the partition targeted by the given record
	 *
	 * @param record the record used to determine the partition Id in which it should be inserted
	 * @return the partition Id of the partition in which the record should be stored
	 */
	int getPartitionId(final IArrayReader record);

	/**
	 * Lets a mapper serve wherever a ToIntFunction over records is expected; both methods always
	 * return the same id.
	 */
	@Override
	default int applyAsInt(final IArrayReader value) {
		return getPartitionId(value);
	}

}
