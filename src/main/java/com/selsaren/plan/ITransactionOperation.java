package com.selsaren.plan;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.store.IDatastoreSchemaVersion;

import gnu.trove.set.TIntSet;

import java.util.concurrent.CountedCompleter;

/**
 * Operation applied in the context of an open transaction.
 * 
 */
@InternalApi(since = "6.0.5")
public interface ITransactionOperation {

	/**
	 * @return The name of the operation
	 */
	String getName();

	/**
	 * Performs the operation (asynchronously).
	 * 
	 * @param completer           The published partition future is completed when this operation finishes
	 * @param impactedPartitionIds The IDs of the impacted store partitions (version at given schema version)
	 * @param newDatastoreSchemaVersion The datastore schema version for which this operation is executed
	 */
	void performAsync(CountedCompleter<?> completer, TIntSet impactedPartitionIds, IDatastoreSchemaVersion newDatastoreSchemaVersion);

}
