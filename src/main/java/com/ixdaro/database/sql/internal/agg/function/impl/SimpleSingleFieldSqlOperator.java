package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * Operation that applies a function to a single source field.
 * For example {@code prefix + <source field> + suffix}.
 *
 */
public class SimpleSingleFieldSqlOperator implements ISqlOperator {

	/** corresponds to the code printed before the field */
	private final String prefix;
	/** corresponds to the code printed after the field */
	private final String suffix;

	/**
	 * Returns a {@link SimpleSingleFieldSqlOperator} for the function written as
	 * {@code function(_source_Field)}.
	 *
	 * @param function
	 *            the function (ex: "SUM", "COUNT"...)
	 * @return the {@link SimpleSingleFieldSqlOperator}
	 */
	public static ISqlOperator operatorWithBrackets(final String function) {
		// For example, "SUM" gives prefix "SUM(" and suffix ")", which produces "SUM(field)".
		return new SimpleSingleFieldSqlOperator(function + "(", ")");
	}

	@Override
	public void appendSqlOperation(
			final List<? extends ISqlField> sqlField,
			final List<SqlQueryTableField> sqlFieldTables,
			final ISqlAppender appender) {
		appender.appendSql(prefix);
		// Only the first field and the first table field are used, and any further fields are
		// ignored. An empty list fails on get(0).
		ISqlOperator.appendFieldWithCoalesceIfNecessary(
				sqlField.get(0),
				sqlFieldTables.get(0),
				appender);
		appender.appendSql(suffix);
	}

	/**
	 * Constructor.
	 *
	 * @param prefix
	 *            the expression printed before the field
	 * @param suffix
	 *            the expression printed after the field
	 */
	public SimpleSingleFieldSqlOperator(final String prefix, final String suffix) {
		super();
		this.prefix = prefix;
		this.suffix = suffix;
	}
}
