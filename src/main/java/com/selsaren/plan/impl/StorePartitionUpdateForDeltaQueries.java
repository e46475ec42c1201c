/*
 * Collects the row changes of one store partition in three bitmaps: additions, deletions and rows
 * updated through references. execute replays them to an IProcedure in a fixed order: additions,
 * then deletions, then in-place updates, and finally complete(). A change that moves a record to a
 * new row is refused. swap exchanges additions and deletions so the same changes can be replayed
 * in reverse.
 */
package com.selsaren.plan.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.plan.IStorePartitionUpdate;

public class StorePartitionUpdateForDeltaQueries implements IStorePartitionUpdate {

	protected IBitmap additions = new Bitmap();

	protected IBitmap deletions = new Bitmap();

	protected IBitmap updates = new Bitmap();

	protected final String storeName;

	protected final int partitionId;

	public StorePartitionUpdateForDeltaQueries(String storeName, int partitionId) {
		this.storeName = storeName;
		this.partitionId = partitionId;
	}

	@Override
	public String getStoreName() {
		return this.storeName;
	}

	@Override
	public int getPartitionId() {
		return this.partitionId;
	}

	@Override
	public void recordAdded(int row) {
		this.additions.set(row);
	}

	@Override
	public void recordDeleted(int row) {
		this.deletions.set(row);
	}

	@Override
	public void recordUpdated(int deletedRow, int addedRow) {
		// Row-moving updates are rejected with an IllegalStateException, so callers may report
		// only additions, deletions and reference updates here.
		throw new IllegalStateException();
	}

	@Override
	public void referencedRecordUpdated(int row) {
		this.updates.set(row);
	}

	@Override
	public void execute(IProcedure updateProcedure) {
		this.additions.forEachBit((row) -> {
			updateProcedure.recordAdded(row);
			return true;
		});

		this.deletions.forEachBit((row) -> {
			updateProcedure.recordDeleted(row);
			return true;
		});

		// A row that is also in additions or deletions is left out here, so it is reported only as
		// that addition or deletion, never also as an update.
		this.updates.andNot(this.additions)
		.andNot(this.deletions)
		.forEachBit((row) -> {
			updateProcedure.recordUpdated(row, row);
			return true;
		});

		updateProcedure.complete();
	}

	@Override
	public int size() {
		return this.getNbRecordsAdded() + this.getNbRecordsDeleted() + this.getNbRecordsUpdated();
	}

	@Override
	public int getNbRecordsAdded() {
		return this.additions.cardinality();
	}

	@Override
	public int getNbRecordsUpdated() {
		// Applies the same exclusion as execute, so this count matches the number of recordUpdated
		// calls that execute makes.
		return this.updates.andNot(this.additions).andNot(this.deletions).cardinality();
	}

	@Override
	public int getNbRecordsDeleted() {
		return this.deletions.cardinality();
	}

	/**
	 * Swap {@link #additions} and {@link #deletions}.
	 */
	public void swap() {
		// Row 5 recorded as added is replayed as deleted after the swap, and the reverse also
		// holds; updates are left as they are.
		IBitmap tmp = this.additions;
		this.additions = this.deletions;
		this.deletions = tmp;
	}
}
