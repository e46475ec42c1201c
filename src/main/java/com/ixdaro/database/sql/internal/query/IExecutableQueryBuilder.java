package com.ixdaro.database.sql.internal.query;

import java.time.Duration;
import java.util.Map;
import java.util.function.UnaryOperator;

import javax.annotation.Nullable;

/**
 * Builds an executable query of type E from appended SQL text and the parameters recorded beside
 * it, so input values do not have to be written into the text. The append and parameter methods
 * return the builder for chaining. transformSql changes the stored text in place and leaves
 * recorded parameters as they are.
 */
public interface IExecutableQueryBuilder<E extends IExecutableQuery> {

  /**
   * Appends SQL text to the current statement.
   * The text may contain named or positional parameters.
   *
   * @param sql SQL to append.
   * @return the current {@link IExecutableQueryBuilder}
   */
  IExecutableQueryBuilder<E> append(String sql);

  /**
   * Appends another {@link IExecutableQueryBuilder}.
   * This method merges the other builder into this one, preserving both its
   * SQL text and its recorded parameters.
   *
   * @param builder another builder for the same {@link IExecutableQueryBuilder}, to
   *               append.
   * @return the current {@link IExecutableQueryBuilder}
   */
  IExecutableQueryBuilder<E> append(IExecutableQueryBuilder<E> builder);

  /**
   * Applies an operator on all the SQL string that is currently stored in this object
   * (for example uppercasing or lowercasing or any other transformation).
   * This may be very dangerous, use with caution!
   * @param sqlOperator Operator to apply on the SQL string
   */
  void transformSql(final UnaryOperator<String> sqlOperator);

  /**
   * Registers a value for a named parameter.
   *
   * @param name Parameter name.
   * @param value Parameter value.
   * @return the current {@link IExecutableQueryBuilder}
   */
  IExecutableQueryBuilder<E> addNamedParameter(String name, Object value);

  /**
   * Adds a literal value as a positional parameter in the final executable query.
   *
   * @param value literal value
   * @return the current {@link IExecutableQueryBuilder}
   */
  IExecutableQueryBuilder<E> addPositionalParameter(Object value);

  /**
   * Build the query.
   *
   * @param options additional driver-specific options such as the fetch size
   * @param timeout optional timeout for query execution
   * @return the built query object
   */
  E build(Map<String, String> options, @Nullable final Duration timeout);
}
