package com.ixdaro.database.internal.schema;

import com.ixdaro.database.api.query.IStreamedViewListenerRegistration;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/** Registration of a listener on streamed views. */
public interface IStreamListenerRegistration extends IStreamedViewListenerRegistration {

  /** Registration with nothing to attach and nothing to stop. */
  IStreamListenerRegistration EMPTY_REGISTRATION =
      new IStreamListenerRegistration() {

        @Override
        public CompletionStage<Void> getAttachmentProcess() {
          return CompletableFuture.completedFuture(null);
        }

        @Override
        public void close() {
          // Nothing was attached
        }
      };

  /**
   * Returns the process attaching the listener to the views, completed once the listener
   * receives the changes.
   *
   * @return the attachment process
   */
  CompletionStage<Void> getAttachmentProcess();
}
