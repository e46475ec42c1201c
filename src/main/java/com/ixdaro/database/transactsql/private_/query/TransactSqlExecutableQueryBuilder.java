package com.ixdaro.database.transactsql.private_.query;

import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.query.AJdbcExecutableQueryBuilder;

import java.time.Duration;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

/**
 * A {@link com.ixdaro.database.sql.internal.query.IExecutableQueryBuilder} for T-SQL Queries.
 *
 * <p>This builder is also used to generate sub queries from an already generated SQL string and its parameters.
 */
public class TransactSqlExecutableQueryBuilder extends AJdbcExecutableQueryBuilder<JdbcExecutableQuery> {

	/** Constructor. */
	public TransactSqlExecutableQueryBuilder() {
		super();
	}

	/**
	 * Constructor to generate sub query from the builder {@code sql} and its associated {@code parameters}.
	 */
	public TransactSqlExecutableQueryBuilder(String sql, List<Object> parameters) {
		// The given SQL and its parameters seed the builder, so a sub query keeps its placeholders
		// and their bound values in the same order.
		super(sql, parameters);
	}

	@Override
	public JdbcExecutableQuery build(Map<String, String> tags, @Nullable Duration timeout) {
		// List.copyOf takes a snapshot, so later appends to the builder do not change the built
		// query. It throws on a null element, so a null parameter fails here.
		return new JdbcExecutableQuery(getSql(), List.copyOf(parameters), tags, timeout);
	}
}
