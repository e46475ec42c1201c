package com.selsaren.store.selection;

import com.selsaren.multiversion.IShadowAwareViewListener;

/**
 * Exposed to benefit from shadow views notifications in listeners.
 */
public interface IShadowAwareCompositeSelectionListener
    extends IAsyncCompositeSelectionListener, IShadowAwareViewListener {}
