package com.ixdaro.database.commons.internal.schema;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Map;

/** Validations of the structure of a database schema. */
public final class SchemaValidationUtil {

  private SchemaValidationUtil() {}

  /**
   * Checks that the tables of a join exist, and that the fields of its mappings exist in them.
   *
   * @param join the join
   * @param tables the tables of the schema, by name
   * @throws InvalidSchemaException if a table or a field does not exist
   */
  public static void validateJoin(final ITableJoin join, final Map<String, ? extends IDataTable> tables) {
    final IDataTable source = getJoinedTable(join, join.getSourceTableName(), tables);
    final IDataTable target = getJoinedTable(join, join.getTargetTableName(), tables);
    for (final ITableJoin.FieldMapping mapping : join.getFieldMappings()) {
      checkJoinedField(join, source, mapping.getSourceField());
      checkJoinedField(join, target, mapping.getTargetField());
    }
  }

  private static IDataTable getJoinedTable(
      final ITableJoin join, final String tableName, final Map<String, ? extends IDataTable> tables) {
    final IDataTable table = tables.get(tableName);
    if (table == null) {
      throw new InvalidSchemaException(
          "The table " + tableName + " of the join " + join.getName() + " does not exist. Tables: " + tables.keySet());
    }
    return table;
  }

  private static void checkJoinedField(final ITableJoin join, final IDataTable table, final String fieldName) {
    if (!table.hasField(fieldName)) {
      throw new InvalidSchemaException(
          "The field " + fieldName + " of the join " + join.getName() + " is not a field of the table "
              + table.getName());
    }
  }

  /** Thrown when a schema is not valid. */
  public static class InvalidSchemaException extends IllegalArgumentException {

    private static final long serialVersionUID = 60_000L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public InvalidSchemaException(final String message) {
      super(message);
    }
  }
}
