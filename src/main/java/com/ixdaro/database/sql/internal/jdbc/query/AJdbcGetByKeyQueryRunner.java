package com.ixdaro.database.sql.internal.jdbc.query;

import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.runner.GetByKeyRunnableQuery;
import com.ixdaro.database.sql.internal.schema.SqlDatabaseEntityResolver;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.selsaren.store.record.IRecordReader;

import java.util.List;
import java.util.logging.Logger;

/**
 * Direct Query Implementation of {@link IGetByKeyQueryBuilder.IGetByKeyQueryRunner}.
 *
 */
public abstract class AJdbcGetByKeyQueryRunner<V extends ASqlDataVersion> implements IGetByKeyQueryBuilder.IGetByKeyQueryRunner, IJdbcQueryRunner<IRecordReader> {

	private static final Logger LOGGER = Logger.getLogger(AJdbcGetByKeyQueryRunner.class.getName());

	/** The data version used to obtain the data from. */
	private final V version;

	/** The query to run */
	private final GetByKeyQuery query;

	/** Key parameters */
	private final List<Object> key;

	/**
	 * Creates a runner for a {@link GetByKeyQuery}.
	 *
	 * @param version A data version to evaluate the get by key query against.
	 * @param query A get by key query.
	 * @param key The arguments for the get by key query.
	 */
	public AJdbcGetByKeyQueryRunner(final V version, final GetByKeyQuery query, final List<Object> key) {
		// The version is the only source of the database id, the configuration and the entity
		// resolver, so all of them follow the data version the runner was built with.
		this.version = version;
		this.query = query;
		this.key = key;
	}

	/**
	 * Checks the configured get-by-key behavior before anything is built, then returns the
	 * executor's record reader directly.
	 */
	@Override
	public IRecordReader run() {
		// Check behavior
		QueryUtil.behaviorOnGetByKeyQuery(LOGGER, this.version.getDatabaseId(), this.query, this.version.getConfiguration().getSettings().getByKeyBehavior());
		// Built only after the behavior check, so that check sees the query exactly as the caller
		// passed it.
		final GetByKeyRunnableQuery runnableQuery = GetByKeyRunnableQuery.buildFromVersion(this.version, this.query, this.key);
		return buildQueryExecutor(runnableQuery).execute();
	}

	/**
	 * Gets the database entity resolver.
	 *
	 * @return The database entity resolver.
	 */
	@Override
	public SqlDatabaseEntityResolver getEntityResolver() {
		return this.version.getEntityResolver();
	}

	/**
	 * Gets the version.
	 *
	 * @return The version.
	 */
	protected V getVersion() {
		return this.version;
	}

	@Override
	public IJdbcResultGeneratorFactory<IRecordReader> buildResultGeneratorFactory() {
		// Same reader factory as other runners, wrapped so rows come back as a record reader
		// instead of a cursor.
		return new JdbcRecordReaderGeneratorFactory(getResultReaderFactory());
	}

}
