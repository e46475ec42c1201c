package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.api.schema.JoinType;
import com.ixdaro.database.commons.internal.condition.IConstantCondition;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlEqualsPredicate;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryJoin;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlTableColumn;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Map;
import java.util.function.Consumer;
import java.util.function.Function;

/**
 * Abstract class used to transform a {@link SqlQueryJoin} to its SQL representation.
 */
public abstract class ASqlJoinCompiler {

	/**
	 * Only the opening of the call is held here; the closing parenthesis is appended after the
	 * default literal.
	 */
	private static final String COALESCE = "COALESCE(";

	/**
	 * Appends SQL for each join from a {@link SqlQuery} using an {@link IExecutableQueryBuilder}.
	 *
	 * Note : also adds a necessary space.
	 *
	 * @param builder the executable query builder to append to
	 * @param sqlQuery the SQL query handling join(s)
	 * @param tableSqlWriter the function used to append a table
	 * @param fieldSqlWriter the function used to transform a {@link ISqlField} into SQL
	 */
	public void appendJoins(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlQuery sqlQuery,
			final Consumer<ISqlView> tableSqlWriter,
			final Function<ISqlField, String> fieldSqlWriter,
			final ASqlConditionCompiler conditionCompiler) {
		// Computed once per query and shared by every join below. getJoinWithSimpleEquality adds
		// entries to this map, so a condition found on one join can carry over to later joins.
		final Map<SqlQueryTableField, IConstantCondition> necessaryConditions =
				conditionCompiler.retrieveNecessaryConditions(sqlQuery.getCondition());
		// Joins are written in list order. A condition carried from a join's left field to its
		// right field is only seen by the joins that come after it.
		for (final SqlQueryJoin sqlJoin : sqlQuery.getJoins()) {
			appendJoin(
					builder,
					sqlJoin,
					tableSqlWriter,
					fieldSqlWriter,
					conditionCompiler,
					necessaryConditions);
		}
		// This space separates the last join from the next clause. It is written even when the
		// query has no joins.
		builder.append(" ");
	}

	/**
	 * Nullability comes from the external (database) column, not from the local field type.
	 * Subclasses may override this.
	 */
	protected boolean isExternalTypeNullable(SqlTableColumn sqlTableColumn) {
		return sqlTableColumn.getExternalColumn().isNullable();
	}

	/**
	 * The literal syntax depends on the subclass, which writes the default values used in
	 * COALESCE.
	 */
	protected abstract void addLiteral(IExecutableQueryBuilder<? extends IExecutableQuery> builder, Object object);

	/**
	 * Appends SQL for a {@link SqlQueryJoin} using an {@link IExecutableQueryBuilder}.
	 *
	 * <p>A join without any condition is written as a cross join.</p>
	 *
	 * @param builder the executable query builder to append to
	 * @param sqlJoin the SQL join to translate into SQL
	 * @param tableSqlWriter the function used to append a table
	 * @param fieldSqlWriter the function used to transform a {@link ISqlField} into SQL
	 */
	public void appendJoin(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlQueryJoin sqlJoin,
			final Consumer<ISqlView> tableSqlWriter,
			final Function<ISqlField, String> fieldSqlWriter,
			final ASqlConditionCompiler conditionCompiler,
			final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {
		// A join with no conditions always becomes CROSS JOIN, whatever type the join itself
		// declares.
		if (sqlJoin.getConditions().isEmpty()) {
			// When joining none of the columns, cross-join the tables.
			builder.append(toSql(JoinType.CROSS_JOIN) + " ");
			tableSqlWriter.accept(sqlJoin.getTargetView());
			builder.append(" ");
		} else {
			builder.append(toSql(sqlJoin.getType())).append(" "); // the type of join
			tableSqlWriter.accept(sqlJoin.getTargetView()); // the table of the related view
			builder.append(" ON ");
			// The index is used so that AND goes between conditions and never before the first
			// one.
			StreamUtil.ofIndexes(sqlJoin.getConditions()).forEach(i -> {
				final SqlEqualsPredicate joinCondition = sqlJoin.getConditions().get(i);
				if (i > 0) {
					builder.append(" AND ");
				}
				toSql(builder, fieldSqlWriter, joinCondition, conditionCompiler, necessaryConditions);
			});
		}
	}

	/**
	 * Generates the SQL conditions required to perform the join.
	 *
	 * <p>Depending on the nullability of the columns and the default values of their associated
	 * {@link IFieldType}, either a null check, a simple equality or an equality with optional
	 * coalesce clauses is appended.</p>
	 *
	 * @param builder the executable query builder to append to
	 * @param fieldSqlWriter to convert the field in SQL
	 * @param joinCondition the join condition to handle
	 * @param necessaryConditions : all conditions that the user desires
	 */
	protected void toSql(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final Function<ISqlField, String> fieldSqlWriter,
			final SqlEqualsPredicate joinCondition,
			final ASqlConditionCompiler conditionCompiler,
			final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {
		// Both fields must be SqlQueryTableField. Anything else throws here, before the casts
		// below run.
		final SqlTableColumn leftJoinSqlDescription = resolveJoinFieldDescription(joinCondition.getSourceField());
		final SqlTableColumn rightJoinSqlDescription = resolveJoinFieldDescription(joinCondition.getTargetField());

		final SqlQueryTableField leftSqlField = (SqlQueryTableField) joinCondition.getSourceField();
		final SqlQueryTableField rightSqlField = (SqlQueryTableField) joinCondition.getTargetField();

		// A forced null check takes priority over every nullability rule below.
		if (joinCondition.isForceNullCheck()) {
			getJoinWithIsNullCondition(
					builder,
					leftJoinSqlDescription,
					leftSqlField,
					rightJoinSqlDescription,
					rightSqlField,
					fieldSqlWriter);
		} else if (shouldUseNullCondition(leftJoinSqlDescription, rightJoinSqlDescription)) {
			// This branch is checked before shouldIgnoreNullability. It covers both columns
			// nullable with at least one null local default.
			getJoinWithIsNullCondition(
					builder,
					leftJoinSqlDescription,
					leftSqlField,
					rightJoinSqlDescription,
					rightSqlField,
					fieldSqlWriter);
		} else if (shouldIgnoreNullability(leftJoinSqlDescription, rightJoinSqlDescription)) {
			getJoinWithSimpleEquality(
					builder,
					leftSqlField,
					rightSqlField,
					fieldSqlWriter,
					conditionCompiler,
					necessaryConditions);
		} else {
			// The remaining cases all have at least one nullable column with a non-null default,
			// or both columns nullable and neither default null. Here only COALESCE makes nulls
			// compare equal to the default.
			getJoinWithOptionalCoalesce(
					builder,
					leftJoinSqlDescription,
					leftSqlField,
					rightJoinSqlDescription,
					rightSqlField,
					fieldSqlWriter);
		}
	}

	/**
	 * Converts an {@link JoinType} to its SQL equivalent.
	 *
	 * The following {@link JoinType} are currently handled:
	 * <ul>
	 *     <li>{@link JoinType#INNER}</li>
	 *     <li>{@link JoinType#OUTER}</li>
	 *     <li>{@link JoinType#LEFT_OUTER}</li>
	 *     <li>{@link JoinType#CROSS_JOIN}</li>
	 * </ul>
	 *
	 * @param joinType the type of an SQL join
	 */
	protected String toSql(final JoinType joinType) {
		// Join types not listed here throw instead of producing SQL.
		switch (joinType) {
		case INNER:
			return "INNER JOIN";
		case OUTER:
			return "FULL OUTER JOIN";
		case LEFT_OUTER:
			return "LEFT OUTER JOIN";
		case CROSS_JOIN:
			return "CROSS JOIN";
		default:
			throw new UnsupportedOperationException("Unknown type " + joinType);
		}
	}

	protected SqlTableColumn resolveJoinFieldDescription(final ISqlField joinField) {
		if (joinField instanceof SqlQueryTableField) {
			return ((SqlQueryTableField) joinField).getTableColumn();
		}
		// Joins are only supported between table columns. Computed or derived fields are rejected.
		throw new IxdaRoRuntimeException("Illegal join done on SqlQueryField " + joinField.getColumn());
	}

	protected boolean hasLocalTypeNullDefault(final SqlTableColumn sqlTableColumn) {
		final IFieldType joinType = sqlTableColumn.getLocalType();
		// Both conditions must hold: a nullable local type with a non-null default does not count.
		return joinType.isNullable() && joinType.getDefaultValue() == null;
	}

	/**
	 * A null check is used if both column are nullable (else no null value can appear) and if at
	 * least one of the associated {@link IFieldType} has a default value of {@code null}.
	 *
	 * When {@code true} the following SQL can be used :
	 * <pre><code>
	 * (
	 * leftField = rightField
	 * OR (leftField IS NULL AND rightField IS NULL)
	 * )
	 * </code></pre>
	 *
	 * @param leftJoinSqlColumn the left field description
	 * @param rightJoinSqlColumn the right field description
	 * @return {@code true} if a null check should be used
	 */
	protected boolean shouldUseNullCondition(
			final SqlTableColumn leftJoinSqlColumn,
			final SqlTableColumn rightJoinSqlColumn) {
		return isExternalTypeNullable(leftJoinSqlColumn) && isExternalTypeNullable(rightJoinSqlColumn)
				&& (hasLocalTypeNullDefault(leftJoinSqlColumn) || hasLocalTypeNullDefault(rightJoinSqlColumn));
	}


	/**
	 * A null check is not needed if both column are non-nullable or if the nullable column has its
	 * {@link IFieldType#getDefaultValue()} in {@code null} while the other column is non-nullable.
	 * In that case, the following SQL code is used :
	 * <pre><code>
	 * (leftField = rightField)
	 * </code></pre>
	 *
	 * @param leftJoinSqlColumn  the left field description
	 * @param rightJoinSqlColumn the right field description
	 * @return {@code true} if a null check is not needed
	 */
	protected boolean shouldIgnoreNullability(
			final SqlTableColumn leftJoinSqlColumn,
			final SqlTableColumn rightJoinSqlColumn) {

		if (!isExternalTypeNullable(leftJoinSqlColumn) && !isExternalTypeNullable(rightJoinSqlColumn)) {
			// neither can be null
			return true;
		}

		return
				// left is nullable with a null default and right is not nullable
				(isNullableWithNullDefaultValue(leftJoinSqlColumn) && !isExternalTypeNullable(rightJoinSqlColumn))
			// right is nullable with a null default and left is not nullable
			|| (isNullableWithNullDefaultValue(rightJoinSqlColumn) && !isExternalTypeNullable(leftJoinSqlColumn));
	}

	protected boolean isNullableWithNullDefaultValue(final SqlTableColumn sqlTableColumn) {
		return isExternalTypeNullable(sqlTableColumn) && hasLocalTypeNullDefault(sqlTableColumn);
	}

	/**
	 * Appends the SQL corresponding to one of the following SQL found in {@link
	 * ASqlJoinCompiler#shouldIgnoreNullability(SqlTableColumn, SqlTableColumn)}.
	 *
	 * @param builder the executable query builder to append to
	 * @param leftSqlField the left field
	 * @param rightSqlField the right field
	 * @param fieldSqlWriter to transform a {@link ISqlField} into SQL
	 * @param necessaryConditions : all conditions that the user desires
	 */
	protected void getJoinWithSimpleEquality(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlQueryTableField leftSqlField,
			final SqlQueryTableField rightSqlField,
			final Function<ISqlField, String> fieldSqlWriter,
			final ASqlConditionCompiler conditionCompiler,
			final Map<SqlQueryTableField, IConstantCondition> necessaryConditions) {

		// When the left field has a constant condition, that condition is repeated in the ON
		// clause. It is then registered for the right field, so joins further along the chain
		// apply it too.
		builder.append(getJoinWithSimpleEquality(leftSqlField, rightSqlField, fieldSqlWriter));

		if (necessaryConditions.containsKey(leftSqlField)) {
			builder.append(" ").append("AND").append(" ");
			IConstantCondition condition = necessaryConditions.get(leftSqlField);
			conditionCompiler.appendCondition(builder, condition, fieldSqlWriter);
			// This overwrites any condition already stored for the right field.
			necessaryConditions.put(rightSqlField, condition);
			builder.append(" ");
		}
	}

	/**
	 * Gets a simple join from two fields: {@code (field1 = field2)}.
	 *
	 * @param leftSqlField  the left field
	 * @param rightSqlField the right field
	 * @param fieldSqlWriter to transform a {@link ISqlField} into SQL
	 * @return a simple join from two fields
	 */
	protected String getJoinWithSimpleEquality(
			final ISqlField leftSqlField,
			final ISqlField rightSqlField,
			final Function<ISqlField, String> fieldSqlWriter) {
		// For example, fields writing as a.x and b.y give "(a.x = b.y)".
		return "(" + fieldSqlWriter.apply(leftSqlField) + " = " + fieldSqlWriter.apply(rightSqlField) + ")";
	}


	/**
	 * Appends the SQL corresponding to
	 * "(coalesce({@code leftJoinSqlColumn}) = coalesce({@code rightJoinSqlColumn}))"
	 *
	 * @param builder the executable query builder to append to
	 * @param leftJoinSqlColumn  the left field description
	 * @param leftSqlField  the left field
	 * @param rightJoinSqlColumn the right field description
	 * @param rightSqlField the right field
	 * @param fieldSqlWriter to transform a {@link ISqlField} into SQL
	 */
	protected void getJoinWithOptionalCoalesce(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlTableColumn leftJoinSqlColumn,
			final ISqlField leftSqlField,
			final SqlTableColumn rightJoinSqlColumn,
			final ISqlField rightSqlField,
			final Function<ISqlField, String> fieldSqlWriter) {

		// Only sides that are nullable with a non-null default get wrapped. For example, a
		// nullable left column with default 0 gives "(COALESCE(l.c, <literal 0>) = r.c)".
		builder.append("(");
		getOptionalCoalesce(builder, leftJoinSqlColumn, leftSqlField, fieldSqlWriter);
		builder.append(" = ");
		getOptionalCoalesce(builder, rightJoinSqlColumn, rightSqlField, fieldSqlWriter);
		builder.append(")");
	}

	/**
	 * Appends the SQL corresponding to
	 * "({@code leftSqlField} = {@code rightSqlField} OR ({@code leftSqlField} IS NULL AND {@code
	 * rightSqlField} IS NULL))"
	 *
	 * The cases where null values must be handled are described in {@link
	 * ASqlJoinCompiler#shouldUseNullCondition(SqlTableColumn, SqlTableColumn)}
	 *
	 * @param builder the executable query builder to append to
	 * @param leftJoinSqlColumn the left field description
	 * @param leftSqlField  the left field
	 * @param rightJoinSqlColumn the right field description
	 * @param rightSqlField the right field
	 */
	protected void getJoinWithIsNullCondition(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlTableColumn leftJoinSqlColumn,
			final ISqlField leftSqlField,
			final SqlTableColumn rightJoinSqlColumn,
			final ISqlField rightSqlField,
			final Function<ISqlField, String> fieldSqlWriter) {

		// Sides with a non-null default are still coalesced in this branch, so a null on such a
		// side also matches that default. This matters when the null check is forced.
		builder.append("(");
		getOptionalCoalesce(builder, leftJoinSqlColumn, leftSqlField, fieldSqlWriter);
		builder.append(" = ");
		getOptionalCoalesce(builder, rightJoinSqlColumn, rightSqlField, fieldSqlWriter);
		// The IS NULL tests use the raw fields, not the coalesced expressions.
		builder.append(
				" OR (" + fieldSqlWriter.apply(leftSqlField) + " IS NULL AND " + fieldSqlWriter.apply(rightSqlField)
						+ " IS NULL))");
	}

	/**
	 * Appends the SQL corresponding to "coalesce({@code sqlField}, {@code defaultValue})" when the
	 * field is nullable and the field type has a non-null default value, otherwise only the field.
	 *
	 * @param builder the executable query builder to append to
	 * @param sqlTableColumn the column description
	 * @param sqlField the field concerned
	 * @param fieldSqlWriter to transform a {@link ISqlField} into SQL
	 */
	protected void getOptionalCoalesce(
			final IExecutableQueryBuilder<? extends IExecutableQuery> builder,
			final SqlTableColumn sqlTableColumn,
			final ISqlField sqlField,
			final Function<ISqlField, String> fieldSqlWriter) {
		// The default is taken from the local type even though nullability is checked on the
		// external column.
		if (isExternalTypeNullable(sqlTableColumn)
				&& sqlTableColumn.getLocalType().getDefaultValue() != null) {

			builder.append(COALESCE)
					.append(fieldSqlWriter.apply(sqlField))
					.append(",")
					.append(" ");
			// The default value is emitted as a literal by the subclass, not as a bind parameter.
			addLiteral(builder, sqlTableColumn.getLocalType().getDefaultValue());
			builder.append(")");

		} else {
			builder.append(fieldSqlWriter.apply(sqlField));
		}
	}
}
