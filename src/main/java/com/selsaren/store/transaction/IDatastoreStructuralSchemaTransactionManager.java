package com.selsaren.store.transaction;

import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;

/**
 * Datastore specific {@link IStructuralSchemaTransactionManager}
 *
 */
public interface IDatastoreStructuralSchemaTransactionManager<U extends IDatastoreSchemaUpdater> extends IStructuralSchemaTransactionManager<U> {

	/**
	 * Starts a structure update transaction allowing to update the schema, creating a new schema version.
	 *
	 * @return The {@link IDatastoreStructuralSchemaTransaction} to begin a schema update.
	 */
	@Override
	default IDatastoreStructuralSchemaTransaction<U> startStructureUpdate() {
		// The no-argument form always asks for a new schema version. Implementors supply only the
		// boolean form.
		return startStructureUpdate(true);
	}
	
	/**
	 * Starts a structure update transaction allowing to update the schema.
	 *
	 * @param startNewVersion {@code true} to create a new version of the schema, {@code false} to skip it.
	 *	@return The {@link IDatastoreStructuralSchemaTransaction} to begin a schema update.
	 */
	@Override
	IDatastoreStructuralSchemaTransaction<U> startStructureUpdate(boolean startNewVersion);
}
