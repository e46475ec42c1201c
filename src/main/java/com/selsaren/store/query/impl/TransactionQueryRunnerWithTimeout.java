/*
 * Presents a transaction query runner, wrapped with a timeout by the parent class, as a datastore
 * view. getView returns the wrapped runner itself, and partition lookups and flush are forwarded
 * to it.
 */
package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStore;
import com.selsaren.store.IStorePartitionView;

import java.util.List;
import java.util.concurrent.TimeUnit;

public class TransactionQueryRunnerWithTimeout extends AQueryRunnerWithTimeout implements IDatastoreView  {
	public TransactionQueryRunnerWithTimeout(DatastoreTransactionQueryRunner underlying, long timeout, TimeUnit timeUnit) {
		super(underlying, timeout, timeUnit);
	}
	/**
	 * The cast holds because the constructor only accepts a DatastoreTransactionQueryRunner and
	 * passes it to the parent.
	 */
	private DatastoreTransactionQueryRunner getUnderlying() {
		return (DatastoreTransactionQueryRunner) underlying;
	}

	@Override
	public IDatastoreView getView() {
		return getUnderlying();
	}

	@Override
	public IStore<?> getStore(String storeName) {
		return this.underlying.getStore(storeName);
	}

	@Override
	public IStorePartitionView getPartition(String storeName, int partitionId) {
		return getUnderlying().getPartition(storeName, partitionId);
	}

	@Override
	public List<IStorePartitionView> getPartitions(String storeName) {
		return getUnderlying().getPartitions(storeName);
	}

	@Override
	public void flush() {
		getUnderlying().flush();
	}
}
