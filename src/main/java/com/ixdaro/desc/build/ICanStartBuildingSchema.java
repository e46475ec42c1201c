package com.ixdaro.desc.build;

/**
 * Entry builder for schemas (can be seen as databases).
 */
public interface ICanStartBuildingSchema {

	/**
	 * Allows to start building the schema that has the passed name.
	 */
	IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema(final String schemaName);

	/**
	 * Allows to start building the schema with the default name.
	 */
	default IActivePivotManagerDescriptionBuilder.ActivePivotSchemaDescriptionBuilder withSchema() {
		// Every no-argument call passes the same fixed name "$$generated$$".
		return withSchema("$$generated$$");
	}

}
