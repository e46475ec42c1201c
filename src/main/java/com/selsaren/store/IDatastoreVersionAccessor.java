package com.selsaren.store;

import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.selsaren.multiversion.IEpoch;

/**
 * {@link IVersionAccessor} giving access to {@link IDatastoreVersion}s.
 */
public interface IDatastoreVersionAccessor extends IVersionAccessor {

	/**
	 * Returns the {@link IDatastoreVersion} of the datastore for the given {@link IEpoch}.
	 *
	 * @param trackingEpoch the epoch of the version to find
	 * @return the version for the given epoch
	 */
	IDatastoreVersion findDatastoreVersion(IEpoch trackingEpoch);

}
