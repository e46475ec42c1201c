/*
 * Forwards a composite listener's events to a delegate only when the current transaction is not a
 * shadow one or when isShadowAware() reports true. transactionStarted decides once per transaction
 * and stores the result in the volatile proceed flag. The commit, rollback and four async record
 * callbacks only read that flag. So each transaction's events must follow its transactionStarted.
 * Before any start the flag is true, so events pass through.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;

import java.util.List;
import java.util.concurrent.CountedCompleter;

class ShadowFilterCompositeSelectionListener extends DelegateCompositeSelectionListener {

	/**
	 * Whether the delegate should be called with the events or not, depending on whether there is a shadow transaction
	 * and the delegate supports it.
	 */
	protected volatile boolean proceed = true;

	public ShadowFilterCompositeSelectionListener(IAsyncCompositeSelectionListener delegate, boolean isShadowAware) {
		super(delegate, isShadowAware);
	}
	
	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
		// Example: a shadow transaction with isShadowAware() false gives false, and every event up
		// to the next start is dropped. A non-shadow transaction always gives true.
		final boolean shouldProceed = !transactionInformation.isShadow() || isShadowAware();
		this.proceed = shouldProceed;
		
		if (shouldProceed) {
			this.delegate.transactionStarted(epoch, transactionInformation);
		}
	}
	
	@Override
	public void transactionCommitted(IEpoch epoch) {
		// The flag is not reset here when it is false, so events arriving after a filtered
		// transaction ends stay dropped until the next transactionStarted.
		if (this.proceed) {
			this.proceed = true;
			this.delegate.transactionCommitted(epoch);
		}
	}
	
	@Override
	public void transactionRolledBack() {
		if (this.proceed) {
			this.proceed = true;
			this.delegate.transactionRolledBack();
		}
	}
	
	@Override
	public void recordsAddedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		// The delegate is skipped here without touching the CountedCompleter parent, so any
		// completion accounting for a filtered block is left to the caller.
		if (this.proceed) {
			this.delegate.recordsAddedAsync(selectionId, partitionId, records, parent);
		}
	}
	
	@Override
	public void recordsDeletedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.recordsDeletedAsync(selectionId, partitionId, records, parent);
		}
	}
	
	@Override
	public void recordsUpdatedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> oldValues, IRecordBlock<? extends IRecordReader> newValues, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.recordsUpdatedAsync(selectionId, partitionId, oldValues, newValues, parent);
		}
	}
	
	@Override
	public void partitionDroppedAsync(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (this.proceed) {
			this.delegate.partitionDroppedAsync(selectionId, partitionId, valuesByField, records, parent);
		}
	}
	
	@Override
	public String toString() {

		return getClass().getName() 
				+ " [proceed=" + this.proceed 
				+ ", delegate=" + this.delegate 
				+ ", isShadowAware=" + this.isShadowAware 
				+ "]";
	}
}
