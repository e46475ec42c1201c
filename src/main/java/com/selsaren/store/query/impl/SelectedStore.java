package com.selsaren.store.query.impl;

import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.query.ISelectedStore;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

/**
 * Store with the value to select.
 */
public class SelectedStore implements ISelectedStore {

	/** Store the information comes from. */
	protected final IStoreMetadata store;

	/** List of store field indexes to select. */
	protected final TIntList storeFields;

	/** List of target store index in the new store, parallel to {@link #storeFields}. */
	protected final TIntList targetFields;

	/** {@code true} if the store has been marked. */
	protected boolean marked;

	/**
	 * Constructor.
	 *
	 * @param store The store information comes from.
	 */
	public SelectedStore(IStoreMetadata store) {
		this.store = store;

		// Initial capacity is a guess of half the field count, e.g. 10 fields give 5; the lists
		// grow past it.
		final int approxSize = store.getStoreFormat().getRecordFormat().getFieldCount() / 2;
		// Integer.MIN_VALUE is the Trove no-entry value for these lists.
		this.storeFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
		this.targetFields = new TIntArrayList(approxSize, Integer.MIN_VALUE);
	}

	@Override
	public IStoreMetadata getStore() {
		return this.store;
	}

	@Override
	public void addSelectedField(String fieldName, int targetIndex) {
		final int fieldIndex = this.store.getFieldIndex(fieldName);
		// Only checked when assertions are enabled; otherwise -1 is stored as a field index.
		assert fieldIndex != -1 : "The selection should have been validated before";
		// Both lists are appended together so index i pairs a store field with its target index.
		this.storeFields.add(fieldIndex);
		this.targetFields.add(targetIndex);
	}

	@Override
	public int[] getStoreFields() {
		return this.storeFields.toArray();
	}

	@Override
	public int[] getTargetFields() {
		return this.targetFields.toArray();
	}

	@Override
	public void mark() {
		// Once set, the mark is never cleared by this class.
		this.marked = true;
	}

	@Override
	public boolean isMarked() {
		return this.marked;
	}


}
