package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStreamListViewListener;
import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.view.IAggregateViewListener;
import com.ixdaro.database.internal.view.IAsyncCompositeViewListener;
import com.ixdaro.database.internal.view.IListViewListener;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;

import java.util.Map;

/** Streams the changes of the results of queries to listeners. */
public interface IInternalDataStreamer {

  /**
   * Creates a view streaming the results of a list query.
   *
   * @param query the query
   * @return the view
   */
  IStreamedView createStreamedView(IPreparedListQuery query);

  /**
   * Creates a view streaming the results of an aggregate query.
   *
   * @param query the query
   * @return the view
   */
  IStreamedView createStreamedView(IPreparedAggregateQuery query);

  /**
   * Deletes a view.
   *
   * @param view the view
   */
  void deleteStreamedView(IStreamedView view);

  /**
   * Tells whether this streamer has views.
   *
   * @return true if it has views
   */
  boolean hasViews();

  /**
   * Registers a listener on a list view.
   *
   * @param view the view
   * @param listener the listener
   * @param sendInitialView whether the current content of the view is sent first
   * @param branch the listened branch, null for all
   * @return the registration
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view, IListViewListener listener, boolean sendInitialView, String branch);

  /**
   * Registers a listener on an aggregate view.
   *
   * @param view the view
   * @param listener the listener
   * @param sendInitialView whether the current content of the view is sent first
   * @param branch the listened branch, null for all
   * @return the registration
   */
  IStreamListenerRegistration registerListener(
      IStreamedView view, IAggregateViewListener listener, boolean sendInitialView, String branch);

  /**
   * Registers a listener on several views.
   *
   * @param listenedViews the views, with the id of the stream of each
   * @param listener the listener
   * @param sendInitialView whether the current content of the views is sent first
   * @param branch the listened branch, null for all
   * @return the registration
   */
  IStreamListenerRegistration registerListener(
      Map<IStreamedView, StreamingViewId> listenedViews,
      IAsyncCompositeViewListener listener,
      boolean sendInitialView,
      String branch);

  /**
   * Streams the rows of a list query to a listener, through a view created for it and deleted
   * when the registration is closed.
   *
   * @param query the query
   * @param listener the listener
   * @param sendInitialView whether the current rows are sent first
   * @param branch the listened branch, null for all
   * @return the registration
   */
  default IStreamedViewListenerRegistration registerListStreamView(
      final IPreparedListQuery query,
      final IStreamListViewListener listener,
      final boolean sendInitialView,
      final String branch) {
    final IStreamedView view = createStreamedView(query);
    final IStreamListenerRegistration registration;
    try {
      registration = registerListener(view, listener, sendInitialView, branch);
    } catch (RuntimeException e) {
      deleteStreamedView(view);
      throw e;
    }
    return () -> {
      try {
        registration.close();
      } finally {
        deleteStreamedView(view);
      }
    };
  }
}
