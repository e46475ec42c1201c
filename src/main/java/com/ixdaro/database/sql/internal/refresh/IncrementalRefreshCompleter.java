/*
 * Groups refresh tasks under one completer. When it is computed, it starts each task's query with
 * itself as parent. It also reports each task's listener, which lets the parent task open one
 * transaction over all of them.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

public class IncrementalRefreshCompleter extends CancellableCountedCompleterWithChildren<Void> {

  private final transient List<AIncrementalRefreshTask> refreshTasks;

  protected IncrementalRefreshCompleter(final CountedCompleter<?> completer, final List<AIncrementalRefreshTask> refreshTasks) {
    super(completer);
    this.refreshTasks = refreshTasks;
  }

  /**
   * Keeps one entry per task, duplicates included; IncrementalRefreshParentTask collects these
   * into a set.
   */
  public List<IAsyncCompositeViewListener> getAssociatedListener() {
    return this.refreshTasks.stream()
            .map(AIncrementalRefreshTask::getAssociatedListener)
            .collect(Collectors.toUnmodifiableList());
  }

  @Override
  protected void computeSafely() throws Throwable {
    // Tasks start in list order, and each call only launches its query through runAsync.
    this.refreshTasks.forEach(task -> task.executeRefreshTask(this));
  }
}
