package com.ixdaro.database.api.query;

/** Registration of a listener on a streamed view, closed to stop the listening. */
public interface IStreamedViewListenerRegistration extends AutoCloseable {

  /** Stops the listening. */
  @Override
  void close();
}
