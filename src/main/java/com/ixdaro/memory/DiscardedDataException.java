package com.ixdaro.memory;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when trying to access a segment of data that has already been discarded.
 *
 */
public class DiscardedDataException extends IxdaRoRuntimeException {
  /** Version UID for the serialization. */
  private static final long serialVersionUID = 51000L;

  /**
   * Constructor.
   */
  public DiscardedDataException() {
    this("This segment of data has been discarded");
  }

  /**
   * Constructor.
   *
   * @param message The message describing the exception
   */
  public DiscardedDataException(final String message) {
    super(message);
  }

  /**
   * Constructor.
   *
   * @param cause The root exception causing the data to disappear
   */
  public DiscardedDataException(final Throwable cause) {
    // With only a cause, the message is fixed and speaks of garbage collection, unlike the
    // no-argument form. Use the two-argument constructor to choose the text.
    super("This segment of data has been garbage collected", cause);
  }

  /**
   * Constructor.
   *
   * @param message The message describing the exception
   * @param cause The root exception causing the data to disappear
   */
  public DiscardedDataException(String message, final Throwable cause) {
    super(message, cause);
  }
}
