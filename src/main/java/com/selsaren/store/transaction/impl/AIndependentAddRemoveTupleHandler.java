package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IRecordHandler;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.List;

/**
 * Handles added/removed records independently.
 *
 */
public abstract class AIndependentAddRemoveTupleHandler implements IRecordHandler {

	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			List<? extends IByteRecordBlock> addedRecords,
			List<? extends IByteRecordBlock> removedRecords) {
		// Added and removed blocks go through the same single-list method separately, so an
		// implementation never sees both lists together. The added result is the first element of
		// the pair and the removed result the second.
		return new Pair<>(process(addedRecords), process(removedRecords));
	}

	/**
	 * Process a list of records and returns the modified records blocks to store
	 *
	 * @param records The records blocks to process
	 * @return The final records to be added
	 */
	protected abstract Collection<? extends IByteRecordBlock> process(List<? extends IByteRecordBlock> records);

}
