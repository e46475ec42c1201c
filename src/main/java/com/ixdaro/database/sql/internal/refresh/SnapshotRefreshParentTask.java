/*
 * Runs a full snapshot refresh as one cancellable completer. It asks the factory for per-view
 * tasks, wraps their listeners in one composite streaming transaction, announces start and reset,
 * then forks all tasks. The transaction opens with the old version's epoch. On regular completion
 * it is committed with the new version's epoch, and on exceptional completion it is rolled back.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

public class SnapshotRefreshParentTask extends CancellableCountedCompleterWithChildren<Void> {

  private final transient IInternalDatabaseVersion oldVersion;

  private final transient IInternalDatabaseVersion newVersion;

  private final transient SnapshotRefreshCompleterFactory taskFactory;

  /**
   * Set in computeSafely, so it stays null if a failure happens before that point; the exceptional
   * path checks for null for this reason.
   */
  private transient CompositeStreamingTransaction transaction;

  public SnapshotRefreshParentTask(
      final CountedCompleter<?> parent,
      final IInternalDatabaseVersion oldVersion,
      final IInternalDatabaseVersion newVersion,
      final SnapshotRefreshCompleterFactory taskFactory) {
    super(parent);
    this.oldVersion = oldVersion;
    this.newVersion = newVersion;
    this.taskFactory = taskFactory;
  }

  @Override
  protected void computeSafely() throws Throwable {
    final List<ASnapshotRefreshTask> tasks = this.taskFactory.create(this);
    tasks.forEach(this::addChild);
    this.transaction = resolvedTransaction(tasks);
    // Start and reset are sent before the children are forked, so listeners see them before any
    // task streams data.
    this.transaction.transactionStarted(this.oldVersion.getEpoch());
    this.transaction.transactionReset();
    QfsConcurrency.smartForkAll(this.getChildren());
  }

  private CompositeStreamingTransaction resolvedTransaction(List<ASnapshotRefreshTask> tasks) {
    // Collected as a set, so a listener with several views appears once in the composite
    // transaction.
    final Set<IAsyncCompositeViewListener> listeners =
        tasks.stream()
            .map(ASnapshotRefreshTask::getAssociatedListener)
            .collect(Collectors.toUnmodifiableSet());
    return new CompositeStreamingTransaction(listeners);
  }

  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    this.transaction.transactionCommitted(this.newVersion.getEpoch());
    super.onRegularCompletion(caller);
  }

  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    if (this.transaction != null) {
      this.transaction.transactionRolledBack();
    }
    return super.onExceptionalCompletion(ex, caller);
  }
}
