package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.sql.internal.query.ISqlAppender;

import java.util.List;

/**
 * Writes a SQL expression computed from some fields.
 */
@FunctionalInterface
public interface ISqlExpressionProvider {

	/**
	 * Appends the expression.
	 *
	 * @param fields the fields the expression reads
	 * @param appender the appender receiving the SQL and its parameters
	 */
	void appendSql(List<? extends ISqlField> fields, ISqlAppender appender);
}
