package com.selsaren.store.transaction;

import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;

/**
 * Datastore specific {@link IStructuralSchemaTransaction}
 *
 */
public interface IDatastoreStructuralSchemaTransaction<U extends IDatastoreSchemaUpdater> extends IStructuralSchemaTransaction<U> {
	// See {@link IStructuralSchemaTransaction}
}
