package com.ixdaro.database.sql.internal.agg.function;

import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.ISqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;

import java.util.List;

/**
 * A {@link ISqlOperator} is able to generate a single SQL expression for one or more
 * source fields.
 */
public interface ISqlOperator {

	/**
	 * Appends a sql operation
	 *
	 * @param sqlFields
	 *            the sql fields to apply the operation to
	 * @param sqlFieldTables
	 *            the tables used to queried the fields (the fields that exist in table and not in
	 *            query)
	 * @param appender
	 *            the appender to use
	 */
	void appendSqlOperation(
			final List<? extends ISqlField> sqlFields,
			final List<SqlQueryTableField> sqlFieldTables,
			final ISqlAppender appender);

	/**
	 * @param tablesAndAlias
	 *            the table on which the aggregated fields were queries (the fields that exist in
	 *            table and not in query)
	 * @return the {@link ISqlExpressionProvider} corresponding to this {@link ISqlOperator}
	 */
	default ISqlExpressionProvider toSqlExpressionProvider(
			final List<SqlQueryTableField> tablesAndAlias) {
		// The returned provider keeps tablesAndAlias and pairs each field with the table field at
		// the same index, so that list must cover every field the operator reads.
		return (fields, appender) -> appendSqlOperation(fields, tablesAndAlias, appender);
	}

	/**
	 * Append the given field to the appender, wrapped in a coalesce with the default value of its
	 * local type if that local type is not nullable.
	 *
	 * @param field
	 *            the field to add
	 * @param queriedField
	 *            the table and field alias on which the fields aggregated fields were queried (the
	 *            field that exists in table and not in query)
	 * @param appender
	 *            the appender to use
	 */
	public static void appendFieldWithCoalesceIfNecessary(
			final ISqlField field,
			final SqlQueryTableField queriedField,
			final ISqlAppender appender) {
		final ISqlSelectGenerator<?> sqlGenerator = appender.getSqlGenerator();
		// A non-nullable local type cannot hold a SQL NULL, so the field is wrapped in a coalesce
		// that replaces NULL with that type's default value. A nullable local type gets the bare
		// field.
		if (needCoalesceForDesync(queriedField)) {
			final Object defaultValue =
					queriedField.getTableColumn().getLocalType().getDefaultValue();
			SqlGenerationUtil.appendCoalesceWithValue(field, defaultValue, appender, sqlGenerator);
		} else {
			appender.appendSql(sqlGenerator.toSql(field));
		}
	}

	/**
	 * Whether the given field needs to be wrapped in a coalesce function, which is the case when
	 * its local type is not nullable.
	 *
	 * @param field
	 *            the field to check
	 * @return {@code true} if the field needs a coalesce
	 */
	private static boolean needCoalesceForDesync(final SqlQueryTableField field) {
		// Only the local column type decides this; the queried field itself is never inspected.
		final boolean isLocalNullable = field.getTableColumn().getLocalType().isNullable();
		return !isLocalNullable;
	}
}
