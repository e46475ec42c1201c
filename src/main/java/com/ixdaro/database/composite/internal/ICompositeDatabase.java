/*
 * Composite database contract: it narrows the entity resolver, schema transaction manager and data
 * transaction manager of IAlterableDatabase to composite types. It also adds access to the
 * in-memory transaction manager, the local datastore and per-field dictionaries.
 */
package com.ixdaro.database.composite.internal;

import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.composite.internal.structural.CompositeStructuralSchemaTransactionManager;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IDatastore;
import com.selsaren.store.transaction.ITransactionManager;

import java.util.Optional;

/**
 * Composite database.
 */
public interface ICompositeDatabase extends IAlterableDatabase {

	@Override
	CompositeDatabaseSchemaEntityResolver getEntityResolver();

	@Override
	CompositeStructuralSchemaTransactionManager schemaTransactionManager();

	@Override
	IDataTransactionManager<CompositeDatabaseVersion> getDataTransactionManager();

	/**
	 * Manager for the local in-memory datastore's transactions, separate from the data transaction
	 * manager.
	 */
	ITransactionManager getInMemoryTransactionManager();

	Optional<IDictionary<Object>> extractDictionary(final StoreField storeField);

	IDatastore getDatastore();
}
