package com.ixdaro.database.api.schema;

import com.selsaren.fwk.services.NotFoundException;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Looks up tables, joins and fields in the schema returned by getSchema(). The default methods
 * read that schema afresh on every call.
 */
public interface IDatabaseSchemaEntityResolver {

    /**
     * @param baseStore The base store name
     * @param path The join path to follow
     * @return The joined {@link IDataTable}
     * @throws NotFoundException If a table or a join is not found.
     */
    IDataTable getTable(final String baseStore, final JoinPath path);


    /**
     * @param sourceTable a source table (where to start the join search)
     * @param joinName the join name
     * @throws NotFoundException if not found
     */
    ITableJoin getJoin(final String sourceTable, final String joinName);


    /**
     * @param name The table name
     * @return The {@link IDataTable} with that name or <code>null</code> if not found
     */
    @Nullable
    default IDataTable findTable(String name) {
        // Exact key lookup in the schema's table map. An absent name yields null, not an
        // exception.
        return this.getSchema().getTables().get(name);
    }

    /**
     * @param name The table name
     * @return The {@link IDataTable} with that name
     * @throws NotFoundException If the table is not found
     */
    default IDataTable getTable(String name) {
        IDataTable table = findTable(name);
        if (table == null) {
            // The message lists every table name in the schema, so its length grows with the
            // schema.
            throw new NotFoundException(
                    String.format(
                            "%s was not found in %s", name, this.getSchema().getTables().keySet()));
        } else {
            return table;
        }
    }

    /**
     * Returns the field associated with the given {@link ReachableField}.
     *
     * @param field The {@link ReachableField}
     * @return The associated {@link IDataTableField}
     * @throws NotFoundException If no table is found along the path, or if the field is not found.
     */
    IDataTableField getField(final ReachableField field);

    /**
     * Same as {@link #getField(ReachableField)} but using a "simple" {@link StoreField}.
     */
    IDataTableField getField(final StoreField field);

    /**
     * Returns all the {@link IDataTableField fields} that are reachable using an arbitrary number of joins from a given
     * base store.
     */
    Collection<FieldPath> getAllReachableFields(final String baseStore, final JoinPath prefix);

    /**
     * @return A full picture of the database schema
     */
    IDatabaseSchema getSchema();

    /**
     * Delegates to the schema; the resolver adds nothing of its own here.
     */
    default boolean hasExternalTable() {
        return this.getSchema().hasExternalTable();
    }
}
