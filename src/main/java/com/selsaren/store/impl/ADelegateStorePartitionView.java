/*
 * Forwards each IStorePartitionView method shown to a wrapped partition view and returns its
 * result unchanged, so subclasses override only the calls they change.
 */
package com.selsaren.store.impl;

import com.selsaren.index.ISecondaryRecordIndex;
import com.selsaren.index.IUniqueRecordIndex;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.ref.IConcreteReference;

import java.util.concurrent.ForkJoinTask;

public abstract class ADelegateStorePartitionView implements IStorePartitionView {

	/** The {@link IStorePartitionView} wrapped by this class. */
	protected final IStorePartitionView underlying;

	/**
	 * @param underlying {@link IStorePartitionView} backing this class.
	 */
	protected ADelegateStorePartitionView(final IStorePartitionView underlying) {
		// Stored without a null check; a null wrapped view fails on the first forwarded call.
		this.underlying = underlying;
	}

	@Override
	public int getPartitionId() {
		return this.underlying.getPartitionId();
	}

	@Override
	public void submitTask(ForkJoinTask<?> task) {
		// The task runs wherever the wrapped partition sends it; this class does not submit it
		// anywhere itself.
		this.underlying.submitTask(task);
	}

	@Override
	public IRecordSetView getRecords() {
		return this.underlying.getRecords();
	}

	@Override
	public IConcreteReference getConcreteReference(int index) {
		return this.underlying.getConcreteReference(index);
	}

	@Override
	public int getReferenceCount() {
		return this.underlying.getReferenceCount();
	}

	@Override
	public IUniqueRecordIndex[] getUniqueIndexes() {
		return this.underlying.getUniqueIndexes();
	}

	@Override
	public ISecondaryRecordIndex[] getSecondaryIndexes() {
		return this.underlying.getSecondaryIndexes();
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		return this.underlying.getMixedWorkloadPool();
	}

}
