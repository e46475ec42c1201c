package com.ixdaro.activepivot.core.intf.internal.structure;

import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;

/**
 * Read side of a schema; IPivotSchemaUpdater extends it to add write operations.
 */
public interface IPivotSchemaStructure {
	/**
	 *
	 * @return The identifier of the schema.
	 */
	String getSchemaId();

	/**
	 *
	 * @return The id of the base store of the schema, directly fed by a data providing policy.
	 */
	String getSchemaBaseStore();

	/**
	 * Get a description of the pivot schema.<br>
	 * Beware, the description may not be identical to the <b>actual</b> schema structure.<br>
	 * For instance, it may not contain the property fields and the contextual values.
	 *
	 * @return the description of the historical schema.
	 */
	IActivePivotSchemaInstanceDescription toDescription();
}
