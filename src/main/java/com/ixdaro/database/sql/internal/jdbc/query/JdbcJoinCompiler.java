/*
 * Writes a join literal into the query being built, inline as sanitized SQL text when possible,
 * otherwise as a positional parameter.
 */
package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.sql.internal.query.ASqlJoinCompiler;
import com.ixdaro.database.sql.internal.query.IExecutableQuery;
import com.ixdaro.database.sql.internal.query.IExecutableQueryBuilder;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;

import java.util.Optional;

public class JdbcJoinCompiler extends ASqlJoinCompiler {

  @Override
  protected void addLiteral(
      final IExecutableQueryBuilder<? extends IExecutableQuery> builder, final Object literal) {
    final Optional<String> sanitizedValue = SqlGenerationUtil.trySanitizeLiteral(literal);
    // An empty result means the literal could not be sanitized, so it is bound as a parameter.
    if (sanitizedValue.isEmpty()) {
      builder.addPositionalParameter(literal);
    } else {
      builder.append(sanitizedValue.get());
    }
  }
}
