package com.ixdaro.database.composite.internal.structural;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
import com.ixdaro.database.composite.internal.version.CompositeVersionAccessor;
import com.ixdaro.database.composite.private_.structural.CompositeDatabaseSchemaUpdater;
import com.ixdaro.database.composite.private_.structural.CompositeStructuralTransaction;
import com.ixdaro.database.internal.schema.IDatabaseSchemaUpdater;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransaction;
import com.ixdaro.database.internal.schema.IStructuralSchemaTransactionManager;
import com.ixdaro.dic.provider.IApplicationDictionaryProvider;
import com.ixdaro.dic.provider.IDictionaryProviderTransaction;
import com.ixdaro.dic.provider.IDomainKey;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.Lock;

/**
 * Transaction manager for the structural part of a composite database.
 * <p>
 * Structural transactions started by this manager span both the local and external parts, and hold the shared lock
 * until they are committed or rolled back.
 */
public class CompositeStructuralSchemaTransactionManager
		implements IStructuralSchemaTransactionManager<CompositeDatabaseSchemaUpdater> {
	/**
	 * Lock used to prevent any data transactions running during a schema change.
	 */
	private final Lock sharedLock;
	/**
	 * Manager of the transaction on the local part of data.
	 */
	private final IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> localManager;
	/**
	 * Manager of the transaction on the external part of data.
	 */
	private final IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> externalManager;
	/**
	 * Accessor to the versions of the composite database, whose master head provides the
	 * {@link CompositeDatabaseSchemaEntityResolver entity resolver} over the current schema.
	 */
	private final CompositeVersionAccessor versionAccessor;
	/**
	 * Dictionary provider from which the dictionary transaction of each schema transaction is obtained.
	 */
	private final IApplicationDictionaryProvider dictionaryProvider;
	/**
	 * Mapping between database identifiers of the databases of this composite database, and the corresponding
	 * domains.
	 */
	private final Map<DatabaseId, IDomainKey> databaseDomains;
	/**
	 * Store of the current transaction.
	 */
	private final AtomicReference<CompositeStructuralTransaction> currentTransaction = new AtomicReference<>();

	/**
	 * The dictionary provider is read once from the creation context and reused for every
	 * transaction.
	 */
	public CompositeStructuralSchemaTransactionManager(
			CreationContext creationContext,
			Lock sharedLock,
			IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> localManager,
			IStructuralSchemaTransactionManager<? extends IDatabaseSchemaUpdater> externalManager,
			CompositeVersionAccessor versionAccessor,
			Map<DatabaseId, IDomainKey> databaseDomains
	) {
		this.sharedLock = sharedLock;
		this.localManager = localManager;
		this.externalManager = externalManager;
		this.versionAccessor = versionAccessor;
		this.dictionaryProvider = creationContext.getDictionaryProvider();
		this.databaseDomains = databaseDomains;
	}

	@Override
	public ICompositeStructuralTransaction startStructureUpdate() {
		// Starts the transaction as owner of the dictionary transaction.
		return this.startStructureUpdate(true);
	}

	@Override
	public ICompositeStructuralTransaction startStructureUpdate(boolean isOwner) {
		// Only owner transactions are supported. A non-owner start throws without taking the lock.
		if (isOwner) {
			// The lock is held from here until the commit or rollback callback of the built
			// transaction releases it. If building or registering the transaction fails, the catch
			// releases it instead.
			this.sharedLock.lock();
			try {
				if (this.currentTransaction.get() != null) {
					throw new IxdaRoRuntimeException("Transaction already in progress");
				}
				final CompositeStructuralTransaction structuralTransaction = this.buildTransaction();
				this.setCurrentTransaction(structuralTransaction);
				return structuralTransaction;
			} catch (Exception e) {
				// If the transaction could not start, release the global lock immediately.
				this.sharedLock.unlock();
				throw new IxdaRoRuntimeException("Exception initiating a schema transaction", e);
			}
		} else {
			throw new IllegalStateException("Slave transactions are not supported in the Composite Database");
		}
	}

	/**
	 * Builds new {@link ICompositeStructuralTransaction}.
	 *
	 * @return the new {@link ICompositeStructuralTransaction} running.
	 */
	private CompositeStructuralTransaction buildTransaction() {
		// The previous schema is read from the master head before any part transaction starts, so
		// it reflects the schema prior to this update.
		final CompositeDatabaseSchemaEntityResolver schemaEntityResolver = this.versionAccessor
				.getMasterHead()
				.getEntityResolver();
		final IDatabaseSchema previousSchema = schemaEntityResolver.getSchema();
		// The local part is started as owner and the external part as non-owner.
		final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> localTransaction =
				this.localManager.startStructureUpdate(true);
		final IStructuralSchemaTransaction<? extends IDatabaseSchemaUpdater> externalTransaction;
		final IDictionaryProviderTransaction dictionaryTransaction;
		try {
			externalTransaction = this.externalManager.startStructureUpdate(false);
			try {
				dictionaryTransaction = this.dictionaryProvider.getOrCreateTransaction();
			} catch (RuntimeException e) {
				externalTransaction.rollback();
				throw e;
			}
		} catch (RuntimeException e) {
			localTransaction.rollback();
			throw e;
		}
		return new CompositeStructuralTransaction(
				commit -> {
					try {
						localTransaction.commit();
						externalTransaction.commit();
						commit.run();
					} finally {
						this.currentTransaction.set(null);
						this.sharedLock.unlock();
					}
				},
				transactionToRollback -> {
					try {
						try {
							localTransaction.rollback();
						} finally {
							externalTransaction.rollback();
						}
					} finally {
						// compareAndSet clears the current transaction only if the one being rolled
						// back is still current, so a newer current transaction is left in place.
						this.currentTransaction.compareAndSet(transactionToRollback, null);
						this.sharedLock.unlock();
					}
				},
				previousSchema,
				this.versionAccessor,
				localTransaction,
				externalTransaction,
				new CompositeDatabaseSchemaUpdater(
						previousSchema.getDatabaseId(),
						localTransaction.getPreviousSchema().getDatabaseId(),
						List.of(localTransaction, externalTransaction),
						dictionaryTransaction,
						this.databaseDomains
				)
		);
	}

	/**
	 * Sets a new transaction as being the current one, that is run by this manager.
	 *
	 * @param transaction Transaction to set.
	 */
	private void setCurrentTransaction(CompositeStructuralTransaction transaction) {
		// Only one structural transaction may be current at a time. A second start is refused, and
		// the caller's catch releases the lock taken for it.
		if (!this.currentTransaction.compareAndSet(null, transaction)) {
			throw new IxdaRoRuntimeException("Transaction already in progress");
		}
	}

}
