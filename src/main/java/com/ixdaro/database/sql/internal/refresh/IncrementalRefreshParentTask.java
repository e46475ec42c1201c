package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.util.impl.QfsConcurrency;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Parent {@link CountedCompleter} of all child {@link IncrementalRefreshCompleter}, responsible for associating them with the
 * listeners' {@link CompositeStreamingTransaction}.
 */
public class IncrementalRefreshParentTask extends CancellableCountedCompleterWithChildren<Void> {

  private final transient IEpoch startEpoch;
  private final transient IEpoch newVersionEpoch;

  private final transient IncrementalRefreshCompleterFactory taskFactory;

  /**
   * Set only in computeSafely, before any child is forked. The completion hooks rely on it.
   */
  private transient CompositeStreamingTransaction transaction;

  public IncrementalRefreshParentTask(
          final CountedCompleter<?> parent,
          final IEpoch startEpoch,
          final IEpoch newVersionEpoch,
          final IncrementalRefreshCompleterFactory taskFactory
  ) {
    super(parent);
    this.startEpoch = startEpoch;
    this.newVersionEpoch = newVersionEpoch;
    this.taskFactory = taskFactory;
  }

  @Override
  protected void computeSafely() throws Throwable {
    // All children are registered before the transaction opens and before any child is forked.
    // This way no child can run before its listener's transaction has started.
    final List<IncrementalRefreshCompleter> tasks = this.taskFactory.create(this);
    tasks.forEach(this::addChild);

    // A single transaction spans every listener of every child, and it is started at the epoch the
    // transaction began from.
    this.transaction = resolvedTransaction(tasks);
    this.transaction.transactionStarted(this.startEpoch);

    // fork all children
    QfsConcurrency.smartForkAll(this.getChildren());
  }

  private CompositeStreamingTransaction resolvedTransaction(final List<IncrementalRefreshCompleter> tasks) {
    // Collecting into a set keeps a listener shared by several views or filters only once, so each
    // listener is started, committed or rolled back once.
    final Set<IAsyncCompositeViewListener> listeners = tasks.stream()
            .map(IncrementalRefreshCompleter::getAssociatedListener)
            .flatMap(Collection::stream)
            .collect(Collectors.toUnmodifiableSet());
    return new CompositeStreamingTransaction(listeners);
  }

  /**
   * Upon successful completion of all child tasks, the completer will complete the transaction opened by
   * {@link CompositeStreamingTransaction#transactionStarted}.
   *
   * @param caller completer
   */
  @Override
  protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
    // The commit carries the new version's epoch and is signalled only after every child has
    // completed normally.
    this.transaction.transactionCommitted(this.newVersionEpoch);
    super.onRegularCompletion(caller);
  }

  /**
   * Upon failure, the completer rolls back the transaction opened by
   * {@link CompositeStreamingTransaction#transactionStarted}.
   * @param ex whichever exception that happened
   * @param caller completer
   */
  @Override
  public boolean onExceptionalCompletion(final Throwable ex, final CountedCompleter<?> caller) {
    // Any failure in this task or a child rolls back every listener at once, including those whose
    // queries succeeded.
    this.transaction.transactionRolledBack();
    return super.onExceptionalCompletion(ex, caller);
  }
}
