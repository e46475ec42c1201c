package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;

import java.time.Duration;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * Interface providing methods to take a serializable query object
 * and adjust it to the specifics of the SQL dialect and quoting convention
 * of the target DBMS.
 * Therefore the output is supposed to be suitable to run on this DBMS.
 * 
 * The two main types of dependencies being the type of joins that
 * may be allowed (like full outer join that are rarely supported)
 * and the quoting convention to use (which is generally two double
 * quotes surrounding a table and/or field name, or as a single
 * value in simpler cases).
 */
public interface ISqlSelectGenerator<E extends IExecutableQuery> {

  /**
   * Generates a query ready to be executed from a {@link SqlQuery} object.
   * 
   * @param query The query representation
   * @param options driver options
   * @param timeout the timeout to apply to the query
   * 
   * @return Result representing a SQL query
   */
  E generate(SqlQuery query, Map<String, String> options, @Nullable Duration timeout);

  /**
   * Appends SQL for a view, i.e. either a store or a SQL select.
   *
   * @param appenderBuilder SQL query builder
   * @param view view to be converted into a SQL from clause
   */
  void appendTable(IExecutableQueryBuilder<E> appenderBuilder, final ISqlView view);
  
  /**
   * Converts a field into SQL.
   * 
   * @param field The field to convert.
   * @return SQL fragment.
   */
  String toSql(final ISqlField field);
  
  /**
   * Gets the SQL fragment referencing a field in a table.
   * 
   * @param tableName Name of the table, as referenced in {@link SqlQuery}.
   * @param fieldName Name of the field, as referenced in {@link SqlQuery}.
   * @return Field reference in SQL code
   */
  String toSql(final String tableName, final String fieldName);
  
  /**
   * Unquoted identifiers are generally case-insensitive, however there
   * is no identical convention for the various database engines.
   * 
   * See {@link ISqlNamingStrategy#sanitize(String) sanitization}.
   *
   * @param identifier The unquoted identifier.
   * @return the quoted identifier.
   */
  String quoteIdentifier(String identifier);
}
