/*
 * Serializes data transactions with one mutation lock, which a transaction takes when it starts
 * and holds until commit or rollback. Commit publishes the transaction's unpublished version
 * through the version accessor, then clears the current transaction and unlocks. Rollback only
 * clears and unlocks, so its version is never published. Each start must be followed by exactly
 * one commit or rollback, or the lock stays held.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.refresh.ADataTransactionManager;
import com.ixdaro.database.internal.refresh.IOpenedTransaction;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.version.ISqlVersionAccessor;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.concurrent.locks.Lock;

public class SqlDataTransactionManager<V extends ASqlDataVersion>
    extends ADataTransactionManager<V> {

  private final ISqlVersionAccessor<V> versionAccessor;

  private final SqlDataStreamer sqlDataStreamer;

  private final Lock mutationSync;

  public SqlDataTransactionManager(
      final ISqlVersionAccessor<V> versionAccessor,
      final SqlDataStreamer sqlDataStreamer,
      final Lock mutationSync) {
    this.versionAccessor = versionAccessor;
    this.sqlDataStreamer = sqlDataStreamer;
    this.mutationSync = mutationSync;
  }

  @Override
  public SqlOpenedTransaction<V> startTransactionOnBranch(final String branch) {
    // The transaction acquires the mutation lock to avoid concurrent transactions
    this.mutationSync.lock();
    try {
      final UnpublishedVersion<V> unpublishedVersion =
          this.versionAccessor.createNewUnpublishedVersion(branch);
      final SqlOpenedTransaction<V> transaction =
          new SqlOpenedTransaction<V>(
              this, unpublishedVersion, this.versionAccessor, this.sqlDataStreamer);
      this.setCurrentTransaction(transaction);
      return transaction;
    } catch (final Exception e) {
      this.mutationSync.unlock();
      throw new IxdaRoRuntimeException("Exception initiating a data transaction", e);
    }
  }

  @Override
  public void commitTransaction() {
    // With no open transaction this throws without touching the lock, so a repeated commit cannot
    // release a lock it no longer holds.
    final IOpenedTransaction<V> transaction = this.currentTransaction.get();
    if (transaction == null) {
      throw new IxdaRoRuntimeException("No open transaction to work on");
    } else {
      // Publish the new version
      final UnpublishedVersion<V> newVersion = transaction.getNewVersion();
      this.versionAccessor.publishNewVersion(newVersion);
      // Reset current transaction and release mutation sync
      this.currentTransaction.set(null);
      this.mutationSync.unlock();
    }
  }

  @Override
  public void rollbackTransaction() {
    // Same guard as commit; the unpublished version is simply dropped.
    final IOpenedTransaction<V> transaction = this.currentTransaction.get();
    if (transaction == null) {
      throw new IxdaRoRuntimeException("No open transaction to work on");
    } else {
      // Reset current transaction and release mutation sync
      this.currentTransaction.set(null);
      this.mutationSync.unlock();
    }
  }
}
