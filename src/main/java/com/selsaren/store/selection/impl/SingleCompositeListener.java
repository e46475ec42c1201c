/*
 * Adapts one ISelectionListener to the composite listener contract for a single selection id.
 * Transaction start, commit and rollback go to the listener unconditionally. The four async record
 * callbacks go only when their selection id matches. They call the listener's synchronous methods
 * on the calling thread and never use the CountedCompleter parent. Shadow awareness is read once
 * at construction.
 */
package com.selsaren.store.selection.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.selection.ISelectionListener;
import com.selsaren.store.selection.IShadowAwareCompositeSelectionListener;
import com.selsaren.store.selection.IShadowAwareSelectionListener;

import java.util.List;
import java.util.concurrent.CountedCompleter;

public class SingleCompositeListener implements IShadowAwareCompositeSelectionListener {

	/**
	 * Compared against the id passed to each async record callback; any other id is silently
	 * ignored.
	 */
	protected final int selectionId;

	/** Array containing the id of the selection */
	protected final int[] selectionsIds;

	/** The listener to the relevant selection */
	protected final ISelectionListener listener;

	/** A flag indicating whether the contained selection listener is shadow aware. */
	protected final boolean isShadowAware;

	public SingleCompositeListener(ISelectionListener listener, int selectionId) {
		super();
		
		this.selectionId = selectionId;
		// Built once and returned by getSelectionsIdsListenedToOrNull, so that method never
		// returns null here.
		this.selectionsIds = new int[]{selectionId};
		this.listener = listener;
		// False for any listener that does not implement IShadowAwareSelectionListener. Later
		// changes to the listener's own answer are not seen.
		this.isShadowAware = listener instanceof IShadowAwareSelectionListener && ((IShadowAwareSelectionListener)listener).isShadowAware();
	}

	@Override
	public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
		this.listener.transactionStarted(epoch, transactionInformation);
	}

	@Override
	public void transactionCommitted(IEpoch epoch) {
		this.listener.transactionCommitted(epoch);
	}

	@Override
	public void transactionRolledBack() {
		listener.transactionRolledBack();
	}

	@Override
	public void recordsAddedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		// The parent completer is not forked or signalled. The listener's work finishes before
		// this method returns.
		if (selectionId == this.selectionId) {
			this.listener.recordsAdded(partitionId, records);						
		}
	}

	@Override
	public void recordsDeletedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> records, CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.recordsDeleted(partitionId, records);						
		}
	}

	@Override
	public void recordsUpdatedAsync(int selectionId, int partitionId, IRecordBlock<? extends IRecordReader> oldValues, IRecordBlock<? extends IRecordReader> newValues, CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.recordsUpdated(partitionId, oldValues, newValues);					
		}
	}
	
	@Override
	public void partitionDroppedAsync(int selectionId, int partitionId, List<int[]> valuesByField, IRecordBlock<? extends IRecordReader> dropRecords, CountedCompleter<?> parent) {
		if (selectionId == this.selectionId) {
			this.listener.partitionDropped(partitionId, valuesByField, dropRecords);						
		}
	}

	@Override
	public boolean isShadowAware() {
		return this.isShadowAware;
	}

	@Override
	public int[] getSelectionsIdsListenedToOrNull() {
		// Returns the same array instance on every call, so a caller writing to it changes what
		// later calls see.
		return this.selectionsIds;
	}

	@Override
	public Exception onSelfFailure(Throwable e) {
		// The wrapped listener decides which exception, if any, comes out of a failure.
		return this.listener.onSelfFailure(e);
	}
	
	@Override
	public String toString() {

		final StringBuilder b = new StringBuilder();
		b.append(getClass().getName());
		b.append(" [selectionId=");
		b.append(this.selectionId);
		b.append(", listener=");
		b.append(this.listener);
		b.append(", isShadowAware=");
		b.append(this.isShadowAware);
		b.append("]");

		return b.toString();
	}

}
