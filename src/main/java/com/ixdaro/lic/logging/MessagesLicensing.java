package com.ixdaro.lic.logging;

/**
 * Messages of this project.
 *
 */
public class MessagesLicensing {

  /**
   * <b>Exception</b> thrown when a user trying to load an expired license on a specific machine.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: None
   */
  public static final String EXC_EXPIRED_LICENSE =
      "Your license has expired, please contact IxdaRo to have a new one";

  /**
   * <b>Exception</b> thrown when a user trying to load a license which is not restricted to the
   * MAC address of the machine.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: MAC address of the concerned machine, MAC address of the license
   */
  public static final String EXC_MAC_LICENSE =
      "Your license is bound to another machine (your MAC Address: {0}, license MAC Address: {1})";

  /**
   * <b>Exception</b> thrown when the IP of the machine cannot be obtained.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: None
   */
  public static final String EXC_UNKNOWN_IP =
      "Unable to obtain Ip because of UnknownHostException";

  /**
   * <b>Exception</b> thrown when the hostname of the machine cannot be obtained.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: None
   */
  public static final String EXC_UNKNOWN_HOST =
      "Unable to obtain Hostname because of UnknownHostException";
  /**
   * <b>Exception</b> thrown when a user trying to load a license which is not restricted to the
   * hostname of the machine.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: hostname of the concerned machine, hostname of the license
   */
  public static final String EXC_HOST_LICENSE =
      "Your license is bound to another machine (your hostname: {0}, license hostname: {1})";

  /**
   * <b>Exception</b> thrown when a user trying to load a license which is not restricted to the IP
   * of the machine.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: IP address of the concerned machine, IP address of the license
   */
  public static final String EXC_IP_LICENSE =
      "Your license is bound to another machine (your IP Address: {0}, license IP Address: {1})";

  /**
   * <b>Exception</b> thrown when a license is not restricted to a time range nor to a specific
   * machine.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: None
   */
  public static final String EXC_NEVER_EXPIRING_LICENSE =
      "Your license is not valid because it has no end date. "
          + "Please contact IxdaRo support team.";

  /**
   * <b>Exception</b> thrown when the number of cores on the machine exceeds the maximum of cores
   * defined in the license.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: maximum authorized number of cores, number of cores on the machine
   */
  public static final String EXC_CORE_EXCEEDED_LICENSE =
      "The license is limited to {0} cores which is less than "
          + "the number of cores in the server: {1}. "
          + "Please contact IxdaRo support team.";

  /**
   * <b>Exception</b> thrown when an unexpected license configuration is met.
   *
   * <p>Message: {@value}
   *
   * <p>Parameters: None
   */
  public static final String EXC_UNRESTRICTED_LICENSE =
      "The license is not valid due to bad restrictions. "
          + "Please contact IxdaRo support team.";
}
