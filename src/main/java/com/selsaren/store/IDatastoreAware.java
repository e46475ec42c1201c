package com.selsaren.store;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabaseAware;

/**
 * Deprecated interface extending {@link IDatabaseAware}.
 * @see IDatabaseAware
 */
@DeprecatedApi(forRemoval = "6.1.0")
@Deprecated(forRemoval = true)
public interface IDatastoreAware extends IDatabaseAware {
}
