package com.ixdaro.activepivot.core.intf.internal.structure;

import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.ICatalogDescription;

/**
 * Stores the structure of an {@link IActivePivotManager}.
 */
public interface IWritableActivePivotManagerStructure extends IActivePivotManagerStructure {

	/**
	 * Adds a schema to this structure.
	 *
	 * @param schemaDesc The description of the schema to add.
	 */
	void addSchema(IActivePivotSchemaInstanceDescription schemaDesc);

	/**
	 * Adds a catalog to this structure.
	 *
	 * @param catalogDescription a description of the catalog to add.
	 */
	void addCatalog(ICatalogDescription catalogDescription);

	/**
	 * Gets an updater for the schema with the given identifier.
	 *
	 * @param schemaId The identifier of a schema.
	 * @return the schema updater.
	 */
	@Override
	IPivotSchemaUpdater getSchema(String schemaId);

	/**
	 * Creates a description of this manager.
	 * <br>
	 * The next changes apply on the manager structure are not reflected on the description.
	 * <br>
	 * Equivalent to the {@link IActivePivotManager} method {@code describe()}.
	 *
	 * @return the description.
	 */
	@Override
	IActivePivotManagerDescription toDescription();
}
