/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.impl;

/**
 * Thrown when a feature that needs an enterprise licence is used without one.
 */
public class EnterpriseOnlyFeatureException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  /**
   * @param message the description of the refused feature
   */
  public EnterpriseOnlyFeatureException(final String message) {
    super(message);
  }
}
