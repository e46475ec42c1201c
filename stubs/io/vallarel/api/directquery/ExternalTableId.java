/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.directquery;

/**
 * Identifies a table of an external database.
 *
 * @param databaseName the database (catalog) of the table
 * @param schemaName the schema of the table
 * @param tableName the name of the table
 */
public record ExternalTableId(String databaseName, String schemaName, String tableName) {
}
