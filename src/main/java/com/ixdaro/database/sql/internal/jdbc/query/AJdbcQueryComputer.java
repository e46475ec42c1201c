package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.sql.internal.query.AQueryComputer;
import com.ixdaro.database.sql.internal.query.resolution.QueryResolver;
import com.ixdaro.database.sql.internal.query.resolution.SqlResultModel;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

/**
 * Compute an SQL query to be performed against the JDBC containing a representation of the expected result model.
 *
 */
public abstract class AJdbcQueryComputer extends AQueryComputer<JdbcComputedQuery, JdbcExecutableQuery> {
	/**
	 * Constructor.
	 *
	 * @param query the query to parse
	 * @param resolver the resolver of the query
	 * @param version the data version
	 */
	protected AJdbcQueryComputer(
			final UnifiedApiQuery query,
			final QueryResolver resolver,
			final ASqlDataVersion version) {
		super(query, resolver, version);
	}

	/**
	 * Keeps the result model next to the executable query, so result generators can map result set
	 * columns back to selection fields.
	 */
	@Override
	protected JdbcComputedQuery buildComputedQuery(final SqlResultModel resultModel, final JdbcExecutableQuery query) {
		return new JdbcComputedQuery(resultModel, query);
	}
}
