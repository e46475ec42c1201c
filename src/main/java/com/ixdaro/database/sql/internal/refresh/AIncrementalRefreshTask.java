package com.ixdaro.database.sql.internal.refresh;

import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.refresh.IDataTransactionManager;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import lombok.AccessLevel;
import lombok.AllArgsConstructor;
import lombok.ToString;

/**
 * Task that refreshes a {@link StreamedViewInfo} at the end of a transaction.
 */
@AllArgsConstructor(access = AccessLevel.PROTECTED)
@ToString
public abstract class AIncrementalRefreshTask {

  /**
   * Query runner against the new version of the database contents (i.e. - after the transaction has
   * finished but before it has been committed).
   */
  protected final IInternalQueryRunner queryRunner;

  /**
   * View to refresh. Its registered query is the base of the delta query, and its listener and
   * view id receive the delta rows.
   */
  protected final StreamedViewInfo viewToUpdate;

  /**
   * Filter identifying to what region of data the {@link #viewToUpdate} is updated. The view should
   * only be refreshed following updates done by the transaction to the region designated by
   * {@link #tableFilter}.
   */
  protected final IDataTransactionManager.TableFilter tableFilter;

  /**
   * The listener that receives this task's results. The parent task gathers these listeners so
   * that one streaming transaction covers all of them.
   */
  public IAsyncCompositeViewListener getAssociatedListener() {
    return this.viewToUpdate.getListener();
  }

  /**
   * Execute the task.
   *
   * @param parent Parent task to associate with.
   */
  protected abstract void executeRefreshTask(final CancellableCountedCompleterWithChildren<?> parent);
}
