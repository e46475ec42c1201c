package com.selsaren.store;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransaction;

/**
 * Contract for a transaction in a {@link IDatastoreSchemaVersion}.
 * <p>
 * The transaction manages the construction of a new version of the database.
 */
@Deprecated(since = "6.0.0", forRemoval = true)
@DeprecatedApi(forRemoval = "6.1.0", rationale = "No implementation of this interface is provided nor tested")
public interface IDatastoreSchemaTransaction extends ITransaction {

  /**
   * Flush all data from the stores given to the underlying data structures.
   *
   * @param storeIds The ids of the stores to prepare to be committed
   */
  void prepareCommit(int[] storeIds);

  /**
   * Make a version containing all operations since transaction start.
   *
   * @param target The epoch of the committed version
   * @param storeIds The ids of the stores to commit
   * @return The version resulting from the commit
   */
  IInternalDatastoreSchemaVersion commit(IEpoch target, int[] storeIds);

  /**
   * Revert the transaction to the version `version`
   *
   * @param version The version of the datastore to revert the transaction to
   *
   */
  void revertToVersion(IDatastoreSchemaVersion version);

  /**
   * Flush all transactions on the given stores to commit their changes.
   *
   * @param storeIds The ids of the stores to flush.
   */
  void flushStoresTransactions(int[] storeIds);

  /**
   * Rollbacks the transaction
   *
   * @param storeIds The ids of the stores to rollback.
   */
  void rollback(int[] storeIds);

  /**
   * Fires a notification on the datastore transaction manager listeners that a transaction has started.
   *
   * @param stores An array containing all the impacted stores.
   * @param base The base version of the transaction.
   * @param description The description of the update in the transaction.
   */
  void fireTransactionStarted(int[] stores, IDatastoreVersion base, ITransactionInformation description);

  /**
   * Informs the listeners that the transaction contains updates on specific stores.
   *
   * @param modifiedStores An array of the store IDs of which the transaction contains updates.
   * @param discarded Whether the updates were discarded
   */
  void fireUpdate(int[] modifiedStores, boolean discarded);

  /**
   * Informs the listeners that the transaction was committed and gives them access to the new version.
   *
   * @param stores The stores affected by this commit.
   * @param newVersion The resulting version of the commit.
   */
  void fireTransactionCommitted(int[] stores, IDatastoreVersion newVersion);

  /**
   * Informs the listeners that the transaction was rolled back.
   *
   * @param stores The stores affected by this rollback.
   */
  void fireTransactionRolledback(int[] stores);


}
