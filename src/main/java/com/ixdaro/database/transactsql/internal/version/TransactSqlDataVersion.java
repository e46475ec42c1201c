/*
 * Concrete Transact-SQL data version that adds no behaviour to its abstract parent. The version
 * accessor creates one for each epoch, passing in its shared configuration and dictionary
 * provider.
 */
package com.ixdaro.database.transactsql.internal.version;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.multiversion.IEpoch;

import java.util.Map;

/**
 * Transact-SQL implementation of a database version.
 *
 */
public class TransactSqlDataVersion extends ATransactSqlDataVersion {

	public TransactSqlDataVersion(TransactSqlConfiguration configuration,
			SqlDataSchema databaseSchema, IEpoch epoch,
			Map<String, String> sqlViewByTable, IDomainDictionaryProvider dictionaryProvider) {
		// Arguments are forwarded unchanged. The parent stores the configuration, which the query
		// runner later checks for supported features.
		super(configuration, databaseSchema, epoch, sqlViewByTable, dictionaryProvider);
	}

}
