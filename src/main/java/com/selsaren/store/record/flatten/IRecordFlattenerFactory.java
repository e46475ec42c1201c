package com.selsaren.store.record.flatten;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.record.IRecordFormat;

/**
 * Class used to create record flatteners.
 */
@Deprecated(since = "6.0.4", forRemoval = true)
@DeprecatedApi(
		forRemoval = "6.1.0",
		rationale = "Interface considered as internal, with a single implementation considered as internal as well.")
public interface IRecordFlattenerFactory {

	/**
	 * Create a record flattener for the given partition of the given store.
	 *
	 * @param partitionId the id of the partition
	 */
	IBeforeAddRecordFlattener create(
			IDatastoreView datastoreView,
			String storeName,
			int partitionId);

	/**
	 * @return the record format of the records produced by this factory's flatteners.
	 */
	IRecordFormat getRecordFormat();
}
