package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import lombok.Value;

/** Keeps the listeners registered on the streamed views of a database, with how they listen. */
public class ListenerTracker {

  /** The registered listeners. */
  private final Map<IAsyncCompositeViewListener, ListenerProperties> listeners =
      new ConcurrentHashMap<>();

  /**
   * Registers a listener, replacing its previous registration.
   *
   * @param listenedViews the listened views, with the id of the stream of each
   * @param listener the listener
   * @param sendInitialView whether the listener is sent the current content of the views
   * @param branch the listened branch, null for all
   */
  public void register(
      final Map<IStreamedView, StreamingViewId> listenedViews,
      final IAsyncCompositeViewListener listener,
      final boolean sendInitialView,
      final String branch) {
    this.listeners.put(
        listener, new ListenerProperties(Map.copyOf(listenedViews), sendInitialView, branch));
  }

  /**
   * Removes the registration of a listener, if any.
   *
   * @param listener the listener
   */
  public void unregister(final IAsyncCompositeViewListener listener) {
    this.listeners.remove(listener);
  }

  /**
   * Returns the registered listeners, at the time of the call.
   *
   * @return how each listener listens
   */
  public Map<IAsyncCompositeViewListener, ListenerProperties> getRegisteredListeners() {
    return Map.copyOf(this.listeners);
  }

  /** How a listener listens. */
  @Value
  public static class ListenerProperties {

    /** The listened views, with the id of the stream of each. */
    Map<IStreamedView, StreamingViewId> listenedViews;

    /** Whether the listener is sent the current content of the views. */
    boolean sendInitialView;

    /** The listened branch, null for all. */
    String branch;
  }
}
