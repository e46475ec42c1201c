package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

/**
 * Contract for strategies convert information from the AVF schema to the
 * referenced resources. This enables some tuning such as adding a database/store
 * prefix to the tables of a same database user, accounting for case restrictions
 * or simply using names that do not have to be quoted.
 */
public interface ISqlNamingStrategy {
  
  /**
   * Returns the given identifier in a form such that it can be matched
   * by SQL queries, which is dependent on the SQL dialect and the case
   * sensitivity of the database. Identical identifiers must map to the
   * same value :
   * <pre>
   *   assert(identifier1.equals(identifier2) 
   *       == sanitize(identifier1).equals(sanitize(identifier2));
   * </pre>
   * 
   * In most cases, this should be equivalent to {@link String#toLowerCase}.
   * 
   * @param identifier The identifier to sanitize
   * @return The identifier in a form that can be matched in SQL case-wise. 
   */
  String sanitize(final String identifier);
  
  /**
   * Quotes an identifier for it to be valid in SQL. Public otherwise it
   * would be impossible to write valid SQL.
   * 
   * @param identifier Real table on field version of the identifier.
   *     See {@link #sanitize(String)}.
   * @return The quoted identifier.
   */
  String quoteIdentifier(final String identifier);
  
  /**
   * Concatenates and quotes a table and field identifier.
   * 
   * @param table The table name or alias
   * @param field The field name or alias
   * @return A quoted identifier of the form 'table.field'.
   * @see #quoteIdentifier(String)
   */
  default String quoteIdentifier(final String table, final String field) {
    // Each part is quoted on its own, so a dot inside either name stays within its quotes instead
    // of being read as the separator.
    return quoteIdentifier(table) + '.' + quoteIdentifier(field);
  }
  
  /**
   * Converts the table identifier into an instance of {@link NamedExternalTable}.
   * 
   * @param sanitizedTableIdentifier The identifier for the table.
   * @return Converted named external table.
   */
  NamedExternalTable toNamedExternalTable(final SqlTableId sanitizedTableIdentifier);

  /**
   * Returns an SQL identifier as a pattern (handling the special characters)
   * for 'LIKE' usages.
   *
   * @param identifier The identifier to escape
   * @return The identifier as a pattern
   */
  default String identifierAsPattern(final String identifier) {
    // Prefixes each underscore, percent and backslash with a backslash: a_b%c becomes a\_b\%c. The
    // backslash is doubled too, so it is not read as an escape. This assumes backslash is the LIKE
    // escape character.
    return identifier.replaceAll("([_%\\\\])", "\\\\$1");
  }
 
}
