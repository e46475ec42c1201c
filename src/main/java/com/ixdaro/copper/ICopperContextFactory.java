package com.ixdaro.copper;

import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IDataClusterDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.fwk.types.IPluginValue;

/**
 * {@link ICopperContextFactory Calculation context factory} implementations are responsible for
 * the creation of {@link ICopperContext calculation context objects} for calculation implementations
 * that require external data to perform calculations.
 *
 * @see ICopperContext
 */
public interface ICopperContextFactory extends IPluginValue {

    /**
     * The default plugin key under which an {@link ICopperContextFactory} implementation is
     * registered.
     */
    String DEFAULT_PLUGIN_KEY = "Copper.Context";

    /**
     * Creates a {@link ICopperContext calculation context}.
     *
     * @param selection                The selection description.
     * @param databaseSchemaResolver   Resolver of the database schema entities.
     * @param pivotDescription         Description of the pivot whose queries may use the created
     *                                 context.
     * @param dataClusterDefinition    Data cluster definition of the pivot.
     *
     * @return The created context.
     */
    IInternalCopperContext create(
            ISelectionDescription selection,
            IDatabaseSchemaEntityResolver databaseSchemaResolver,
            IActivePivotDescription pivotDescription,
            IDataClusterDefinition dataClusterDefinition);

}
