/*
 * Hands back the added and removed record blocks it receives, with no filtering or transformation,
 * for places that need an IRecordHandler that changes nothing.
 */
package com.selsaren.store.transaction.impl;

import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.transaction.IRecordHandler;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.Collection;
import java.util.List;

/**
 * Dummy implementation of {@link IRecordHandler} returning its inputs.
 *
 */
public class NoopTupleHandler implements IRecordHandler {

	@Override
	public IPair<Collection<? extends IByteRecordBlock>, Collection<? extends IByteRecordBlock>> process(
			List<? extends IByteRecordBlock> addedRecords,
			List<? extends IByteRecordBlock> removedRecords) {
		// The first element holds the added records and the second the removed ones.
		return new Pair<>(addedRecords, removedRecords);
	}

}
