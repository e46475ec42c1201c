package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;

import java.util.Collection;

import javax.annotation.Nullable;

/**
 * Resolves the tables, fields and joins of a {@link SqlDataSchema}.
 */
public class SqlDatabaseEntityResolver implements IDatabaseSchemaEntityResolver {

  /** The resolved schema. */
  private final SqlDataSchema schema;
  /** The resolver doing the lookups. */
  private final DatabaseEntityResolver<ISqlDataTable, ISqlFieldDescription> resolver;

  /**
   * Constructor.
   *
   * @param schema the schema to resolve entities from
   */
  public SqlDatabaseEntityResolver(final SqlDataSchema schema) {
    this.schema = schema;
    this.resolver = new DatabaseEntityResolver<>(schema);
  }

  @Override
  public SqlDataSchema getSchema() {
    return this.schema;
  }

  @Override
  public ISqlDataTable getTable(final String name) {
    return this.resolver.getTable(name);
  }

  @Nullable
  @Override
  public ISqlDataTable findTable(final String name) {
    return this.resolver.findTable(name);
  }

  @Override
  public ISqlDataTable getTable(final String baseStore, final JoinPath path) {
    return this.resolver.getTable(baseStore, path);
  }

  @Override
  public ITableJoin getJoin(final String sourceTable, final String joinName) {
    return this.resolver.getJoin(sourceTable, joinName);
  }

  @Override
  public ISqlFieldDescription getField(final ReachableField field) {
    return this.resolver.getField(field);
  }

  @Override
  public ISqlFieldDescription getField(final StoreField field) {
    return this.resolver.getField(field);
  }

  @Override
  public Collection<FieldPath> getAllReachableFields(final String baseStore, final JoinPath prefix) {
    return this.resolver.getAllReachableFields(baseStore, prefix);
  }

  /**
   * Resolves a field along with the reference to the table that holds it.
   *
   * @param field the field, reached from its base table
   * @return the field and its referenced table
   */
  public ReferencedSqlField getTableAndField(final ReachableField field) {
    final ReferencedTable table =
        ReferencedTable.fromSchema(this.schema, field.getBaseStore(), field.getJoinPath());
    return new ReferencedSqlField(table, getField(field));
  }
}
