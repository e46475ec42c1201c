/*
 * Wraps a composite view listener so it sees one transaction even though two branches fire events.
 * firstBranch starts true, and while it is true, transaction starts are swallowed. The first
 * commit either becomes a rollback, when the shared flag is set, or ends the first branch and is
 * forwarded as a commit. After that, every start and commit passes through unchanged.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.ITransactionInformation;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IShadowAwareViewListener;

import java.util.concurrent.atomic.AtomicBoolean;

public class CompositeAsyncViewCompletingRegistrationListener
    implements IAsyncCompositeViewListener, IShadowAwareViewListener {

  private final IAsyncCompositeViewListener underlying;
  private final AtomicBoolean isRollbacked;
  /**
   * Unsynchronized field that only ever changes from true to false, in transactionCommitted.
   */
  private boolean firstBranch = true;

  public CompositeAsyncViewCompletingRegistrationListener(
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
    // Only starts that arrive after a successful first-branch commit reach the wrapped listener.
    if (!firstBranch) {
      underlying.transactionStarted(epoch, transactionInformation);
    }
    // Swallow event for first branch that already has been issued
  }

  @Override
  public void transactionCommitted(IEpoch epoch) {
    if (firstBranch) {
      // Compute on this listener is over, handle a potential rollback caused by "firstRegistration"
      if (isRollbacked.get()) {
        transactionRolledBack();
      } else {
        firstBranch = false;
        underlying.transactionCommitted(epoch);
      }
    } else {
      // Second-branch commits are forwarded without checking the rollback flag.
      underlying.transactionCommitted(epoch);
    }
  }

  @Override
  public void transactionRolledBack() {
    underlying.transactionRolledBack();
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
    return underlying instanceof IShadowAwareViewListener
        && ((IShadowAwareViewListener) underlying).isShadowAware();
  }
}
