/*
 * Creates Transact-SQL data versions for the generic SQL version accessor. The constructor stores
 * the configuration and then builds the master branch from the schema. Each version created
 * through createVersion receives the given epoch, schema and view map, together with this
 * accessor's configuration and its inherited dictionary provider. The configuration must be set
 * before any version is built.
 */
package com.ixdaro.database.transactsql.internal.version;

import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.impl.ASqlVersionAccessor;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;

/**
 * {@link TransactSqlDataVersion}-implementation of the version accessor.
 *
 */
public class TransactSqlVersionAccessor extends ASqlVersionAccessor<TransactSqlDataVersion> {

	/**
	 * The {@link TransactSqlConfiguration}.
	 */
	protected final TransactSqlConfiguration configuration;

	/**
	 * Constructor.
	 * 
	 * @param configuration     the {@link TransactSqlConfiguration}
	 * @param schema             the schema
	 * @param creationContext    the context
	 * @param dictionaryProvider the {@link IDomainDictionaryProvider}
	 */
	@SuppressWarnings("javadoc")
	public TransactSqlVersionAccessor(
			TransactSqlConfiguration configuration,
			SqlDataSchema schema,
			CreationContext creationContext,
			IDomainDictionaryProvider dictionaryProvider) {
		super(creationContext, dictionaryProvider);
		this.configuration = configuration;
		// This call stays after the configuration assignment, so that any version built through
		// createVersion while the master branch is created sees a non-null configuration.
		createMasterBranch(schema);
	}

	@Override
	protected TransactSqlDataVersion createVersion(IEpoch epoch, SqlDataSchema schema,
			Map<String, String> sqlViewByTable) {
		// dictionaryProvider is the inherited field that the super constructor sets from the
		// constructor argument.
		return new TransactSqlDataVersion(this.configuration, schema, epoch, sqlViewByTable, this.dictionaryProvider);
	}
}
