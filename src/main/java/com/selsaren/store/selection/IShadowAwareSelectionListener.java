package com.selsaren.store.selection;

/**
 * Exposed to benefit from shadow views notifications in listeners.
 */
public interface IShadowAwareSelectionListener extends ISelectionListener {

  /**
   * When false, the listener is handled as an ordinary selection listener.
   */
  boolean isShadowAware();
}
