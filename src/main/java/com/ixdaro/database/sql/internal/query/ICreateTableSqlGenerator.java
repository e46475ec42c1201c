package com.ixdaro.database.sql.internal.query;

import com.ixdaro.type.IFieldType;
import com.syvirel.fwk.IPair;

import java.util.List;

/**
 * Interface for services generating SQL queries for creating and inserting into tables.
 *
 */
public interface ICreateTableSqlGenerator {

  /**
   * Get the SQL request to create a table
   *
   * @param catalogName the catalog of the table to create
   * @param schemaName the schema of the table to create
   * @param tableName the name of the table to create
   * @param fields the list of fields as pairs of (name, type)
   * @return the SQL query to create the table
   */
  String getSqlTableCreation(
      String catalogName,
      String schemaName,
      String tableName,
      List<IPair<String, IFieldType>> fields);

  /**
   * Creates an insert query to insert the given values in the table. Depending on the database,
   * may add prefixes before/after insert statement
   *
   * @param catalogName the catalog of the table to insert into
   * @param schemaName the schema of the table to insert into
   * @param tableName the name of the table to insert into
   * @param valuesClause the "values" clause for the insert query
   * @return the insert query, either a batching prolog or the SQL query to insert a record in the
   *     table.
   */
  String insertQueryIntoTable(
      String catalogName, String schemaName, String tableName, String valuesClause);

  /**
   * Return the SQL type for a given {@link IFieldType}.
   *
   * @param type {@link IFieldType} that will be translated into SQL type.
   * @return SQL type
   */
  String getSqlType(IFieldType type);
}
