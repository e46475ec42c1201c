package com.selsaren.store.record.flatten;

import com.selsaren.store.record.IRecordReader;

/**
 * Record flattener used before a record is added.
 */
public interface IBeforeAddRecordFlattener {

	/**
	 * Gets a flat version of the entity to be created.
	 * Only the part of the record coming from the base store is used.
	 *
	 * @param baseStoreRecord The base store record
	 * @return the flat record
	 */
	IRecordReader flatten(IRecordReader baseStoreRecord);
}
