/*
 * Routes every listener call to one of two composite view listeners by reading a shared flag at
 * the moment of the call. The flag is read again on each call, with no memory of earlier choices.
 * If it flips between a transaction's start and its commit, those events reach different
 * listeners. Priority and shadow awareness can likewise change from one call to the next.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Listener that delegates to one of two sub-listeners, depending on whether the provided {@link
 * AtomicBoolean} is {@code true} or {@code false}.
 */
public class CompositeAsyncViewSwitchableListener
    implements IAsyncCompositeViewListener, IShadowAwareViewListener {

  /**
   * Receives the constructor's onActivatedListener argument and is used whenever the flag reads
   * true.
   */
  private final IAsyncCompositeViewListener onActivateListener;

  /**
   * Used whenever the flag reads false.
   */
  private final IAsyncCompositeViewListener onDeactivatedListener;
  /**
   * Only read here. Any code holding the same AtomicBoolean instance controls the routing.
   */
  private final AtomicBoolean switchHandle;

  public CompositeAsyncViewSwitchableListener(
      IAsyncCompositeViewListener onActivatedListener,
      IAsyncCompositeViewListener onDeactivatedListener,
      AtomicBoolean switchHandle) {
    this.onActivateListener = onActivatedListener;
    this.onDeactivatedListener = onDeactivatedListener;
    this.switchHandle = switchHandle;
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncListViewListener getListListener(StreamingViewId streamId) {
    // The returned sub-listener belongs to whichever branch is selected now and keeps receiving
    // events even if the flag later flips.
    if (switchHandle.get()) {
      return onActivateListener.getListListener(streamId);
    } else {
      return onDeactivatedListener.getListListener(streamId);
    }
  }

  @Override
  public IAsyncCompositeViewListener.IAsyncAggregateViewListener getAggregateListener(StreamingViewId streamId) {
    if (switchHandle.get()) {
      return onActivateListener.getAggregateListener(streamId);
    } else {
      return onDeactivatedListener.getAggregateListener(streamId);
    }
  }

  @Override
  public void transactionStarted(IEpoch epoch, ITransactionInformation transactionInformation) {
    // A start sent here and a later commit may go to different listeners if the flag changes in
    // between.
    if (switchHandle.get()) {
      onActivateListener.transactionStarted(epoch, transactionInformation);
    } else {
      onDeactivatedListener.transactionStarted(epoch, transactionInformation);
    }
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    if (switchHandle.get()) {
      onActivateListener.transactionCommitted(epoch);
    } else {
      onDeactivatedListener.transactionCommitted(epoch);
    }
  }

  @Override
  public void transactionRolledBack() {
    // A rollback is delivered only to the currently selected listener, not to the one that may
    // have seen the start.
    if (switchHandle.get()) {
      onActivateListener.transactionRolledBack();
    } else {
      onDeactivatedListener.transactionRolledBack();
    }
  }

  @Override
  public Exception onSelfFailure(Throwable error) {
    if (switchHandle.get()) {
      return onActivateListener.onSelfFailure(error);
    } else {
      return onDeactivatedListener.onSelfFailure(error);
    }
  }

  @Override
  public int getPriority() {
    // The priority reported can change between calls as the flag flips.
    if (switchHandle.get()) {
      return onActivateListener.getPriority();
    } else {
      return onDeactivatedListener.getPriority();
    }
  }

  @Override
  public boolean isShadowAware() {
    if (switchHandle.get()) {
      // The cast is unchecked, so both listeners must implement IShadowAwareViewListener;
      // otherwise this throws ClassCastException for the selected branch.
      return ((IShadowAwareViewListener) onActivateListener).isShadowAware();
    } else {
      return ((IShadowAwareViewListener) onDeactivatedListener).isShadowAware();
    }
  }
}
