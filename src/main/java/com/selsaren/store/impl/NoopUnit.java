package com.selsaren.store.impl;

import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionWorkUnit;

/**
 * A noop {@link IStorePartitionWorkUnit}.
 */
public class NoopUnit implements IStorePartitionWorkUnit {

	/** A {@link NoopUnit} instance. */
	public static final IStorePartitionWorkUnit INSTANCE = new NoopUnit();

	/**
	 * Only Noop work is accepted; any other type returns false.
	 */
	@Override
	public boolean consume(Object data, WorkType type) {
		// Noops only supports the WorkType#Noop type.
		return type == WorkType.Noop;
	}

	@Override
	public void onWorkerException(Throwable t) {
		/* no op */
	}

	@Override
	public void run(IStorePartitionTransaction transaction, IStorePartitionUpdate updater) {
		/* no op */
	}

	@Override
	public void markReadOnly() {
		/* no op */
	}

	@Override
	public boolean isReadOnly() {
		// This unit is always read-only, so markReadOnly has nothing to change.
		return true;
	}
}
