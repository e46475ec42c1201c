package com.selsaren.plan.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;

import gnu.trove.map.TIntIntMap;
import gnu.trove.set.TIntSet;

/**
 * Object to represent all the updates on a single partition. This object exposes all record operation in comparison with the initial state
 * of the {@link IRecordSet}.
 *
 *
 */
public class MergingStorePartitionUpdate implements IStorePartitionUpdate {
	/**
	 * Name of the store to which these operations apply.
	 */
	protected final String storeName;
	/** Id of the partition to which these operations apply. */
	protected final int partitionId;

	/** Rows added in the current version. */
	protected final TIntSet added;

	/** Flag the deleted row not added in current version. */
	protected final TIntSet removed;

	/**
	 * Map containing all update. The key is the new row.
	 *
	 * If a update is got multiple update, all the update is merged.
	 *
	 * If an update overwrite an addition, the update becomes an addition.<br/>
	 * If an addition is updated, it stays an addition.
	 *
	 * If the first update is present in the {@link #added} then the update is replaced by an addition with the updated rowId.
	 */
	protected final TIntIntMap updated;

	/**
	 * Set of record that has been updated indirectly by stores that referenced them.
	 */
	protected final TIntSet updatedByTarget;

	/**
	 * Constructor.
	 *
	 * @param storeName @see #storeName
	 * @param partitionId @see #partitionId
	 */
	public MergingStorePartitionUpdate(String storeName, int partitionId) {
		super();
		this.storeName = storeName;
		this.partitionId = partitionId;

		this.added = new QIntSet(-2);
		this.removed = new QIntSet(-2);
		// recordDeleted and recordUpdated read a negative result of remove as "no entry", so the
		// no-entry value of this map must stay negative.
		this.updated = new QIntIntHashMap();
		this.updatedByTarget = new QIntSet(-2);
	}

	@Override
	public String getStoreName() {
		return storeName;
	}

	@Override
	public int getPartitionId() {
		return partitionId;
	}

	/**
	 * A row may be added only once. A new row must not already be in the removed, updated or
	 * updatedByTarget collections, as the asserts check.
	 */
	@Override
	public void recordAdded(int row) {
		assert !this.added.contains(row) : row;

		this.added.add(row);

		assert !this.removed.contains(row) : row;
		assert !this.updated.containsKey(row) : row;
		assert !this.updatedByTarget.contains(row) : row;
	}

	/**
	 * Deleting a row added in this update cancels the addition, and nothing is reported. Deleting
	 * the new row of an update reports the deletion of the original row instead. For example, an
	 * update 3->7 followed by a delete of 7 leaves removed={3} and updated empty.
	 */
	@Override
	public void recordDeleted(int row) {
		if (this.added.remove(row)) {
			return;
		}

		int previousRow = this.updated.remove(row);
		if (previousRow >= 0) {
			row = previousRow;
		} else {
			this.updatedByTarget.remove(row);
		}
		this.removed.add(row);
	}

	/**
	 * New rows are always greater than old rows. An update of an added row moves the addition to
	 * the new row. Chained updates collapse to the first old row: 3->7 then 7->9 leaves
	 * updated={9:3}. Any referenced-update flag on the old row is dropped.
	 */
	@Override
	public void recordUpdated(int deletedRow, int addedRow) {
		assert deletedRow >= 0 && addedRow >= 0;
		assert deletedRow < addedRow;

		if (this.added.remove(deletedRow)) {
			this.added.add(addedRow);
		} else {

			int previousPreviousRow = this.updated.remove(deletedRow);
			if (previousPreviousRow >= 0) {
				deletedRow = previousPreviousRow;
			} else {
				this.updatedByTarget.remove(deletedRow);
			}
			this.updated.put(addedRow, deletedRow);
		}
	}

	/**
	 * Rows already added or updated are not flagged, because they are already reported. The row
	 * must not have been removed.
	 */
	@Override
	public void referencedRecordUpdated(int row) {
		assert !this.removed.contains(row) : row;

		if (!this.updated.containsKey(row) && !this.added.contains(row)) {
			this.updatedByTarget.add(row);
		}

	}

	/**
	 * Get the number of operation performed.
	 *
	 * @return The number of operation performed.
	 */
	@Override
	public int size() {
		// Counts updatedByTarget rows too, while getNbRecordsUpdated counts only the row-changing
		// updates.
		return this.added.size() + this.removed.size() + this.updated.size() + this.updatedByTarget.size();
	}

	@Override
	public int getNbRecordsAdded() {
		return this.added.size();
	}

	@Override
	public int getNbRecordsUpdated() {
		return this.updated.size();
	}

	@Override
	public int getNbRecordsDeleted() {
		return this.removed.size();
	}

	/**
	 * Reports deletions, then additions, then row-changing updates, then in-place updates, and
	 * finally calls complete.
	 */
	@Override
	public void execute(IProcedure proc) {

		// Delete
		this.removed.forEach((deletedRow) -> {
			proc.recordDeleted(deletedRow);
			return true;
		});

		// Add
		this.added.forEach((addedRow) -> {
			proc.recordAdded(addedRow);
			return true;
		});

		// Update (with row change)
		this.updated.forEachEntry((addedRow, deletedRow) -> {
			proc.recordUpdated(deletedRow, addedRow);
			return true;
		});

		// Update (without row change)
		this.updatedByTarget.forEach((updatedRow) -> {
			// An in-place update passes the same row as both the deleted and the added row.
			proc.recordUpdated(updatedRow, updatedRow);
			return true;
		});

		proc.complete();
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((this.added == null) ? 0 : this.added.hashCode());
		result = prime * result + this.partitionId;
		result = prime * result + this.storeName.hashCode();
		result = prime * result + ((this.removed == null) ? 0 : this.removed.hashCode());
		result = prime * result + ((this.updated == null) ? 0 : this.updated.hashCode());
		result = prime * result + ((this.updatedByTarget == null) ? 0 : this.updatedByTarget.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		MergingStorePartitionUpdate other = (MergingStorePartitionUpdate) obj;
		if (this.added == null) {
			if (other.added != null) {
				return false;
			}
		} else if (!this.added.equals(other.added)) {
			return false;
		}
		if (!this.storeName.equals(other.storeName)) {
			return false;
		}
		if (this.partitionId != other.partitionId) {
			return false;
		}
		if (this.removed == null) {
			if (other.removed != null) {
				return false;
			}
		} else if (!this.removed.equals(other.removed)) {
			return false;
		}
		if (this.updated == null) {
			if (other.updated != null) {
				return false;
			}
		} else if (!this.updated.equals(other.updated)) {
			return false;
		}
		if (this.updatedByTarget == null) {
			if (other.updatedByTarget != null) {
				return false;
			}
		} else if (!this.updatedByTarget.equals(other.updatedByTarget)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SummarizedStorePartitionUpdate [partition=");
		builder.append(this.partitionId);
		builder.append(", store=");
		builder.append(this.storeName);
		builder.append(", added=");
		builder.append(this.added);
		builder.append(", removed=");
		builder.append(this.removed);
		builder.append(", updated=");
		builder.append(this.updated);
		builder.append(", updatedByTarget=");
		builder.append(this.updatedByTarget);
		builder.append(']');
		return builder.toString();
	}

	/**
	 * Getter.
	 *
	 * @return the {@link #added}
	 */
	public TIntSet getAdded() {
		// Returns the live set, so changes made through it alter this update.
		return this.added;
	}

	/**
	 * Getter.
	 *
	 * @return the {@link #removed}
	 */
	public TIntSet getRemoved() {
		return this.removed;
	}

	/**
	 * Getter.
	 *
	 * @return the {@link #updated}
	 */
	public TIntIntMap getUpdate() {
		return this.updated;
	}

	/**
	 * Getter.
	 *
	 * @return the {@link #updatedByTarget}
	 */
	public TIntSet getUpdatedByTarget() {
		return this.updatedByTarget;
	}
}
