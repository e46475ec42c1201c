package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;

/**
 * Class that serves to append SQL elements and their corresponding parameters in separate
 * collections, as we cannot directly inline input values in the SQL text for security reasons.
 * The implementations may also sanitize their input in different ways in case the support both
 * named and positional parameters.
 *
 */
public interface ISqlAppender {

  /**
   * Used by the default methods to render selection fields into SQL text.
   */
  ISqlSelectGenerator<?> getSqlGenerator();

  /**
   * Append SQL text to the statement
   *
   * @param sql SQL clause, function or keyword
   */
  void appendSql(String sql);

  /**
   * Append SQL text to the statement
   *
   * @param sql SQL clause, function or keyword
   */
  default void appendSql(final String... sql) {
    // Pieces are appended in order with no separator, so callers must supply any spaces.
    for (String string : sql) {
      this.appendSql(string);
    }
  }

  /**
   * Inline/render SQL for a {@link ISqlSelectField}.
   *
   * @param field SQL select field
   */
  default void appendSql(final ISqlSelectField field) {
    // Only selection and aggregated fields can be rendered; any other implementation throws.
    if (field instanceof SqlSelectionField) {
      appendSql((SqlSelectionField) field);
    } else if (field instanceof SqlAggregatedField) {
      appendSql((SqlAggregatedField) field);
    } else {
      throw new IllegalArgumentException("Got unsupported type " + field.getClass());
    }
  }

  /**
   * Inline/render SQL for a SqlSelectionField.
   *
   * @param field selection field
   */
  default void appendSql(SqlSelectionField field) {
    appendSql(getSqlGenerator().toSql(field.getField()));
  }

  /**
   * Inline/render SQL for an aggregated field.
   *
   * @param aggregatedField aggregated field (field and function name)
   */
  default void appendSql(final SqlAggregatedField aggregatedField) {
    final ISqlExpressionProvider expressionProvider = aggregatedField.getExpressionProvider();
    // The provider writes the expression itself and can call back into this appender, for instance
    // to add literal parameters.
    expressionProvider.appendSql(aggregatedField.getFields(), this);
    // The trailing space keeps the expression apart from what follows it, such as an alias.
    appendSql(" ");
  }

  /**
   * Add a literal value as a parameter in the final executable query. The string parameters added
   * in this way may be inlined in the query text if the format is compatible with the driver.
   *
   * @param value literal value
   */
  void addLiteralParam(Object value);
}
