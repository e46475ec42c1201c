package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;

/**
 * Manager of the transactions changing the schema of a SQL database.
 *
 * @param <T> the type of the updater of the schema
 */
public interface ISqlStructuralSchemaTransactionManager<T extends ISqlSchemaUpdater>
    extends IStructuralSchemaTransactionManager<T> {
}
