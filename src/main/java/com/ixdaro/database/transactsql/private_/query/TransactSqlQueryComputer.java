package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.jdbc.query.AJdbcQueryComputer;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.StandardNamingStrategy;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.query.SqlGenerationUtil;
import com.ixdaro.database.sql.internal.query.resolution.QueryResolver;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.transactsql.internal.query.TransactVectorBuilderExpressionProvider;
import com.ixdaro.database.transactsql.internal.version.ATransactSqlDataVersion;
import com.github.vertical_blank.sqlformatter.SqlFormatter;
import com.github.vertical_blank.sqlformatter.languages.Dialect;

/**
 * {@link AJdbcQueryComputer} for Transact-SQL.
 */
public class TransactSqlQueryComputer extends AJdbcQueryComputer {

	/** The {@code NULLIF} function to avoid empty vector value. */
	private static final String NULLIF = "NULLIF";
	/** The representation for the empty vector. */
	private static final String EMPTY_VECTOR = "'[]'";

	private TransactSqlQueryComputer(final UnifiedApiQuery apiQuery, final QueryResolver resolver, final ASqlDataVersion version) {
		super(apiQuery, resolver, version);
	}

	/**
	 * Build a {@link TransactSqlQueryComputer} by initializing its {@link QueryResolver}.
	 *
	 * @return the built computer
	 */
	public static TransactSqlQueryComputer buildComputer(final ATransactSqlDataVersion version, final UnifiedApiQuery apiQuery) {
		// This is the same naming strategy the select generator uses, so resolved names and
		// generated SQL agree.
		final ISqlNamingStrategy sqlNamingStrategy = StandardNamingStrategy.INSTANCE;
		final QueryResolver queryResolver = new QueryResolver(
				version.getEntityResolver(),
				version.getConfiguration().getSqlFunctionResolver(),
				sqlNamingStrategy,
				TransactSqlQueryComputer::wrapStringAggInNullIf,
				TransactVectorBuilderExpressionProvider.INSTANCE
		);
		return new TransactSqlQueryComputer(apiQuery, queryResolver, version);
	}

	@Override
	protected TransactSqlSelectGenerator buildSqlGenerator(final ASqlDataVersion version, final UnifiedApiQuery apiQuery) {
		// The condition compiler inside the generator is bound to the query's base table name.
		return new TransactSqlSelectGenerator(version, apiQuery.getBaseTableName());
	}


	/**
	 * Wrap the given aggregated vector into a {@code NULLIF(<vector>, '[]')}.
	 *
	 * <p>This ensures {@code NULL} is returned if no elements are aggregated in the result vector, instead of {@code '[]'}.
	 *
	 * @return the wrapped vector
	 */
	private static String wrapStringAggInNullIf(final String arrayAgg) {
		// For an aggregate X this produces NULLIF applied to (X, '[]'). An empty aggregated vector
		// then reads back as NULL rather than '[]'.
		return NULLIF + SqlGenerationUtil.parenthesis(arrayAgg + ", " + EMPTY_VECTOR);
	}

	@Override
	protected JdbcExecutableQuery format(final JdbcExecutableQuery query) {
		try {
			// Formatting is cosmetic. Any exception from the formatter falls back to the
			// unformatted query, so formatting never blocks execution.
			String sqlQuery = SqlFormatter.of(Dialect.TSql).format(query.getSql());
			// Parameters, tags and timeout are reused as they are, so the formatted SQL must keep
			// its positional placeholders in the same order.
			return new JdbcExecutableQuery(sqlQuery, query.getParameters(), query.getTags(), query.getTimeout());
		} catch (Exception ignored) {
			// default to unformatted query
			return query;
		}
	}

}
