package com.selsaren.index.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.index.IIndexTransaction;
import com.selsaren.multiversion.IEpoch;

import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.function.Supplier;

/**
 * Implementation of the {@link IIndexTransaction} interface based on the {@link LazyDeleteLinkedIndexBase
 * LinkedIndex} and the Fast insertion algorithm.
 *
 * <ul>
 * <li>The {@link #keyMappingTransaction} and {@link #linkedIndexTransaction} are used on the writer thread to
 * change the index in its current transaction.
 * <li>The {@link #affectedKeys} are a working set used in the remove. At the end of the transaction they are
 * relinked.
 * </ul>
 *
 * @see LazyDeleteLinkedIndexBase
 */
public class LazyDeleteLinkedIndexTransaction  implements IIndexTransaction {

	/** The base from which this transaction was created. */
	protected final LazyDeleteLinkedIndexBase base;

	/**
	 * Writer thread only
	 */
	protected final IntegerArrayTransaction keyMappingTransaction;
	/**
	 * Writer thread only
	 */
	protected final IntegerArrayTransaction linkedIndexTransaction;

	/**
	 * Writer thread only. This set is updated on {@link #remove(int, int)} and read in {@link
	 * #relink()}
	 */
	protected final TIntSet affectedKeys;

	/**
	 * Constructor.
	 *
	 * @param base The base from which this transaction was created.
	 * @param keyMappingTransaction The underlying transaction mapping each key to its entrance row.
	 * @param linkedIndexTransaction The underlying transaction for the linked rows.
	 */
	public LazyDeleteLinkedIndexTransaction(
			LazyDeleteLinkedIndexBase base,
			IntegerArrayTransaction keyMappingTransaction,
			IntegerArrayTransaction linkedIndexTransaction) {
		// The set removes duplicates, so a key whose rows are removed several times is relinked
		// only once.
		this.affectedKeys = new TIntHashSet();
		this.base = base;
		this.keyMappingTransaction = keyMappingTransaction;
		this.linkedIndexTransaction = linkedIndexTransaction;
	}

	@Override
	public boolean isEmpty() {
		// Empty only when neither array has been written in this transaction.
		return this.keyMappingTransaction.isEmpty() && this.linkedIndexTransaction.isEmpty();
	}

	/**
	 * Each key's rows form a chain in decreasing order. The key maps to its largest row, each row
	 * links to the next smaller one, and the last row links to itself. For example, given 9 -> 5
	 * -> 2 -> 2, indexing 4 gives 9 -> 5 -> 4 -> 2, indexing 1 gives ... -> 2 -> 1 -> 1, and
	 * indexing 12 makes 12 the entrance row, linking to 9.
	 */
	@Override
	public void index(final int key, final int row) {
		// Get the old index for the key.
		final int i = this.keyMappingTransaction.getValue(key);

		// Integer.MAX_VALUE marks a key with no entrance row yet. The row becomes a one-element
		// chain that links to itself.
		if (i == Integer.MAX_VALUE) {
			// This is the first time we insert this key.
			this.keyMappingTransaction.set(key, row);
			this.linkedIndexTransaction.set(row, row);
		} else if (row <= i) {
			// We try to insert the row before i
			int idx = i;

			int old;
			int oldRow;
			// Walk down until idx is the chain end or the next row is below row. A next row equal
			// to row is followed, so row itself ends up as idx.
			while (true) {
				old = this.linkedIndexTransaction.getValue(idx);
				oldRow = LazyDeleteLinkedIndexBase.unmask(old);

				if ((oldRow == idx) || (oldRow < row)) {
					break;
				} else {
					// Else keep going until we find the correct idx.
					idx = oldRow;
				}
			}

			if (oldRow == idx) {
				if (row == idx) {
					// The relation between idx and row is already indexed
					// Restore the valid bit (it might have been removed)
					this.linkedIndexTransaction.set(row, row);
				} else {
					// In this case row < idx, we need to override the valid flag and the linked index
					// of idx with row.
					assert row < idx;
					// changeMasked keeps idx's own valid flag and replaces only its link, so a
					// deleted idx stays deleted.
					this.linkedIndexTransaction.set(
							idx,
							LazyDeleteLinkedIndexBase.changeMasked(old, /*value*/ row));

					// row becomes the new chain end.
					this.linkedIndexTransaction.set(row, row);
				}
			} else {
				if (row == idx) {
					// The relation between idx and row was previously removed. We simply need to reinstall it.
					assert !LazyDeleteLinkedIndexBase.isValid(old);
					assert oldRow <= idx;
					// Writing the plain link clears the deleted mark and keeps the link to oldRow.
					this.linkedIndexTransaction.set(idx, oldRow);
				} else {
					// In this case row < idx, we need to override the valid flag and the linked index
					// of idx with row.
					assert row < idx;
					this.linkedIndexTransaction.set(
							idx,
							LazyDeleteLinkedIndexBase.changeMasked(old, /*value*/ row));

					assert oldRow < row;
					// row is spliced between idx and oldRow, e.g. 5 -> 2 becomes 5 -> 4 -> 2.
					this.linkedIndexTransaction.set(row, oldRow);
				}
			}
		} else {
			// Cheaper operation when adding rows in increasing order.
			this.keyMappingTransaction.set(key, row);
			// row is above the current entrance row, so it becomes the new entrance and links to
			// the old one without any walk.
			this.linkedIndexTransaction.set(row, i);
		}
	}

	/** Recompute entrance and linked bits of the affected keys of the transaction */
	protected void relink() {
		// Deleted rows stay in their chains until this point. For each key, the base rebuilds the
		// chain, and the key mapping is pointed at the entrance row it returns.
		this.affectedKeys.forEach(key -> {
			/*
			 * This must be protected. The QuickArrays can change their internal buffer on
			 * #setInt calls. This is not problematic for the query threads since they are either
			 * running the "before" or "after" switchForVersion, but not both. Thus at
			 * any time a query thread is reading only one block array. But the reader thread
			 * running the switchFor(...) calls in between the "before" and the "after" can see a
			 * partially updated array. The Barrier here will let the query threads know to retry
			 * their access in such a situation.
			 */
			final Object f = LazyDeleteLinkedIndexBase.acquireFence();
			try {
				// Compute the new entrance bit and the chain updates.
				final int entranceRow =
						LazyDeleteLinkedIndexBase.relink(
								this.linkedIndexTransaction, this.keyMappingTransaction.getValue(key));

				// Update the new key to row mapping.
				this.keyMappingTransaction.set(key, entranceRow);
			} finally {
				// End of protected zone.
				LazyDeleteLinkedIndexBase.releaseFence(f);
			}
			// Returning true makes the Trove iteration visit every key.
			return true;
		});
	}

	@Override
	public void remove(final int key, final int row) {
		// Only the row's mark changes here. The key is remembered so that relink rebuilds its
		// chain and entrance row.
		remove(row);
		this.affectedKeys.add(key);
	}

	/**
	 * Removes a row by marking it as deleted. The chain is fixed by the later {@link #relink()}
	 * operation.
	 *
	 * @param row The row removed.
	 */
	protected void remove(final int row) {
		final int old = this.linkedIndexTransaction.getValue(row);
		// The link is kept, so the chain stays walkable and a later index call can revive the row.
		this.linkedIndexTransaction.set(row, LazyDeleteLinkedIndexBase.markDeleted(old));
	}

	@Override
	public IBitmap getValues(final int key) {
		/*
		 * This must be protected. The QuickArrays can change their internal buffer on #setInt calls.
		 * This is not problematic for the query threads since they are either running the "before" or
		 * "after" switchForVersion, but not both. Thus at any time a query thread is
		 * reading only one block array. But the reader thread running the switchFor(...) calls in
		 * between the "before" and the "after" can see a partially updated array. The Barrier here
		 * will let the query threads know to retry their access in such a situation.
		 */
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			return LazyDeleteLinkedIndexBase.getValues(
					this.linkedIndexTransaction, this.keyMappingTransaction, key);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void fetchValues(final int key, final Supplier<IClearableBitmap> set) {
		/* This must be protected. The QuickArrays can change their internal buffer on #setInt calls.
		 * This is not problematic for the query threads since they are either running the "before" or
		 * "after" switchForVersion, but not both. Thus at any time a query thread is
		 * reading only one block array. But the reader thread running the switchFor(...) calls in
		 * between the "before" and the "after" can see a partially updated array. The Barrier here
		 * will let the query threads know to retry their access in such a situation.
		 */
		final Object f = LazyDeleteLinkedIndexBase.acquireFence();
		try {
			LazyDeleteLinkedIndexBase.fetchValues(
					this.linkedIndexTransaction, this.keyMappingTransaction, key, set);
		} finally {
			LazyDeleteLinkedIndexBase.releaseFence(f);
		}
	}

	@Override
	public void prepareCommit(final IEpoch epoch) {
		// Deleted rows are unlinked before the commit, so the committed arrays hold rebuilt
		// chains.
		relink();
	}

	@Override
	public void commit(final IEpoch epoch) {
		// Nothing to do for the linked index.
	}

	@Override
	public void rollback() {
		// Nothing to do for the linked index.
	}

	@Override
	public void drop() {
		this.keyMappingTransaction.reset();
		this.linkedIndexTransaction.reset();
	}

	/**
	 * Returns the base from which this transaction was created.
	 *
	 * @return The base from which this transaction was created.
	 */
	public LazyDeleteLinkedIndexBase getBase() {
		return this.base;
	}
}
