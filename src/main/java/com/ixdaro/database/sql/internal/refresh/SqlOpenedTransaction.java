/*
 * The SQL side of an open data transaction. It holds the unpublished version being built and can
 * plan one pull from the branch head into that version, either an incremental refresh or a
 * snapshot refresh that resets listeners. The pull is stored as a supplier and only runs,
 * blocking, when commit invokes it; the manager then publishes the version and releases its lock.
 * Rollback discards any planned pull without running it. Each transaction allows at most one pull
 * request.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.commons.internal.query.DatabaseQueryUtil;
import com.ixdaro.database.internal.refresh.AOpenedTransaction;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.refresh.UnpublishedVersion;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.IVersionAccessor;
import com.ixdaro.database.sql.internal.schema.impl.IncrementalRefreshVersionPuller;
import com.ixdaro.database.sql.internal.schema.impl.SqlDataStreamer;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class SqlOpenedTransaction<V extends ASqlDataVersion> extends AOpenedTransaction<V> {

  private static final String NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION =
      "Calling pull new version multiple times is not allowed in the same transaction";

  /** The version on which data will be inserted */
  private final UnpublishedVersion<V> newVersion;

  private final IVersionAccessor versionAccessor;

  private final SqlDataStreamer dataStreamer;

  /**
   * Holds the deferred pull, with null meaning none was requested. Nothing here ever clears it,
   * which is how a second pull request is rejected.
   */
  private final AtomicReference<Supplier<ICompletionSync>> completionProvider =
      new AtomicReference<>(null);

  public SqlOpenedTransaction(
      final IDataTransactionManager<?> transactionManager,
      final UnpublishedVersion<V> newVersion,
      final IVersionAccessor versionAccessor,
      final SqlDataStreamer dataStreamer) {
    super(transactionManager);
    this.newVersion = newVersion;
    this.versionAccessor = versionAccessor;
    this.dataStreamer = dataStreamer;
  }

  @Override
  public void commit() {
    ensureTransactionOpen();
    if (this.completionProvider.get() != null) {
      // Runs the planned pull and waits for it, so the new version is filled before the manager
      // publishes it. With no pull, the version is published as it was created.
      this.completionProvider.get().get().awaitCompletion();
    }
    transactionManager.commitTransaction();
    toCompleteState();
  }

  @Override
  public void rollback() {
    ensureTransactionOpen();
    // Any planned pull is dropped without running.
    transactionManager.rollbackTransaction();
    toCompleteState();
  }

  @Override
  public void pullNewVersionWithSnapshotRefresh() {
    ensureTransactionOpen();

    // Early check that fails before the head is read; the compareAndSet below still rejects a
    // second caller that races past it.
    if (this.completionProvider.get() != null) {

      throw new IxdaRoRuntimeException(NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION);
    }

    // The head is read when the pull is requested, not at commit, so the refresh starts from the
    // version that was current at this call.
    final IInternalDatabaseVersion currentVersion = this.versionAccessor.getHead(getBranch());

    // Nothing runs yet. When commit calls get, the supplier builds the snapshot-with-reset task
    // and runs it on a thread, blocking until it is done.
    final Supplier<ICompletionSync> newCompletionHandle =
        () ->
            DatabaseQueryUtil.runQueryInThreadAndBlock(
                (parent) ->
                    IncrementalRefreshVersionPuller.computeSnapshotRefreshWithResetTask(
                        parent, this.dataStreamer, currentVersion, getNewVersion()),
                CancellableCountedCompleter::compute);

    if (!this.completionProvider.compareAndSet(null, newCompletionHandle)) {
      throw new IxdaRoRuntimeException(NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION);
    }
  }

  @Override
  public void pullNewVersion(final IDataTransactionManager.ChangeHint hint) {
    ensureTransactionOpen();
    if (this.completionProvider.get() != null) {
      throw new IxdaRoRuntimeException(NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION);
    }

    final IInternalDatabaseVersion currentVersion = this.versionAccessor.getHead(getBranch());

    final Supplier<ICompletionSync> newCompletionHandle =
        () ->
            DatabaseQueryUtil.runQueryInThreadAndBlock(
                (parent) ->
                    IncrementalRefreshVersionPuller.computeIncrementalRefreshTask(
                        parent, this.dataStreamer, currentVersion, getNewVersion(), hint),
                CancellableCountedCompleter::compute);
    if (!this.completionProvider.compareAndSet(null, newCompletionHandle)) {
      throw new IxdaRoRuntimeException(NO_MULTIPLE_PULL_VERSION_IN_SAME_TRANSACTION);
    }
  }

  @Override
  public UnpublishedVersion<V> getNewVersion() {
    return this.newVersion;
  }

  @Override
  public String toString() {
    return "SqlOpenedTransaction(super=" + super.toString() + ", newVersion=" + getNewVersion() + ")";
  }
}
