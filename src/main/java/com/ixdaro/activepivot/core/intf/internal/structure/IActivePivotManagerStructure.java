package com.ixdaro.activepivot.core.intf.internal.structure;

import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;

import java.util.Collection;

/**
 * Read side of the manager structure. edit returns the writable subtype, whose getSchema is
 * narrowed to return an IPivotSchemaUpdater.
 */
public interface IActivePivotManagerStructure {
	/**
	 * Retrieves the identifiers of all currently defined schema.
	 * @return All registered schema identifiers.
	 */
	Collection<String> getSchemaIds();

	/**
	 * Gets the structure of the schema with the given identifier.
	 * @param schemaId The identifier of a schema.
	 * @return The structure.
	 * @throws IllegalArgumentException if the given schema id doesn't exist.
	 */
	IPivotSchemaStructure getSchema(String schemaId);

	/**
	 * Returns an updater to change this structure according to the actions in a
	 * {@link IManagerStructureUpdatePlan}.
	 * <br>
	 * {@link IManagerStructureUpdatePlan} is not thread-safe and should not be shared between threads.
	 * <br>
	 * The next called to the method {@link IManagerStructureUpdatePlan#getNewStructure()} will return the new structure.
	 *
	 * @param databaseUpdater the {@link IDatabaseSchemaUpdater} already editing the database
	 * @return the updater
	 */
	IWritableActivePivotManagerStructure edit(IDatabaseSchemaUpdater databaseUpdater);

	/**
	 * Creates a description of this manager.
	 * <br>
	 * The next changes apply on the manager structure are not reflected on the description.
	 * <br>
	 * Equivalent to the {@link IActivePivotManager} method {@code describe()}.
	 *
	 * @return the description.
	 */
	IActivePivotManagerDescription toDescription();
}
