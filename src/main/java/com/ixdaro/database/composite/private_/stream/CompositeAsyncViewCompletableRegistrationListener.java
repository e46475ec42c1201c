/*
 * Wraps a composite view listener for the first of two chained branches. Listener lookups,
 * transaction starts, failures, priority and shadow awareness go to the wrapped listener
 * unchanged. Commits and rollbacks are never forwarded: a rollback is only recorded in the
 * AtomicBoolean given to the constructor, so any other holder of that flag can read it later.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompositeAsyncViewCompletableRegistrationListener
    implements IAsyncCompositeViewListener, IShadowAwareViewListener {

  private final IAsyncCompositeViewListener underlying;
  /**
   * Rollback marker written by this listener; nothing here ever resets it to false.
   */
  private final AtomicBoolean isRollbacked;

  public CompositeAsyncViewCompletableRegistrationListener(
      IAsyncCompositeViewListener underlying, AtomicBoolean isRollbacked) {
    this.underlying = underlying;
    this.isRollbacked = isRollbacked;
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(StreamingViewId streamId) {
    return underlying.getListListener(streamId);
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
    return underlying.getAggregateListener(streamId);
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    underlying.transactionStarted(epoch, transactionInformation);
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    // Swallow commit as it will be issued by "secondRegistration"
  }

  @Override
  public void transactionRolledBack() {
    // compareAndSet from false changes the flag only once, and repeated rollbacks leave it true.
    // The wrapped listener is not told of the rollback here.
    isRollbacked.compareAndSet(false, true);
  }

  @Override
  public Exception onSelfFailure(Throwable error) {
    return underlying.onSelfFailure(error);
  }

  @Override
  public int getPriority() {
    return underlying.getPriority();
  }

  @Override
  public boolean isShadowAware() {
    // Returns false when the wrapped listener does not implement the shadow-aware interface,
    // instead of failing on a cast.
    return underlying instanceof IShadowAwareViewListener
        && ((IShadowAwareViewListener) underlying).isShadowAware();
  }
}
