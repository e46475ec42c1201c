package com.selsaren.store.transaction;

import com.selsaren.store.record.IByteRecordBlock;
import com.syvirel.fwk.IPair;

import java.util.Collection;
import java.util.List;

/**
 * Processes the records added and removed by a transaction before they are applied.
 */
public interface IRecordHandler {

	/**
	 * @param addedRecords the blocks of added records
	 * @param removedRecords the blocks of removed records
	 * @return the blocks of records to add and the blocks of records to remove
	 */
	IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			List<? extends IByteRecordBlock> addedRecords,
			List<? extends IByteRecordBlock> removedRecords);

}
