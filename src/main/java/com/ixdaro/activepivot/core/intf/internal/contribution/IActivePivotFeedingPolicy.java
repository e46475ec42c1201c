/*
 * Declares the three factories a feeding policy supplies: a selection mapping builder from a
 * selection description and entity resolver, a selection session for a database, schema and
 * mapping, and a data contributor over a session holder.
 */
package com.ixdaro.activepivot.core.intf.internal.contribution;

import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.selsaren.store.ISchemaSelectionSession;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

public interface IActivePivotFeedingPolicy {

	ISelectionMappingBuilder createMappingBuilder(
			ISelectionDescription selectionDescription,
			IDatabaseSchemaEntityResolver resolver
	);

	/**
	 * The mapping argument has the type that ISelectionMappingBuilder.build returns, so a builder
	 * from createMappingBuilder can supply it.
	 */
	ISchemaSelectionSession createSession(
			IDatabase database,
			IActivePivotSchemaDescription schemaDescription,
			ISelectionMapping mapping
	);
	
	IDataContributor createDataContributor(ISchemaSelectionSessionHolder sessionHolder, boolean manageVersion);
}
