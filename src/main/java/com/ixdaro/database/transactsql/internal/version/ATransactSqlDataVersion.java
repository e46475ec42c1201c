package com.ixdaro.database.transactsql.internal.version;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.query.TransactSqlQueryRunner;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;

/**
 * Transact-SQL implementation of a database version.
 *
 */
public abstract class ATransactSqlDataVersion extends ASqlDataVersion {

	/**
	 * The {@link TransactSqlConfiguration} on which this db link is based.
	 */
	private final TransactSqlConfiguration configuration;

	/**
	 * Constructor.
	 * 
	 * @param sqlDatabaseConfiguration the configuration
	 * @param databaseSchema  the local schema
	 * @param epoch           the epoch
	 * @param sqlViewByTable  the partial table view of the database version mapping a table name to the SQL corresponding to its view
	 * @param dictionaryProvider the {@link IDomainDictionaryProvider}
	 */
	@SuppressWarnings("javadoc")
	protected ATransactSqlDataVersion(
			TransactSqlConfiguration sqlDatabaseConfiguration,
			SqlDataSchema databaseSchema, IEpoch epoch,
			Map<String, String> sqlViewByTable,
			IDomainDictionaryProvider dictionaryProvider) {
		// The configuration is not passed to the superclass but kept here, so getConfiguration can
		// return the Transact-SQL type.
		super(databaseSchema, epoch, sqlViewByTable, dictionaryProvider);
		this.configuration = sqlDatabaseConfiguration;
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void mark() {
		// See javadoc
	}

	/**
	 * Does nothing.
	 */
	@Override
	public void unmark() {
		// See javadoc
	}

	@Override
	public TransactSqlConfiguration getConfiguration() {
		return this.configuration;
	}

	@Override
	public TransactSqlQueryRunner getQueryRunner() {
		// Each call returns a new runner bound to this version. That runner reads its feature
		// flags through getConfiguration, so a change of configuration object is seen by later
		// runners.
		return new TransactSqlQueryRunner(this);
	}
}
