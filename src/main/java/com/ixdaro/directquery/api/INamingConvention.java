package com.ixdaro.directquery.api;

/**
 * The class implementing {@link INamingConvention} offers a way to rename tables and fields.
 *
 * <p>Some implementations are given by {@link NamingConventions}.
 *
 * @see StoreSchemaToDatabaseSchemaConverter
 * @see SchemaDeclarationFromDatabaseSchemaGenerator
 */
public interface INamingConvention {
  /**
   * Rename a table.
   *
   * @param tableName the name of the table to rename.
   *
   * @return the new name of the table.
   */
  String renameTable(String tableName);

  /**
   * Rename a field.
   *
   * @param fieldName the name of the field to rename.
   *
   * @return the new name of the field
   */
  String renameField(String fieldName);
}
