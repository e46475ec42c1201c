package com.ixdaro.store.structure;

import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;

/**
 * Extension of {@link IDatastoreSchemaUpdater} with internal methods that should be used only by the datastore.
 *
 */
public interface IInternalDatastoreSchemaUpdater extends IDatastoreSchemaUpdater, IInternalDatabaseSchemaUpdater {

    /**
     * Return this {@link IDatastoreSchemaUpdater} as an {@link IInternalDatastoreSchemaUpdater}.
     *
     * @param schemaUpdater the {@link IDatastoreSchemaUpdater} to coerce
     * @return the coerced {@link IInternalDatastoreSchemaUpdater}
     *
     * @throws ClassCastException if schemaUpdater is not an instance of {@link IInternalDatastoreSchemaUpdater}
     */
    static IInternalDatastoreSchemaUpdater asInternal(final IDatastoreSchemaUpdater schemaUpdater) {
        // Plain cast with no check, so a non-internal implementation fails with
        // ClassCastException, and null comes back as null.
        return (IInternalDatastoreSchemaUpdater) schemaUpdater;
    }

    /**
     * Redeclared so that callers using this interface get an IDatastoreSchema as the return type.
     */
    @Override
    IDatastoreSchema getCurrentSchema();

    /**
     * Returns the current {@link IInternalDatastoreStructure datastore structure} which was (or is going to be) used to create the {@link #getCurrentSchema() current datastore schema}.
     *
     * @return the current {@link IInternalDatastoreStructure datastore structure}
     */
    IInternalDatastoreStructure getCurrentStructure();

    /**
     * Returns the {@link IDomainDictionaryTransaction} that holds the current update.
     *
     * @return the current {@link IDomainDictionaryTransaction}
     */
    IDomainDictionaryTransaction getCurrentDictionaryTransaction();

    IInternalDatastoreStructure freeze();

    /**
     * Generate the {@link IStructureUpdatePlan} for the current update.
     *
     * @return the generated {@link IStructureUpdatePlan}
     */
    IStructureUpdatePlan buildPlan();
}
