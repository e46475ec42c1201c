package com.ixdaro.lic.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * License exception class.
 *
 */
public class LicenseRuntimeException extends IxdaRoRuntimeException {
  /** Serial version UID. */
  private static final long serialVersionUID = -1981567317810267080L;

  /** Default constructor. */
  public LicenseRuntimeException() {
    super();
  }

  /**
   * Constructor with String
   *
   * @param message String
   */
  public LicenseRuntimeException(String message) {
    super(message);
  }

  /**
   * Constructor with Throwable
   *
   * @param cause Throwable
   */
  public LicenseRuntimeException(Throwable cause) {
    super(cause);
  }

  /**
   * Constructor with a String and a Throwable
   *
   * @param message String
   * @param cause Throwable
   */
  public LicenseRuntimeException(String message, Throwable cause) {
    super(message, cause);
  }

  /**
   * Constructor
   *
   * @param messageKey key of the message
   * @param parameters parameters of the message
   */
  public LicenseRuntimeException(String messageKey, Object... parameters) {
    // The varargs forms take a message key plus parameters. A call with a single String resolves
    // to the plain message constructor, because Java prefers non-varargs overloads.
    super(messageKey, parameters);
  }

  /**
   * @param exception underling {@link Throwable}
   * @param messageKey key of the message
   * @param parameters parameters of the message
   */
  public LicenseRuntimeException(
          Throwable exception, String messageKey, Object... parameters) {
    // Note that the cause comes first here, unlike the (String, Throwable) constructor.
    super(exception, messageKey, parameters);
  }
}
