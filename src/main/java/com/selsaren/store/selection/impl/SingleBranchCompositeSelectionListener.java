/*
 * Passes events to the superclass implementations only for transactions on one named branch.
 * transactionStarted compares that branch with the transaction's branch and stores the verdict in
 * the volatile ignoreTransaction flag. Commit, rollback and the async record callbacks only read
 * the flag, so transactionStarted must come first for each transaction.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;

import java.util.List;
import java.util.concurrent.CountedCompleter;

class SingleBranchCompositeSelectionListener extends DelegateCompositeSelectionListener {

	protected final String branch;
	
	/**
	 * Starts true, so any event arriving before the first transactionStarted is dropped.
	 */
	protected volatile boolean ignoreTransaction = true;
		
	public SingleBranchCompositeSelectionListener(IAsyncCompositeSelectionListener delegate, String branch) {
		// The shadow-aware flag is fixed to false for this wrapper.
		super(delegate, false);
		this.branch = branch;
	}
	
	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
		// The branch field must be non-null or this throws. A null branch on the transaction is
		// never equal, so that transaction is ignored. Example: branch "main" and a transaction on
		// "dev" give true, and every event up to the next start is dropped.
		final boolean ignore = !this.branch.equals(transactionInformation.getBranch());
		this.ignoreTransaction = ignore;
		
		if (!ignore) {
			super.transactionStarted(epoch, transactionInformation);
		}
	}
	
	@Override
	public void transactionCommitted(IEpoch epoch) {
		// The flag is left as it is, so the verdict for a transaction also covers any events
		// delivered after its commit or rollback until the next start.
		if (!this.ignoreTransaction) {
			super.transactionCommitted(epoch);
		}
	}
	
	@Override
	public void transactionRolledBack() {
		if (!this.ignoreTransaction) {
			super.transactionRolledBack();
		}
	}
	
	@Override
	public void recordsAddedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		// Dropped events never reach the superclass, and the CountedCompleter parent is left
		// untouched.
		if (!this.ignoreTransaction) {
			super.recordsAddedAsync(selectionId, partitionId, records, parent);
		}
	}
	
	@Override
	public void recordsDeletedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.recordsDeletedAsync(selectionId, partitionId, records, parent);
		}
	}
	
	@Override
	public void recordsUpdatedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> oldValues, IRecordBlock<? extends IRecordReader> newValues, CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
		}
	}
	
	@Override
	public void partitionDroppedAsync(int selectionId, int partitionId, List<int[]> dropConditionsFields, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (!this.ignoreTransaction) {
			super.partitionDroppedAsync(selectionId, partitionId, dropConditionsFields, records, parent);
		}
	}
	
	@Override
	public String toString() {

		final StringBuilder b = new StringBuilder();
		b.append(getClass().getName());
		b.append(" [branch=");
		b.append(this.branch);
		b.append(", ignoreTransaction=");
		b.append(this.ignoreTransaction);
		b.append(", delegate=");
		b.append(this.delegate);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");

		return b.toString();
	}
}
