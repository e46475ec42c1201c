/*
 * Forwards failure handling to the wrapped listener returned by getDelegate.
 */
package com.selsaren.store.selection;

public interface IDelegateCompositeSelectionListener extends IShadowAwareCompositeSelectionListener{
  IAsyncCompositeSelectionListener getDelegate();

  @Override
  default Exception onSelfFailure(final Throwable cause) {
    return getDelegate().onSelfFailure(cause);
  }
}
