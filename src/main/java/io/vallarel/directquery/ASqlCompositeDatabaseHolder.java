package io.vallarel.directquery;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.composite.internal.ISqlCompositeDatabase;
import com.ixdaro.database.composite.internal.SqlCompositeDatabase;
import com.ixdaro.database.composite.internal.structural.ICompositeStructuralTransaction;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.selsaren.store.IDatastore;
import com.selsaren.store.transaction.ITransactionManager;

import io.vallarel.database.ADatabaseHolder;
import io.vallarel.database.DatastoreHolder;
import io.vallarel.loading.Schema;
import io.vallarel.loading.impl.Store;

import java.util.List;

/**
 * Base class for SQL external database holders.
 */
public abstract class ASqlCompositeDatabaseHolder extends ADatabaseHolder<ISqlCompositeDatabase> {

	/**
	 * Create a new empty external database.
	 *
	 * @return the empty external SQL database.
	 */
	protected abstract ISqlDatabase createEmptyExternalDatabase(CreationContext context);

	/**
	 * Returns the in-memory datastore held inside the composite database built by
	 * createEmptyDatabase.
	 */
	public IDatastore getDatastore() {
		return getDatabase().getDatastore();
	}

	/**
	 * Returns the transaction manager of the in-memory part only, not of the external SQL
	 * database.
	 */
	public ITransactionManager getTransactionManager() {
		return getDatabase().getInMemoryTransactionManager();
	}

	/**
	 * Narrows the inherited structural transaction to its composite form; a ClassCastException
	 * follows if the superclass returns any other kind.
	 */
	@Override
	public synchronized ICompositeStructuralTransaction getOrCreateStructureTransaction() {
		return (ICompositeStructuralTransaction) super.getOrCreateStructureTransaction();
	}

	@Override
	public ISqlCompositeDatabase createEmptyDatabase(CreationContext context) {
		// Every call replaces the held database with a new composite, pairing an empty external
		// database and an empty in-memory datastore built from the same context.
		database =
				SqlCompositeDatabase.of(
						context,
						createEmptyExternalDatabase(context),
						DatastoreHolder.createEmptyDatastore(context));
		return database;
	}

	/**
	 * Create an empty store in the local store.
	 *
	 * @param storeName the store's name
	 * @param keyFields key fields of the created store
	 * @param schema the schema
	 * @param partitioning the partitioning of store
	 */
	public void createLocalStore(
			final String storeName,
			final List<String> keyFields,
			final Schema schema,
			final String partitioning) {
		// The store goes through the local updater of the shared structural transaction, so it is
		// created in the local store and not in the external database.
		getOrCreateStructureTransaction()
				.getLocalUpdater(IDatastoreSchemaUpdater.class)
				.updateSchema(
						updater ->
								updater.addStore(
										Store.createStoreDescription(
												storeName, keyFields, schema, partitioning)));
	}
}
