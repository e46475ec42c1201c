/*
 * Joins an external SQL database and a local datastore into one composite database, and hands out
 * the external database's aggregate-table SQL generator. The static factory fixes the id and calls
 * the constructor, which passes everything to the parent class; the generator request then goes
 * through a cast of the inherited external database.
 */
package com.ixdaro.database.composite.internal;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.IAggregateTableSqlGenerator;
import com.selsaren.store.IDatastore;

public class SqlCompositeDatabase extends CompositeDatabase
		implements ISqlCompositeDatabase {
	public static SqlCompositeDatabase of(CreationContext creationContext, ISqlDatabase externalDatabase, IDatastore localDatabase) {
		// Every database built by this factory gets an id made from the same fixed name
		// "composite".
		final DatabaseId databaseId = DatabaseId.create("composite");
		return new SqlCompositeDatabase(databaseId, creationContext, externalDatabase, localDatabase);
	}

	protected SqlCompositeDatabase(DatabaseId id, CreationContext creationContext, ISqlDatabase externalDatabase, IDatastore datastore) {
		super(id, creationContext, externalDatabase, datastore);
	}

	private ISqlDatabase getSqlDatabase() {
		// The cast relies on the inherited field holding the database passed in, and the
		// constructor only accepts an ISqlDatabase.
		return (ISqlDatabase) externalDatabase;
	}

	@Override
	public IAggregateTableSqlGenerator getAggregateTableSqlQueryGenerator() {
		return getSqlDatabase().getAggregateTableSqlQueryGenerator();
	}

}
