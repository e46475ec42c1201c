package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.schema.AStructuralSchemaTransaction;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.StructuralTransactionResult;
import com.ixdaro.database.sql.internal.schema.ISqlStructuralSchemaTransactionManager;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.locks.Lock;
import java.util.function.Consumer;

/**
 * Manager of the transactions changing the schema of a SQL database.
 *
 * <p>A transaction holds the lock shared with the data transactions from its start until it is
 * committed or rolled back. Its commit gives new versions, with the new schema, to all the
 * branches.
 */
public class SqlSchemaTransactionManager implements ISqlStructuralSchemaTransactionManager<SqlSchemaUpdater> {

	/** The accessor of the versions of the database. */
	private final ISqlVersionAccessor<?> versionAccessor;
	/** The provider of the dictionaries of the database. */
	private final IDomainDictionaryProvider dictionaryProvider;
	/** The lock shared with the data transactions. */
	private final Lock mutationSync;

	/**
	 * Constructor.
	 *
	 * @param versionAccessor the accessor of the versions of the database
	 * @param dictionaryProvider the provider of the dictionaries of the database
	 * @param mutationSync the lock shared with the data transactions
	 */
	public SqlSchemaTransactionManager(
			final ISqlVersionAccessor<?> versionAccessor,
			final IDomainDictionaryProvider dictionaryProvider,
			final Lock mutationSync) {
		this.versionAccessor = versionAccessor;
		this.dictionaryProvider = dictionaryProvider;
		this.mutationSync = mutationSync;
	}

	/**
	 * Starts a transaction.
	 *
	 * @param isOwner whether the transaction owns its dictionary transaction, committing or rolling
	 *     it back with itself; otherwise the dictionary transaction is ended by its owner
	 * @return the transaction
	 */
	@Override
	public IStructuralSchemaTransaction<SqlSchemaUpdater> startStructureUpdate(final boolean isOwner) {
		this.mutationSync.lock();
		try {
			final IDomainDictionaryTransaction dictionaryTransaction = new DomainDictionaryTransaction(
					this.dictionaryProvider.getOrCreateTransaction(), this.dictionaryProvider.getDomainKey());
			final SqlDataSchema schema = this.versionAccessor.getMasterHead().getEntityResolver().getSchema();
			return new SqlStructuralTransaction(schema, new SqlSchemaUpdater(schema, dictionaryTransaction), dictionaryTransaction, isOwner);
		} catch (RuntimeException e) {
			this.mutationSync.unlock();
			throw e;
		}
	}

	/** A transaction changing the schema. */
	private final class SqlStructuralTransaction extends AStructuralSchemaTransaction<SqlSchemaUpdater> {

		private final SqlDataSchema previousSchema;
		private final SqlSchemaUpdater updater;
		private final IDomainDictionaryTransaction dictionaryTransaction;
		private final boolean isOwner;

		private SqlStructuralTransaction(
				final SqlDataSchema previousSchema,
				final SqlSchemaUpdater updater,
				final IDomainDictionaryTransaction dictionaryTransaction,
				final boolean isOwner) {
			super(Runnable::run);
			this.previousSchema = previousSchema;
			this.updater = updater;
			this.dictionaryTransaction = dictionaryTransaction;
			this.isOwner = isOwner;
		}

		@Override
		public IDatabaseSchema getPreviousSchema() {
			return this.previousSchema;
		}

		@Override
		public IDatabaseSchema getNextSchema() {
			return this.updater.getCurrentSchema();
		}

		@Override
		public IStructuralSchemaTransaction<SqlSchemaUpdater> updateSchema(
				final Consumer<? super SqlSchemaUpdater> topologyChange) {
			topologyChange.accept(this.updater);
			return this;
		}

		@Override
		protected StructuralTransactionResult doCommit() {
			try {
				final Map<String, IInternalDatabaseVersion> oldHeads = versionAccessor.snapshotHeads();
				final IEpochMapper epochMapper;
				if (this.updater.hasChanged()) {
					epochMapper = createEpochMapper(oldHeads.values(), versionAccessor::createNewEpoch);
					versionAccessor.updateSchema(this.updater.freeze(), epochMapper);
				} else {
					epochMapper = createEpochMapper(List.of(), versionAccessor::createNewEpoch);
				}
				if (this.isOwner) {
					this.dictionaryTransaction.commit();
				}
				return new StructuralTransactionResult(oldHeads, versionAccessor.snapshotHeads(), epochMapper);
			} finally {
				mutationSync.unlock();
			}
		}

		@Override
		protected void doRollBack() {
			try {
				if (this.isOwner) {
					this.dictionaryTransaction.rollback();
				}
			} finally {
				mutationSync.unlock();
			}
		}
	}
}
