/*
 * Builds the per-view tasks that push a full snapshot of one database version to registered
 * listeners. create looks at every listener known to the tracker and keeps those that asked for an
 * initial view and are on the version's branch or on no branch. It then expands each kept listener
 * into one task per view it listens to. The view type picks the task kind, and every task shares
 * the caller's completer as parent and the version's query runner.
 */
package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.internal.schema.impl.ListenerTracker;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

public class SnapshotRefreshCompleterFactory {

  private final ListenerTracker listenerTracker;
  private final IInternalDatabaseVersion version;

  /**
   * Returns one flattened, unmodifiable list. A listener with no listened views adds nothing, and
   * if no listener qualifies the list is empty.
   */
  public List<ASnapshotRefreshTask> create(final CountedCompleter<?> parent) {
    return listenerTracker.getRegisteredListeners().entrySet().stream()
        .filter(entry -> needRefresh(entry.getValue()))
        .map(entry -> toSnapshotTasks(parent, entry.getKey(), entry.getValue()))
        .flatMap(Collection::stream)
        .collect(Collectors.toUnmodifiableList());
  }

  private List<ASnapshotRefreshTask> toSnapshotTasks(
      final CountedCompleter<?> parent,
      final IAsyncCompositeViewListener key,
      final ListenerTracker.ListenerProperties value) {
    return value.getListenedViews().entrySet().stream()
        .map(entry -> toSnapshotTask(parent, new StreamedViewInfo(entry.getKey(), entry.getValue(), key)))
        .collect(Collectors.toUnmodifiableList());
  }

  private ASnapshotRefreshTask toSnapshotTask(final CountedCompleter<?> parent, final StreamedViewInfo viewInfo) {
    // Fact views map to list tasks and aggregate views to agg tasks; getViewType already throws
    // for other view classes, so the default branch only covers enum values not listed here.
    switch (viewInfo.getViewType()) {
      case LIST_VIEW:
        return new SnapshotRefreshListViewTask(parent, version.getQueryRunner(), viewInfo);
      case AGG_VIEW:
        return new SnapshotRefreshAggViewTask(parent, version.getQueryRunner(), viewInfo);
      default:
        throw new IxdaRoRuntimeException("Unexpected value: " + viewInfo.getViewType());
    }
  }

  /**
   * A listener whose branch is null follows any branch. Otherwise its branch must equal the
   * epoch's branch exactly, so a listener on branch "b1" is skipped for a version on "b2".
   */
  private boolean needRefresh(final ListenerTracker.ListenerProperties value) {
    if (!value.isSendInitialView()) {
      return false;
    }
    final String snapshotBranch = version.getEpoch().getBranch();
    final String listenerBranch = value.getBranch();
    return listenerBranch == null || snapshotBranch.equals(listenerBranch);
  }

  public SnapshotRefreshCompleterFactory(
      final ListenerTracker listenerTracker,
      final IInternalDatabaseVersion version) {
    super();
    this.listenerTracker = listenerTracker;
    this.version = version;
  }
}
