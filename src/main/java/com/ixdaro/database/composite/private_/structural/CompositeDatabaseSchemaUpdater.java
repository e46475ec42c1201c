/*
 * Routes each structural schema change of a composite database to the underlying transaction that
 * owns the affected table. Ownership is found by looking the table up in each transaction's next
 * schema. The current schema is assembled from the local transaction's next schema plus the first
 * non-local one. Joins must stay inside a single database. A shared dictionary across databases is
 * built by dictionarizing each field where it lives and then merging the two global dictionary
 * keys in the dictionary transaction, local key first.
 */
package com.ixdaro.database.composite.private_.structural;

import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.TableJoin;
import com.ixdaro.database.commons.internal.schema.FieldDomainDictionaryKey;
import com.ixdaro.database.composite.private_.CompositeDatabaseSchema;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IInternalDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.impl.IncompatibleDatabasesForJoinException;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider.GlobalDictionaryKey;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.type.IFieldType;
import com.ixdaro.util.cells.ICellFunction;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.List;
import java.util.Map;

public class CompositeDatabaseSchemaUpdater implements IInternalDatabaseSchemaUpdater {
	private final DatabaseId databaseId;
	private final DatabaseId localDatabaseId;
	private final Map<DatabaseId, IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater>> transactions;
	private final IDictionaryProviderTransaction dictionaryTransaction;
	private final Map<DatabaseId, IDomainKey> databaseDomains;

	public CompositeDatabaseSchemaUpdater(DatabaseId databaseId,
			DatabaseId localDatabaseId,
			List<IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater>> transactions,
			IDictionaryProviderTransaction dictionaryTransaction,
			Map<DatabaseId, IDomainKey> databaseDomains) {
		this.databaseId = databaseId;
		this.localDatabaseId = localDatabaseId;
		// Transactions are keyed by the database id of their previous schema, so later lookups by
		// localDatabaseId or by a resolved owner id depend on that id matching.
		this.transactions = QfsCollections.indexBy(transactions, t -> t.getPreviousSchema().getDatabaseId());
		this.dictionaryTransaction = dictionaryTransaction;
		this.databaseDomains = databaseDomains;
	}

	@Override
	public IDatabaseSchema getCurrentSchema() {
		// The external schema is the first next schema whose id differs from the local one;
		// orElseThrow raises NoSuchElementException when every transaction is local.
		final IDatabaseSchema externalSchema = this.transactions.values().stream()
				.map(IStructuralSchemaTransaction::getNextSchema)
				.filter(schema -> !schema.getDatabaseId().equals(this.localDatabaseId))
				.findFirst()
				.orElseThrow();
		// If no transaction is keyed by localDatabaseId, get returns null and getNextSchema throws
		// a NullPointerException.
		return new CompositeDatabaseSchema(this.transactions.get(this.localDatabaseId).getNextSchema(), externalSchema, this.databaseId);
	}

	@Override
	public void removeTable(String table) {
		// resolveTransaction throws IllegalStateException when no next schema contains the table;
		// if several do, the first in map iteration order wins.
		this.resolveTransaction(table).updateSchema(updater -> updater.removeTable(table));
	}

	@Override
	public void removeField(StoreField field) throws UnsupportedOperationException {
		this.resolveTransaction(field.getStore()).updateSchema(updater -> updater.removeField(field));
	}

	@Override
	public void removeJoin(String fromStore, String name) {
		this.resolveTransaction(fromStore).updateSchema(updater -> updater.removeJoin(fromStore, name));
	}

	@Override
	public void dictionarizeField(StoreField field) {
		this.resolveTransaction(field.getStore()).updateSchema(updater -> updater.dictionarizeField(field));
	}

	@Override
	public void dictionarizeField(ReachableField field) {
		// The reachable field is resolved against the composite schema so a field reached through
		// a join maps to the table that really holds it; the original ReachableField is still what
		// the chosen transaction's updater receives.
		final IDataTableField tableField = this.resolveField(this.getCurrentSchema(), field);
		this.resolveTransaction(tableField.getTableName()).updateSchema(updater -> updater.dictionarizeField(field));
	}

	@Override
	public void makeFieldNonNullableWithDefaultValue(StoreField field) {
		this.resolveTransaction(field.getStore()).updateSchema(updater -> updater.makeFieldNonNullableWithDefaultValue(field));
	}

	@Override
	public void makeFieldNonNullable(StoreField storeField, Object defaultValue) {
		this.resolveTransaction(storeField.getStore()).updateSchema(updater -> updater.makeFieldNonNullable(storeField, defaultValue));
	}

	@Override
	public void rejectEmptyString(StoreField field) {
		this.resolveTransaction(field.getStore()).updateSchema(updater -> updater.rejectEmptyString(field));
	}

	@Override
	public void changeFieldType(StoreField field, IFieldType newFieldType, ICellFunction transformation) {
		this.resolveTransaction(field.getStore()).updateSchema(updater -> updater.changeFieldType(field, newFieldType, transformation));
	}

	@Override
	public void addJoin(TableJoin join) {
		// Both ends are located by table lookup in the next schemas, so tables added earlier in
		// this transaction are found.
		final DatabaseId sourceDatabase = this.resolveOwningDatabase(join.getSourceTableName());
		final DatabaseId targetDatabase = this.resolveOwningDatabase(join.getTargetTableName());
		// A join from a local table to an external table is rejected, because each underlying
		// updater only knows its own tables.
		if (!sourceDatabase.equals(targetDatabase)) {
			throw new IncompatibleDatabasesForJoinException(
					join.getSourceTableName(),
					sourceDatabase,
					join.getTargetTableName(),
					targetDatabase
			);
		}
		// The key came from the transactions' entry set, so this get never returns null here.
		this.transactions.get(sourceDatabase).updateSchema(updater -> updater.addJoin(join));
	}

	@Override
	public void useSameDictionary(StoreField field1, StoreField field2) {
		final DatabaseId dbId1 = this.resolveOwningDatabase(field1);
		final DatabaseId dbId2 = this.resolveOwningDatabase(field2);

		// Fields in the same database are left to that database's own updater; only cross-database
		// pairs need the global dictionary merge below.
		if (dbId1.equals(dbId2)) {
			this.resolveTransaction(field1.getStore()).updateSchema(updater -> updater.useSameDictionary(field1, field2));
		} else {
			// Each field gets a dictionary in its own database before the merge; fields already
			// dictionarized are skipped.
			this.dictionarizeIfNecessary(dbId1, field1);
			this.dictionarizeIfNecessary(dbId2, field2);

			// A global key pairs the owning database's domain with the field's domain key; a
			// database missing from databaseDomains yields a null domain.
			final GlobalDictionaryKey gk1 = new GlobalDictionaryKey(this.databaseDomains.get(dbId1), FieldDomainDictionaryKey.of(field1));
			final GlobalDictionaryKey gk2 = new GlobalDictionaryKey(this.databaseDomains.get(dbId2), FieldDomainDictionaryKey.of(field2));
			
			final GlobalDictionaryKey localKey;
			final GlobalDictionaryKey externalKey;

			// The keys are ordered by database rather than by argument position. For example, with
			// field1 external and field2 local, localKey is gk2 and externalKey is gk1.
			if (this.localDatabaseId.equals(dbId1)) {
				localKey = gk1;
				externalKey = gk2;
			} else {
				localKey = gk2;
				externalKey = gk1;
			}
			this.dictionaryTransaction.mergeDictionaries(localKey, externalKey);
		}
	}

	@Override
	public void useSameDictionary(StoreField storeField1, ReachableField field2) {
		final IDataTableField tableField2 = this.resolveField(this.getCurrentSchema(), field2);
		// Converting to a StoreField of the owning table lets the StoreField overload find the
		// owning database by table name.
		final StoreField storeField2 = new StoreField(tableField2.getTableName(), tableField2.getName());
		this.useSameDictionary(storeField1, storeField2);
	}

	@Override
	public void useSameDictionary(ReachableField field1, ReachableField field2) {
		final IDataTableField tableField1 = this.resolveField(this.getCurrentSchema(), field1);
		final IDataTableField tableField2 = this.resolveField(this.getCurrentSchema(), field2);
		this.useSameDictionary(
				new StoreField(tableField1.getTableName(), tableField1.getName()),
				new StoreField(tableField2.getTableName(), tableField2.getName())
		);
	}

	private void dictionarizeIfNecessary(DatabaseId databaseId, StoreField field) {
		// The check reads the owning transaction's next schema, so a dictionarization already made
		// in this transaction is seen and not repeated.
		final DatabaseEntityResolver<?, ?> resolver = new DatabaseEntityResolver<>(this.transactions.get(databaseId).getNextSchema());
		if (!resolver.getField(field).isDictionarized()) {
			this.dictionarizeField(field);
		}
	}

	/**
	 * Returns the transaction to which the modification should be applied. Transactions are indexed by DatabaseId
	 * but the right one is found by looking the table up in the next schema of each transaction.
	 *
	 * @param tableName The name of the table to which the modification should apply
	 * @return the first transaction whose next schema contains the table
	 */
	private IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> resolveTransaction(String tableName) {
		// The stream follows the map's value order, so the result is deterministic only as far as
		// that order is.
		return this.transactions.values().stream()
				.filter(t -> this.resolveTable(t.getNextSchema(), tableName) != null)
				.findFirst()
				.orElseThrow(() -> new IllegalStateException("Could not find a transaction for table " + tableName));
	}

	/**
	 * findTable is expected to return null for an unknown table; both owner lookups use that null
	 * as "not in this schema".
	 */
	private IDataTable resolveTable(IDatabaseSchema schema, String tableName) {
		final DatabaseEntityResolver<IDataTable, IDataTableField> schemaResolver = new DatabaseEntityResolver<>(schema);
		return schemaResolver.findTable(tableName);
	}

	private IDataTableField resolveField(IDatabaseSchema schema, ReachableField field) {
		return new DatabaseEntityResolver<>(schema).getField(field);
	}

	private DatabaseId resolveOwningDatabase(StoreField field) {
		return this.resolveOwningDatabase(field.getStore());
	}

	/**
	 * This uses the same search as resolveTransaction but returns the map key, which is the id of
	 * the previous schema.
	 */
	private DatabaseId resolveOwningDatabase(String storeName) {
		return this.transactions.entrySet().stream()
				.filter(entry -> this.resolveTable(entry.getValue().getNextSchema(), storeName) != null)
				.findFirst()
				.map(Map.Entry::getKey)
				.orElseThrow(() -> new IllegalStateException("Could not find a database for table " + storeName));
	}

	@Override
	public GlobalDictionaryKey getDictionaryKey(StoreField storeField) {
		final DatabaseId owningDatabase = this.resolveOwningDatabase(storeField.getStore());
		// A one-element array carries the updater out of the lambda, because a lambda cannot
		// assign a local variable.
		final IInternalDatabaseSchemaUpdater[] updater = new IInternalDatabaseSchemaUpdater[1];
		// This relies on updateSchema invoking the consumer before it returns, otherwise
		// updater[0] stays null. The cast fails with ClassCastException if the owning updater is
		// not an IInternalDatabaseSchemaUpdater.
		this.transactions.get(owningDatabase).updateSchema(u -> updater[0] = (IInternalDatabaseSchemaUpdater) u);
		return updater[0].getDictionaryKey(storeField);
	}
}
