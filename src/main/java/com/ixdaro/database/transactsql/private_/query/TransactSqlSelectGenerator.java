/*
 * Generates Transact-SQL SELECT statements by customizing the base select generator. The result
 * limit is placed right after SELECT as TOP n, so the trailing limit hook writes nothing, and
 * values are appended as positional parameters. Sub queries are produced by a second generator on
 * the same version and base table. Their SQL and parameters are then carried into a builder that
 * the outer query can embed.
 */
package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcJoinCompiler;
import com.ixdaro.database.sql.internal.jdbc.query.StandardNamingStrategy;
import com.ixdaro.database.sql.internal.query.ASqlSelectGenerator;
import com.ixdaro.database.sql.internal.query.IExecutableQueryBuilder;
import com.ixdaro.database.sql.internal.query.ISqlAppender;
import com.ixdaro.database.sql.internal.query.SqlAppenderWithPositionalParam;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.Map;

/**
 * Transact-SQL specific {@link ASqlSelectGenerator}.
 *
 * <p>The result limit is written as {@code SELECT TOP <limit>} instead of a trailing limit clause.
 */
public class TransactSqlSelectGenerator extends ASqlSelectGenerator<JdbcExecutableQuery> {

	public TransactSqlSelectGenerator(
			final ASqlDataVersion version,
			final String baseTableName) {
		super(
				version,
				new JdbcJoinCompiler(), // Reusing JDBC join compiler
				new TransactSqlConditionCompiler(baseTableName, version.getEntityResolver()),
				StandardNamingStrategy.INSTANCE
		);
	}

	@Override
	protected TransactSqlExecutableQueryBuilder newQueryBuilder() {
		return new TransactSqlExecutableQueryBuilder();
	}

	@Override
	protected TransactSqlExecutableQueryBuilder generateSubQuery(final SqlQuery subQuery) {
		// A separate generator keeps the sub query's SQL and parameters apart from the outer
		// builder until they are copied over.
		final TransactSqlSelectGenerator generator = new TransactSqlSelectGenerator(
				this.version,
				this.conditionCompiler.getBaseTableName()
		);
		// no tags or timeout for the sub query
		final JdbcExecutableQuery query = generator.generate(subQuery, Map.of(), null);
		return new TransactSqlExecutableQueryBuilder(query.getSql(), query.getParameters());
	}

	@Override
	protected ISqlAppender getDefaultValueAppender(IExecutableQueryBuilder<JdbcExecutableQuery> builder) {
		return new SqlAppenderWithPositionalParam(builder, this);
	}

	@Override
	protected void appendSelectKeyword(final IExecutableQueryBuilder<JdbcExecutableQuery> builder, final SqlQuery sqlQuery) {
		builder.append("SELECT").append(" ");
		this.insertTop(builder, sqlQuery);
	}

	private void insertTop(final IExecutableQueryBuilder<JdbcExecutableQuery> builder, final SqlQuery sqlQuery) {
		// SQL TOP <limit>
		final int resultLimit = sqlQuery.getResultLimit();
		// A limit of 0 means no limit and writes nothing; a limit of 50 yields SELECT TOP 50
		// followed by the column list.
		if (0 != resultLimit) {
			builder.append("TOP " + resultLimit + " ");
		}
	}

	/**
	 * Left empty because insertTop has already written the limit; writing it here as well would
	 * give the statement a second limit clause.
	 */
	@Override
	protected void appendLimit(final IExecutableQueryBuilder<JdbcExecutableQuery> builder, final SqlQuery sqlQuery) {
		// no-op: the limit is written with TOP in appendSelectKeyword
	}

}
