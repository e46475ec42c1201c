package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import lombok.ToString;

import java.util.concurrent.CountedCompleter;

/**
 * Task that refreshes a {@link #viewToUpdate} snapshot view.
 */
@ToString
public abstract class ASnapshotRefreshTask extends CancellableCountedCompleterWithChildren<Void> {

  /**
   * Query runner against the new version of the database contents (i.e. will fetch data from
   * the new version created as the transaction commits).
   */
  protected final transient IInternalQueryRunner queryRunner;

  /**
   * View whose registered query is run in full. Its listener, under its view id, receives the
   * whole result.
   */
  protected final transient StreamedViewInfo viewToUpdate;

  protected ASnapshotRefreshTask(
          final CountedCompleter<?> parent,
          final IInternalQueryRunner queryRunner,
          final StreamedViewInfo viewToUpdate
  ) {
    super(parent);
    this.queryRunner = queryRunner;
    this.viewToUpdate = viewToUpdate;
  }

  public IAsyncCompositeViewListener getAssociatedListener() {
    return this.viewToUpdate.getListener();
  }

  /**
   * The subclass starts its query as this completer's own body, so the query can be attached to
   * this task as its parent.
   */
  @Override
  protected void computeSafely() throws Throwable {
    executeRefreshTask();
  }

  /**
   * Execute the task.
   */
  protected abstract void executeRefreshTask();
}
