/*
 * Builds pivot manager structures from manager or schema-instance descriptions, and passes a
 * manager description through a database schema update. The two-argument manager overload creates
 * an editable structure bound to the given schema updater, then adds every schema before every
 * catalog. The one-argument overload passes a null updater and freezes that result. process runs
 * the two-argument overload inside the schema-update callback, freezes the structure there, and
 * carries the converted description out of the callback.
 */
package com.ixdaro.pivot.structure.impl;

import com.ixdaro.activepivot.core.impl.private_.structure.ActivePivotManagerStructure;
import com.ixdaro.activepivot.core.impl.private_.structure.PivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IInternalWritableActivePivotManagerStructure;
import com.ixdaro.activepivot.core.intf.internal.structure.IPivotSchemaUpdater;
import com.ixdaro.activepivot.core.intf.internal.structure.IWritableActivePivotManagerStructure;
import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.internal.schema.IAlterableDatabase;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;

public class ActivePivotManagerStructureUtil {

	// Hidden constructor.
	private ActivePivotManagerStructureUtil() { /* Do nothing. */}


	/**
	 * Converts a {@link IActivePivotManagerDescription} to a frozen
	 * {@link IActivePivotManagerStructure}.
	 *
	 * @param desc manager description
	 *
	 * @return frozen manager structure
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Post-processing is no longer required.")
	@Deprecated(since="6.0.3")
	public static IActivePivotManagerStructure from(IActivePivotManagerDescription desc) {
		// The cast picks the internal interface as the generic result type, because freeze is
		// called on that type.
		final IInternalWritableActivePivotManagerStructure s = (IInternalWritableActivePivotManagerStructure) from(desc, null);

		return s.freeze();
	}

	/**
	 * Converts a {@link IActivePivotManagerDescription} to a {@link IWritableActivePivotManagerStructure}.
	 *
	 * @param desc           manager description
	 * @param databaseSchema edited schema (can be <code>null</code>)
	 * @return manager structure
	 *
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Post-processing is no longer required.")
	@Deprecated(since="6.0.3")
	public static <T extends IWritableActivePivotManagerStructure> T from(
			IActivePivotManagerDescription desc,
			IDatabaseSchemaUpdater databaseSchema) {
		// The structure is created with a null second argument and switched to edit mode against
		// the given updater, which may be null.
		IWritableActivePivotManagerStructure s = new ActivePivotManagerStructure(desc.getName(), null).edit(databaseSchema);
		desc.getSchemas().forEach(s::addSchema);
		desc.getCatalogs().forEach(s::addCatalog);
		// Unchecked cast to the caller's chosen type, so a type the structure does not implement
		// fails only where the caller uses the result.
		return (T) s;
	}

	/**
	 * Converts a {@link IActivePivotSchemaInstanceDescription} to a {@link IPivotSchemaUpdater}.
	 *
	 * @param desc           schema instance description
	 * @param databaseSchema edited schema
	 *
	 * @return schema updater
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Post-processing is no longer required.")
	@Deprecated(since="6.0.3")
	public static <T extends IPivotSchemaUpdater> T from(
			IActivePivotSchemaInstanceDescription desc,
			IDatabaseSchemaUpdater databaseSchema
	) {
		return (T) new PivotSchemaUpdater(desc, null, databaseSchema);
	}

	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Post-processing is no longer required.")
	@Deprecated(since="6.0.3")
	public static IActivePivotManagerDescription process(
			IAlterableDatabase database,
			IActivePivotManagerDescription managerDescription
	) {
		// A one-element array holds the result, because the lambda can only capture effectively
		// final locals.
		IActivePivotManagerDescription[] description = new IActivePivotManagerDescription[1];
		database.schemaTransactionManager().updateSchema(databaseSchemaUpdater -> {
					IInternalWritableActivePivotManagerStructure pivotStructure = from(managerDescription, databaseSchemaUpdater);
					pivotStructure.freeze();
					description[0] = pivotStructure.toDescription();
				}
		);

		// Stays null unless the callback above ran and reached its last assignment.
		return description[0];
	}

}
