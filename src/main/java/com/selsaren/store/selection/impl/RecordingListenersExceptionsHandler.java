package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IListenersExceptionsHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * {@link IListenersExceptionsHandler} that stores the exceptions in a list.
 * <p>
 * This should be mostly used for tests
 */
public class RecordingListenersExceptionsHandler implements IListenersExceptionsHandler {

  /**
   * The list is synchronized because handlers may be called from several threads; iterating over
   * it still requires locking on the list.
   */
  public final List<Throwable> errors = Collections.synchronizedList(new ArrayList<>());

  @Override
  public void handle(IAsyncCompositeSelectionListener listener, Throwable ex) {
    // Only the throwable is kept; the listener is not recorded.
    this.errors.add(ex);
  }

}
