package com.ixdaro.database.sql.internal.query;

/**
 * Class to generate sanitized SQL queries and record the corresponding parameters, using <b>positional</b>
 * parameters (question mark and index).
 *
 */
public class SqlAppenderWithPositionalParam implements ISqlAppender {

  /** Current query builder, appends and wraps */
  private final IExecutableQueryBuilder<?> queryBuilder;

  /** Generator of the queries, depending on the database */
  private final ISqlSelectGenerator<?> sqlGenerator;

  /**
   * Creates a new {@link SqlAppenderWithPositionalParam} with the given initial query builder.
   *
   * @param queryBuilder Query builder to wrap. Should not be modified from outside of this object.
   */
  public SqlAppenderWithPositionalParam(final IExecutableQueryBuilder<?> queryBuilder, final ISqlSelectGenerator<?> sqlGenerator) {
    this.queryBuilder = queryBuilder;
    this.sqlGenerator = sqlGenerator;
  }

  @Override
  public ISqlSelectGenerator<?> getSqlGenerator() {
    return sqlGenerator;
  }

  @Override
  public void appendSql(String sql) {
    // The text is passed through unchanged; no parameter handling happens here.
    queryBuilder.append(sql);
  }

  /**
   * Records a literal value as a new positional parameter.
   *
   * @param value literal value
   */
  @Override
  public void addLiteralParam(final Object value) {
    // Parameters are bound by position, so the call order must match the order of the placeholders
    // in the appended SQL.
    queryBuilder.addPositionalParameter(value);
  }

}
