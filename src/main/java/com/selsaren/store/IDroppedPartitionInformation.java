package com.selsaren.store;

import com.selsaren.dic.IWritableDictionary;

import gnu.trove.set.TIntSet;

import java.util.Collection;
import java.util.Map;

/**
 * Information regarding a dropped partition.
 *
 */
public interface IDroppedPartitionInformation {

	/**
	 * @return the partition id of the partition.
	 */
	default int getPartitionId() {
		// Derived from the dropped partition, so getPartition must not return null.
		return this.getPartition().getPartitionId();
	}

	/**
	 * @return the partition dropped.
	 */
	IMultiVersionStorePartition getPartition();

	/**
	 * @return the fields used as conditions of the drop.
	 */
	Collection<TIntSet> getDropConditionFields();

	/**
	 * @return map of the dictionaries of the partition keyed by field index.
	 */
	Map<Integer, IWritableDictionary<?>> getDictionaries();

}
