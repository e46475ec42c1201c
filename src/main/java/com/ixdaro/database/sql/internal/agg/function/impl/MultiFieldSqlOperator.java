package com.ixdaro.database.sql.internal.agg.function.impl;

import com.ixdaro.database.sql.internal.agg.function.ISqlOperator;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * {@link ISqlOperator} that can be used for aggregations that have multiple source fields (but can
 * be applied on single source field).
 * <br>
 * It can be used to write the SQL code as follows : {@code prefix field1 separator field2 suffix} .
 *
 */
public class MultiFieldSqlOperator implements ISqlOperator {

	/** The start of the expression */
	private final String prefix;
	/** The end of the expression */
	private final String suffix;
	/** To split the source fields */
	private final String separator;

	@Override
	public void appendSqlOperation(
			final List<? extends ISqlField> sqlFields,
			final List<SqlQueryTableField> sqlAggregatedFields,
			final ISqlAppender appender) {
		// For example, "(", ")" and ", " with fields a and b give "(a, b)". One field gives "(a)"
		// and no fields give "()".
		appender.appendSql(prefix);
		appendMultipleFieldsWithSeparator(sqlFields, sqlAggregatedFields, appender, separator);
		appender.appendSql(suffix);
	}

	/**
	 * Appends the fields to the appender with a separator between them.
	 * <br>
	 * To be used when multiple fields are written inside a SQL operator.
	 *
	 * @param sqlFields
	 *            the fields to use
	 * @param sqlAggregatedFields
	 *            The list of tables on which the source fields have been
	 *            querying (the fields that exist in table and not in query)
	 * @param appender
	 *            the {@link ISqlAppender} to use
	 * @param separator
	 *            the separator to use between the fields
	 */
	public static void appendMultipleFieldsWithSeparator(
			final List<? extends ISqlField> sqlFields,
			final List<SqlQueryTableField> sqlAggregatedFields,
			final ISqlAppender appender,
			final String separator) {
		boolean isFirst = true;
		// The index pairs each field with the table field at the same position, so
		// sqlAggregatedFields must be at least as long as sqlFields.
		for (int i = 0; i < sqlFields.size(); i++) {
			// The separator goes only between fields, never before the first or after the last.
			if (!isFirst) {
				appender.appendSql(separator);
			}
			// Each field is written as-is or wrapped in a coalesce, depending on its own table
			// column's local type.
			ISqlOperator.appendFieldWithCoalesceIfNecessary(sqlFields.get(i),
					sqlAggregatedFields.get(i),
					appender);
			isFirst = false;
		}
	}

	/**
	 * Initializes the fields. ex: "(", ")", ", "
	 * would result in "(field1, field2, field3, ...)"
	 *
	 * @param prefix
	 *            start of the SQL code
	 * @param suffix
	 *            end of the SQL code
	 * @param separator
	 *            to split the fields
	 */
	public MultiFieldSqlOperator(final String prefix, final String suffix, final String separator) {
		this.prefix = prefix;
		this.suffix = suffix;
		this.separator = separator;
	}
}
