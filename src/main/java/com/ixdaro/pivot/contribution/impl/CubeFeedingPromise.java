package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;

import java.time.Duration;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A wrapper for a {@code CompletionStage} that is produced when databases are used for feeding. It waits
 * for the tasks of the promise, with a timeout if one is set for manager feeding tasks.
 */
public class CubeFeedingPromise {

  private final CompletionStage<Void> promise;
  private final String managerName;

  /**
   * Construct the promise.
   * @param promise the promise
   * @param managerName name of the manager (used for messaging)
   */
  public CubeFeedingPromise(final CompletionStage<Void> promise, final String managerName) {
    this.promise = promise;
    this.managerName = managerName;
  }

  /**
   * Wait for the completion of the future. If {@link IxdaRoProperty#MANAGER_FEEDING_TIMEOUT} is set,
   * the future will be awaited for the given amount of time before to raise an error. Otherwise the
   * feeding process is awaited indefinitely without timeout.
   */
  public void waitForCompletion() {
    // The timeout is read from the property on every call, so a change applies to the next wait.
    final Duration timeout = getFeedingTimeout();
    if (timeout == null) {
      waitForCompletionNoTimeout();
    } else {
      try {
        waitForCompletion(timeout);
      } catch (final TimeoutException e) {
        // The checked TimeoutException is rethrown unchecked.
        throw new IxdaRoRuntimeException("Timed out while feeding cube", e);
      }
    }

  }

  /**
   * Wait for the completion of the future in specified time.
   * @param timeout the maximum time to wait
   * @throws TimeoutException if the computation did not complete in the right time.
   */
  public void waitForCompletion(final Duration timeout) throws TimeoutException {
    try {
      // The duration is converted to milliseconds. For example, 30 seconds becomes a wait of 30000
      // ms.
      this.promise
          .toCompletableFuture()
          .get(timeout.toMillis(), TimeUnit.MILLISECONDS);
    } catch (final CancellationException e) {
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " has been cancelled", e);
    } catch (final InterruptedException e) {
      // The interrupt flag is restored before the exception is rethrown, so callers higher up can
      // still see the interrupt.
      Thread.currentThread().interrupt();
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " has been interrupted", e);
    } catch (final ExecutionException e) {
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " failed", e);
    }
  }

  private void waitForCompletionNoTimeout() {
    try {
      this.promise
              .toCompletableFuture()
              .get();
    } catch (final CancellationException e) {
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " has been cancelled", e);
    } catch (final InterruptedException e) {
      Thread.currentThread().interrupt();
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " has been interrupted", e);
    } catch (final ExecutionException e) {
      throw new IllegalStateException("The attachment of one of the schemas in " + this.managerName + " failed", e);
    }
  }

  static Duration getFeedingTimeout() {
    // The sentinel -1, which is also the default when the property is unset, means wait with no
    // timeout. Any other value is read as seconds: 0 stops waiting at once unless the promise is
    // already done, and 45 gives 45 seconds.
    final int timeout = PropertyRegistry.getInteger(IxdaRoProperty.MANAGER_FEEDING_TIMEOUT, -1);
    if (timeout == -1) {
      return null;
    }
    return Duration.ofSeconds(timeout);
  }
}
