package com.ixdaro.database.sql.internal.query;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class to generate sanitized SQL queries and record the corresponding parameters, using <b>named</b>
 * parameters.
 *
 */
public class SqlAppenderWithNamedParam implements ISqlAppender {

  /** Separator between the prefix and suffix of the name of the parameter */
  private static final String SEPARATOR = "_";

  /** Number of param added so far */
  private final AtomicInteger counter = new AtomicInteger(0);

  /** Current query builder, appends and wraps */
  private final IExecutableQueryBuilder<?> queryBuilder;

  /** Prefix method to generate specific name of the parameters */
  private final String nameParamPrefix;

  /** Generator of the queries, depending on the database */
  private final ISqlSelectGenerator<?> sqlGenerator;

  /**
   * Creates a new {@link SqlAppenderWithNamedParam} with the given initial query builder
   * and a prefix to generate the specific name of the param.
   *
   * Prefix has to be a valid String name for SQL, made of alphanumeric and underscore.
   *
   * @param queryBuilder Query builder to wrap. Should not be modified from outside of this object.
   * @param nameParamPrefix Prefix to generate name of the param
   */
  public SqlAppenderWithNamedParam(final IExecutableQueryBuilder<?> queryBuilder,
      final String nameParamPrefix, final ISqlSelectGenerator<?> sqlGenerator) {
    this.queryBuilder = queryBuilder;
    this.nameParamPrefix = nameParamPrefix;
    this.sqlGenerator = sqlGenerator;
  }

  @Override
  public ISqlSelectGenerator<?> getSqlGenerator() {
    return sqlGenerator;
  }

  @Override
  public void appendSql(final String sql) {
    queryBuilder.append(sql);
  }

  /**
   * Records a literal value as a new named parameter.
   *
   * @param value literal value
   */
  @Override
  public void addLiteralParam(final Object value) {
    // Every call takes a fresh name, so the same value added twice becomes two distinct
    // parameters.
    queryBuilder.addNamedParameter(generateName(), value);
  }

  /**
   * Generates the name of the parameters from the prefix
   * @return The generated name
   */
  private String generateName() {
    // With prefix p the names are p_0, p_1, p_2 and so on. They are unique only within this
    // appender, so appenders sharing a builder need different prefixes.
    return nameParamPrefix + SEPARATOR + this.counter.getAndIncrement();
  }
}
