/*
 * Builds a Transact SQL database on the shared SQL database base class. It hands that base a
 * factory which creates a TransactSqlVersionAccessor bound to the same configuration and creation
 * context, then checks the direct query license.
 */
package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.commons.internal.DatabaseUtils;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ASqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.transactsql.internal.version.TransactSqlDataVersion;
import com.ixdaro.database.transactsql.internal.version.TransactSqlVersionAccessor;

/**
 * Transact SQL {@link IDatabase} implementation.
 */
public class TransactSqlDatabase extends
		ASqlDatabase<TransactSqlConfiguration, TransactSqlDataVersion> {

	/** Constructor. */
	public TransactSqlDatabase(
			final TransactSqlConfiguration configuration,
			final SqlDataSchema schema,
			final CreationContext creationContext) {
		// The factory captures this configuration and creation context. The schema and dictionary
		// provider it is given come from the base class, not straight from this constructor's
		// arguments.
		super(configuration, schema, creationContext,
				(initializedSchema, dictionaryProvider) -> new TransactSqlVersionAccessor(configuration,
						initializedSchema, creationContext, dictionaryProvider));
		// Java requires the super call to come first, so this check always runs after the base
		// setup. A failing check still throws out of construction.
		DatabaseUtils.checkDirectQueryLicense();
	}

}
