package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.ISqlSelectGenerator;

import java.util.List;

/**
 * An {@link ISqlExpressionProvider} whose expression is plain SQL text, with no parameter.
 */
@FunctionalInterface
public interface ConstantSqlExpressionProvider extends ISqlExpressionProvider {

	/**
	 * Gives the SQL text of the expression.
	 *
	 * @param fields the fields the expression reads
	 * @param sqlGenerator the generator writing the fields
	 * @return the SQL text
	 */
	String apply(List<? extends ISqlField> fields, ISqlSelectGenerator<?> sqlGenerator);

	@Override
	default void appendSql(final List<? extends ISqlField> fields, final ISqlAppender appender) {
		appender.appendSql(apply(fields, appender.getSqlGenerator()));
	}
}
