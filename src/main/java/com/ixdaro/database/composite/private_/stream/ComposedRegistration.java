/*
 * Chains two stream listener registrations so that the second is created only once the first has
 * finished attaching. The constructor composes onto the first registration's attachment stage.
 * When that stage completes, the supplier runs, its registration is stored, and the combined stage
 * then follows that registration's own attachment. Closing requires the combined stage to be done,
 * and then closes both registrations.
 */
package com.ixdaro.database.composite.private_.stream;

import com.ixdaro.database.internal.schema.IStreamListenerRegistration;

import java.util.concurrent.CompletionStage;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

class ComposedRegistration implements IStreamListenerRegistration {

  private final IStreamListenerRegistration firstRegistration;

  /**
   * Stays null until the first attachment completes normally and the supplier has run, so close
   * must allow for it being empty.
   */
  private final AtomicReference<IStreamListenerRegistration> secondRegistration =
      new AtomicReference<>();

  private final CompletionStage<Void> attachmentProcess;

  ComposedRegistration(
      IStreamListenerRegistration firstRegistration,
      Supplier<IStreamListenerRegistration> secondRegistrationSupplier) {
    this.firstRegistration = firstRegistration;
    attachmentProcess =
        firstRegistration
            .getAttachmentProcess()
            .thenCompose(
                r -> {
                  // Runs only after the first stage succeeds. If the first stage fails, the
                  // supplier is never called and the combined stage fails too.
                  IStreamListenerRegistration reg = secondRegistrationSupplier.get();
                  secondRegistration.set(reg);
                  return reg.getAttachmentProcess();
                });
  }

  @Override
  public CompletionStage<Void> getAttachmentProcess() {
    return attachmentProcess;
  }

  @Override
  public void close() {
    // isDone is also true after an exceptional completion, so a failed attachment can still be
    // closed; only a pending one throws.
    if (!getAttachmentProcess().toCompletableFuture().isDone()) {
      throw new IllegalStateException("Registration can not be closed before being completed");
    }
    firstRegistration.close();
    IStreamListenerRegistration reg = secondRegistration.get();
    if (reg != null) {
      reg.close();
    }
  }
}
