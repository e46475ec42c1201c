/*
 * Builds a SELECT statement from a SqlQuery by appending clauses to one builder in a fixed order:
 * select list, FROM base table, joins, conditions, GROUP BY, LIMIT, and finally, for a sub-query,
 * wrapping the whole text in parentheses with its alias. Join and condition SQL come from the
 * compilers supplied at construction, which receive this class's toSql as the field writer, so the
 * naming strategy quotes every column reference. Join targets and the base table both pass through
 * appendTable, which resolves a SqlTable to its view name through the data version and sends a
 * nested SqlQuery to the subclass's generateSubQuery. Subclasses also provide the builder itself
 * and the appender used for select fields.
 */
package com.ixdaro.database.sql.internal.query;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.query.model.ISqlField;
import com.ixdaro.database.sql.internal.query.model.ISqlSelectField;
import com.ixdaro.database.sql.internal.query.model.ISqlView;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

/**
 * SQL implementation of {@link ISqlSelectGenerator}.
 *
 * @see SqlGenerationUtil for sql generation handling
 */
public abstract class ASqlSelectGenerator<E extends IExecutableQuery>
		implements ISqlSelectGenerator<E> {

	protected final ASqlDataVersion version;
	protected final ASqlJoinCompiler joinCompiler;
	protected final ASqlConditionCompiler conditionCompiler;
	protected final ISqlNamingStrategy namingStrategy;

	protected ASqlSelectGenerator(
			ASqlDataVersion version,
			ASqlJoinCompiler joinCompiler,
			ASqlConditionCompiler conditionCompiler,
			ISqlNamingStrategy namingStrategy) {
		this.version = version;
		this.joinCompiler = joinCompiler;
		this.conditionCompiler = conditionCompiler;
		this.namingStrategy = namingStrategy;
	}

	@Override
	public E generate(SqlQuery sqlQuery, Map<String, String> tags, @Nullable Duration timeout) {
		IExecutableQueryBuilder<E> builder = newQueryBuilder();
		// Order matters because every step appends to the same text, and most steps end with a
		// space so the next keyword does not run into them; aliasQuery must run last because it
		// wraps everything appended before it.
		appendSelect(builder, sqlQuery);
		appendFrom(builder, sqlQuery);
		appendJoin(builder, sqlQuery);
		appendConditions(builder, sqlQuery);
		appendGroupBy(builder, sqlQuery);
		appendLimit(builder, sqlQuery);
		aliasQuery(builder, sqlQuery);

		return builder.build(tags, timeout);
	}

	/**
	 * Appends the SQL of the given table into the builder.
	 *
	 * @param builder the builder in which to append the table
	 * @param query the table to append, either a raw table descriptor or a sub query
	 */
	@Override
	public void appendTable(IExecutableQueryBuilder<E> builder, ISqlView query) {
		if (query instanceof SqlQuery) {
			SqlQuery subQuery = (SqlQuery) query;
			// A sub-query without an alias is rejected before any SQL is generated for it.
			if (null == subQuery.getAlias()) {
				throw new UnsupportedOperationException(
						"Missing mandatory alias on sub query : " + query);
			}
			builder.append(generateSubQuery(subQuery));
		} else if (query instanceof SqlTable) {
			builder.append(getTableSqlView((SqlTable) query));
		} else {
			throw new UnsupportedOperationException("Unknown query type : " + query);
		}
	}

	/**
	 * Formats a field into SQL within its qualifier table.
	 *
	 * @param field : the field to append
	 * @return its SQL formatted value
	 */
	@Override
	public String toSql(ISqlField field) {
		// Column references always combine the table alias with the column identifier, so the same
		// column reached through two aliases in a join stays distinct.
		return toSql(field.getTableAlias().getIdentifier(), field.getColumn().getIdentifier());
	}

	/**
	 * Formats a field into SQL within its qualifier table.
	 *
	 * @param tableAlias the alias of the table
	 * @param column the column
	 * @return its SQL formatted value
	 */
	@Override
	public String toSql(String tableAlias, String column) {
		return namingStrategy.quoteIdentifier(tableAlias, column);
	}

	/**
	 * Quotes a given identifier.
	 *
	 * @param identifier identifier to quote
	 */
	@Override
	public String quoteIdentifier(String identifier) {
		return namingStrategy.quoteIdentifier(identifier);
	}

	protected abstract IExecutableQueryBuilder<E> newQueryBuilder();

	protected abstract IExecutableQueryBuilder<E> generateSubQuery(SqlQuery subQuery);

	protected abstract ISqlAppender getDefaultValueAppender(IExecutableQueryBuilder<E> builder);

	protected void appendConditions(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		conditionCompiler.appendConditions(builder, sqlQuery, this::toSql);
	}

	protected void appendSelect(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		appendSelectKeyword(builder, sqlQuery);
		if (sqlQuery.isDistinct()) {
			appendDistinctKeyword(builder);
		}
		appendSelectFields(builder, sqlQuery);
	}

	protected void appendSelectKeyword(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		builder.append("SELECT").append(" ");
	}

	protected void appendDistinctKeyword(IExecutableQueryBuilder<E> builder) {
		builder.append("DISTINCT").append(" ");
	}

	protected void appendSelectFields(
			IExecutableQueryBuilder<E> builder,
			SqlQuery sqlQuery) {
		ISqlAppender appender = getDefaultValueAppender(builder);

		// The separator is written before every field except the first, and each field is followed
		// by its alias suffix; for fields a and b this gives "a<suffix>, b<suffix>".
		boolean isFirst = true;
		for (ISqlSelectField field : sqlQuery.getSelectFields()) {
			if (!isFirst) {
				appender.appendSql(", ");
			}
			appender.appendSql(field);
			appender.appendSql(
					SqlGenerationUtil.getAliasSuffix(field.getAlias(), this::quoteIdentifier));
			isFirst = false;
		}

		// The trailing space is added only when at least one field was written, so an empty select
		// list adds nothing after the keywords.
		if (!sqlQuery.getSelectFields().isEmpty()) {
			builder.append(" ");
		}
	}

	protected void appendFrom(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		builder.append("FROM").append(" ");
		appendTable(builder, sqlQuery.getBaseTable());
		builder.append(" ");
	}

	protected void appendJoin(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		joinCompiler.appendJoins(
				builder,
				sqlQuery,
				t -> appendTable(builder, t),
				this::toSql,
				conditionCompiler);
	}

	protected void appendGroupBy(
			IExecutableQueryBuilder<E> builder,
			SqlQuery sqlQuery) {
		List<ISqlField> groupingFields = sqlQuery.getGroupingFields();
		// Without grouping fields no GROUP BY keyword is written at all.
		if (groupingFields.isEmpty()) {
			return;
		}

		builder.append("GROUP BY").append(" ");

		List<String> groupExps = groupingFields.stream()
				.map(this::toSql)
				.collect(Collectors.toUnmodifiableList());

		// Two grouping fields x and y produce "GROUP BY x, y " with each field quoted by toSql.
		builder.append(String.join(", ", groupExps)).append(" ");
	}

	protected void appendLimit(
			IExecutableQueryBuilder<E> builder,
			SqlQuery sqlQuery) {
		int resultLimit = sqlQuery.getResultLimit();
		// a limit of 0 means no limit
		if (0 != resultLimit) {
			// A limit of 10 appends "LIMIT 10" with no trailing space; any non-zero value,
			// including a negative one, is written as is.
			builder.append("LIMIT").append(" ").append(
					String.valueOf(resultLimit));
		}
	}

	protected void aliasQuery(IExecutableQueryBuilder<E> builder, SqlQuery sqlQuery) {
		SanitizedTableIdentifier subTableAlias = sqlQuery.getAlias();
		if (null != subTableAlias) {
			// transformSql rewrites the whole accumulated text, so the alias applies to the
			// complete statement, LIMIT included.
			builder.transformSql(sql -> SqlGenerationUtil.alias(
					"(" + sql + ")",
					subTableAlias,
					this::quoteIdentifier));
		}
	}

	protected String getTableSqlView(SqlTable table) {
		// The version maps the logical table to its SQL view name, and the table alias is then
		// attached with quoting.
		String sqlViewName = version.getSqlView(table.getTable());
		return SqlGenerationUtil.alias(
				sqlViewName,
				table.getAlias(),
				this::quoteIdentifier);
	}

}
