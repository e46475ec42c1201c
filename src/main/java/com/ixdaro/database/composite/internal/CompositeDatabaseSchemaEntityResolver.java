/*
 * Resolves schema entities across two resolvers, searching the local one before the external one.
 * Name lookups try each in that order and take the first hit, while operations keyed by a base
 * table delegate entirely to a resolver that holds that table. getSchema builds a combined schema
 * from both sides on every call, tagged with the composite database id.
 */
package com.ixdaro.database.composite.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.composite.private_.CompositeDatabaseSchema;
import com.selsaren.fwk.services.NotFoundException;
import com.selsaren.util.impl.QfsStrings;

import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * Implementation of the resolver over a composite database.
 */
public class CompositeDatabaseSchemaEntityResolver implements IDatabaseSchemaEntityResolver {

    /**
     * Id given to the combined schema that getSchema returns.
     */
    private final DatabaseId databaseId;
    private final IDatabaseSchemaEntityResolver localResolver;
    private final IDatabaseSchemaEntityResolver externalResolver;

    /**
     * Resolvers sorted in order of search
     * @return list of resolvers
     */
    private List<IDatabaseSchemaEntityResolver> resolvers() {
        // The local resolver comes first, so findTable would return the local table if a name
        // existed on both sides; CompositeDatabase rejects such overlaps when it is built.
        return List.of(
                this.localResolver,
                this.externalResolver
        );
    }

    @Override
    public IDataTable getTable(final String name) {
        final IDataTable table = findTable(name);
        // An unknown name fails with up to 10 known table names, ordered by Levenshtein distance
        // with the nearest first. For example, asking for trade ranks trades (distance 1) ahead of
        // names that need more edits.
        if (null == table) {
            final List<String> sortedNames = resolvers().stream()
                    .map(IDatabaseSchemaEntityResolver::getSchema)
                    .map(IDatabaseSchema::getTables)
                    .map(Map::keySet)
                    .flatMap(Collection::stream)
                    .sorted(Comparator.comparingInt(tableName -> QfsStrings.distanceLevenshtein(tableName, name)))
                    // Keep only the 10 most similar names
                    .limit(10)
                    .collect(Collectors.toUnmodifiableList());
            throw new NotFoundException(String.format("%s was not found in %s", name, sortedNames));
        }
        return table;
    }

    @Override
    public IDataTable getTable(final String baseTable, final JoinPath path) {
        // Resolved entirely by the resolver that holds baseTable.
        return resolveSchemaResolver(baseTable).getTable(baseTable, path);
    }

    @Nullable
    @Override
    public IDataTable findTable(final String name) {
        // Returns null rather than throwing when neither side has the table.
        return resolvers().stream()
                .map(r -> r.findTable(name))
                .filter(Objects::nonNull)
                .findFirst()
                .orElse(null);
    }

    @Override
    public ITableJoin getJoin(final String sourceTable, final String joinName) {
        return resolveSchemaResolver(sourceTable).getJoin(sourceTable, joinName);
    }

    @Override
    public IDataTableField getField(final ReachableField field) {
        // Routed by the field's base store, not by the store in which the field finally lives.
        return resolveSchemaResolver(field.getBaseStore()).getField(field);
    }

    @Override
    public IDataTableField getField(final StoreField field) {
        return resolveSchemaResolver(field.getStore()).getField(field);
    }

    @Override
    public Collection<FieldPath> getAllReachableFields(final String baseTable, final JoinPath prefix) {
        return resolveSchemaResolver(baseTable).getAllReachableFields(baseTable, prefix);
    }

    private IDatabaseSchemaEntityResolver resolveSchemaResolver(final String tableName) {
        // Throws NotFoundException when neither side holds the table.
        return resolvers().stream()
                .filter(r -> r.findTable(tableName) != null)
                .findAny()
                .orElseThrow(() -> new NotFoundException("Could not find a resolver for table " + tableName));
    }

    public DatabaseId resolveDatabaseId(final String tableName) {
        // Id of the underlying database that owns the table, as recorded in that side's schema.
        return resolveSchemaResolver(tableName).getSchema().getDatabaseId();
    }

    @Override
    public IDatabaseSchema getSchema() {
        // Builds a new combined schema object on every call, with the local schema first and the
        // external one second.
        return new CompositeDatabaseSchema(
                this.localResolver.getSchema(),
                this.externalResolver.getSchema(),
                this.databaseId
        );
    }

    /**
     * @param baseStore name of the root store
     * @return whether the store belongs to the external database.
     */
    public boolean onExternalDatabase(final String baseStore) {
        // Checks only the external side, so it returns true even if the local side also had the
        // name.
        return this.externalResolver.findTable(baseStore) != null;
    }

    public CompositeDatabaseSchemaEntityResolver(
            final DatabaseId databaseId,
            final IDatabaseSchemaEntityResolver localResolver,
            final IDatabaseSchemaEntityResolver externalResolver
    ) {
        this.databaseId = databaseId;
        this.localResolver = localResolver;
        this.externalResolver = externalResolver;
    }

}
