/*
 * Logs each listener failure at SEVERE level with the listener's string form and the exception,
 * and does nothing else. DEFAULT shares the logger of AsyncContinuousCompositeSelection.
 */
package com.selsaren.store.selection.impl;

import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.IListenersExceptionsHandler;

import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * {@link IListenersExceptionsHandler} that logs the {@link IAsyncCompositeSelectionListener}
 * errors.
 */
public class LoggingListenersExceptionsHandler implements IListenersExceptionsHandler {

  /** Default instance. */
  public static final LoggingListenersExceptionsHandler DEFAULT =
      new LoggingListenersExceptionsHandler(AsyncContinuousCompositeSelection.LOGGER);

  /**
   * Receives every handled error; set once at construction.
   */
  protected final Logger logger;

  public LoggingListenersExceptionsHandler(Logger logger) {
    super();
    this.logger = logger;
  }

  @Override
  public void handle(IAsyncCompositeSelectionListener listener, Throwable ex) {
    this.logger.log(Level.SEVERE, "Could not forward message to listener " + listener + ".", ex);
  }
}
