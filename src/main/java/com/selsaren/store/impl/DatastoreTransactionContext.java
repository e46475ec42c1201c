/*
 * Gives a transaction-time view of a multi-version schema. Store lookups by name or id are passed
 * on to the schema. Partition reads use the store's running transaction when there is one, and
 * otherwise the store's most recent version. Partition lists are built by giving
 * IDatastoreView.collectPartitions a maximum partition id and a per-id getter. Referencing stores
 * are found by resolving, through the schema's store graph, the store names that have an edge to
 * the given store. The only state is the schema, so each call reflects the stores' transactions at
 * the moment it is made.
 */
package com.selsaren.store.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IDatastoreTransactionContext;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.IStoreVersion;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IDatastoreTransactionContext}.
 */
public class DatastoreTransactionContext implements IDatastoreTransactionContext {

	/** The store schema in which the transaction is done. */
	protected final MultiVersionDatastoreSchema schema;

	/**
	 * Constructor.
	 * 
	 * @param schema The store schema in which the transaction is done.
	 */
	public DatastoreTransactionContext(MultiVersionDatastoreSchema schema) {
		this.schema = schema;
	}

	@Override
	public int getMaxStoreId() {
		// When the metadata has no store id, -1 is returned, so an inclusive range from 0 to the
		// result is empty.
		return schema.getMetadata().getMaxStoreId().orElse(-1);
	}

	@Override
	public IMultiVersionStore getStore(String name) {
		return schema.getStore(name);
	}

	@Override
	public IMultiVersionStore getStore(int id) {
		return schema.getStore(id);
	}

	@Override
	public IStorePartitionView getPartition(String storeName, int partitionId) {
		final IMultiVersionStore mvStore = getStore(storeName);
		final IStoreTransaction storeTransaction = mvStore.getTransaction();
		// A null transaction means none is open on this store, so the partition is read from the
		// most recent version instead.
		return storeTransaction == null
				? mvStore.getMostRecentVersion().getPartition(partitionId)
				: storeTransaction.getPartition(partitionId);
	}

	@Override
	public List<IStorePartitionView> getPartitions(String storeName) {
		final IMultiVersionStore mvStore = getStore(storeName);
		final IStoreTransaction storeTx = mvStore.getTransaction();
		if (storeTx == null) {
			// Transaction is not running: get the partition from the store most recent version
			final IStoreVersion latest = mvStore.getMostRecentVersion();
			return IDatastoreView.collectPartitions(latest.getMaxPartitionId(), latest::getPartition);
		}
		// With a transaction open, partitions are obtained through getPartition on the store
		// transaction.
		return IDatastoreView.collectPartitions(storeTx.getMaxPartitionId(), storeTx::getPartition);
	}

	@Override
	public List<IStorePartitionView> getPartitionsWithoutCreatingTransactions(String storeName) {
		final IMultiVersionStore mvStore = getStore(storeName);
		final IStoreTransaction storeTx = mvStore.getTransaction();
		if (storeTx == null) {
			// Transaction is not running: get the partition from the store most recent version
			final IStoreVersion latest = mvStore.getMostRecentVersion();
			return IDatastoreView.collectPartitions(latest.getMaxPartitionId(), latest::getPartition);
		}
		// This branch is the only difference from getPartitions: it uses
		// getPartitionWithoutCreatingTransaction, so reading an open transaction's partitions does
		// not go through getPartition.
		return IDatastoreView.collectPartitions(storeTx.getMaxPartitionId(), storeTx::getPartitionWithoutCreatingTransaction);
	}

	@Override
	public List<IMultiVersionStore> getReferencingStores(String storeName) {
		// The keys of getEdgesTo are the names of stores with an edge into storeName, and each is
		// resolved through getStore(String). The list order follows the key set's iteration order.
		return schema.getStoreGraph()
				.getEdgesTo(storeName)
				.keySet()
				.stream()
				.map(this::getStore)
				.collect(Collectors.toList());
	}
}
