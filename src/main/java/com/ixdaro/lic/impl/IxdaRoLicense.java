package com.ixdaro.lic.impl;

import java.util.Date;
import java.util.Properties;

/**
 * Class describing a license.
 *
 * <p>It is a read-only data holder retrieved from a deciphered license file. Thus this class should
 * <i>not</i> be used directly for license management.
 */
public final class IxdaRoLicense {
  /** File name to assess the availability of a license in the <i>classpath</i>. */
  public static final String LICENSE_FILENAME = "ActivePivot.lic";
  /**
   * Names of the system property and environment variable that may point to a license. Neither is
   * read inside this class.
   */
  public static final String LICENSE_SYSTEM_PROPERTY = "activepivot.license";
  public static final String LICENSE_ENVIRONMENT_VARIABLE = "ACTIVEPIVOT_LICENSE";

  /**
   * Keys of the deciphered license properties. An absent key never makes a getter throw, but a
   * non-numeric date or CPU value does.
   */
  private static final String ID_KEY = "id";
  private static final String START_DATE_KEY = "sDate";
  private static final String END_DATE_KEY = "eDate";
  private static final String MAC_KEY = "mac";
  private static final String IP_KEY = "ip";
  private static final String HOST_KEY = "host";
  private static final String MAX_CPU_COUNT_KEY = "maxNbOfCPU";
  private static final String ON_DEMAND_KEY = "onDemand";
  private static final String ON_DEMAND_LICENSE_SERVER_KEY = "onDemandLicenseServer";
  private static final String PUBLIC_KEY_KEY = "publicKey";
  private static final String ENV_KEY = "env";
  private static final String DIRECT_QUERY_KEY = "directQuery";
  private static final String LIVE_KEY = "live";
  private static final String SENTINEL_KEY = "sentinel";
  private static final String RS_KEY = "rs";

  private static final String OPTIMIZER_KEY = "optimizer";
  private static final String CLOUD_KEY = "cloud";
  private static final String CLIENT_NAME_KEY = "clientName";

  /**
   * Default that string getters return for an absent key. For MAC, IP and hostname it means no
   * restriction.
   */
  static final String UNSET_PROPERTY = "-";

  /** Raw key-values of the license. */
  private final Properties properties;

  /** The status of the license. */
  String status = "No license has been loaded";

  /**
   * Empty license: dates and CPU count read 0, every option reads false, and string fields read
   * the unset marker.
   */
  public IxdaRoLicense() {
    this(new Properties());
  }

  /**
   * Constructor.
   *
   * @param properties The properties describing the license.
   */
  public IxdaRoLicense(final Properties properties) {
    // The given Properties is kept as is, not copied, so later changes to it show through the
    // getters, hashCode and equals.
    this.properties = properties;
  }

  /**
   * Returns the ID of the license (customer ID + license ID)
   *
   * @return The license ID
   */
  public String getId() {
    return properties.getProperty(ID_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the start date of the license in milliseconds since January 1st, 1970, 00:00:00 GMT.
   *
   * @return The <long> value of the start date or 0 for no start date
   */
  public long getStartDate() {
    // Throws NumberFormatException if the value is not a decimal long. An absent key gives 0,
    // meaning no start date.
    return Long.parseLong(properties.getProperty(START_DATE_KEY, "0"));
  }

  /**
   * Return the end date of the license in milliseconds since January 1st, 1970, 00:00:00 GMT.
   *
   * @return The <long> value of the end date or 0 for no end date (On Demand license)
   */
  public long getEndDate() {
    return Long.parseLong(properties.getProperty(END_DATE_KEY, "0"));
  }

  /**
   * Returns the MAC address authorized with the license.
   *
   * @return A MAC address in hexadecimal form or {@link #UNSET_PROPERTY} for no limitation.
   */
  public String getMac() {
    return properties.getProperty(MAC_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the IP address authorized with the license.
   *
   * @return A IP address in dotted quad form or {@link #UNSET_PROPERTY} for no limitation.
   */
  public String getIp() {
    return properties.getProperty(IP_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the hostname authorized with the license.
   *
   * @return The hostname or {@link #UNSET_PROPERTY} for no limitation.
   */
  public String getHostname() {
    return properties.getProperty(HOST_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the maximum number of CPUs authorized with the license.
   *
   * @return The maximum of CPUs or 0 if not initialized.
   */
  public int getCpuCount() {
    // Throws NumberFormatException on a non-integer value, such as "8.0". An absent key gives 0.
    return Integer.parseInt(properties.getProperty(MAX_CPU_COUNT_KEY, "0"));
  }

  /**
   * Returns whether this license is an On Demand license.
   *
   * @return <code>true</code> if this is an On Demand license, <code>false</code> otherwise.
   */
  public boolean isOnDemand() {
    // The match ignores case, so "yes" counts too. Any other value, including the unset marker,
    // means false.
    return "YES".equalsIgnoreCase(properties.getProperty(ON_DEMAND_KEY, UNSET_PROPERTY));
  }

  /**
   * Returns whether this License can be used in the cloud.
   *
   * @return <code>true</code> if this can be used in the cloud, <code>false</code> otherwise.
   */
  public boolean isCloudEnabled() {
    return "YES".equalsIgnoreCase(properties.getProperty(CLOUD_KEY, UNSET_PROPERTY));
  }

  /**
   * Returns the URL of the On Demand license server.
   *
   * @return The URL of the license server or {@link #UNSET_PROPERTY} for no On Demand license
   *     server.
   */
  public String getOnDemandLicenseServer() {
    return properties.getProperty(ON_DEMAND_LICENSE_SERVER_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the public key of the On Demand license server.
   *
   * @return The public key or {@link #UNSET_PROPERTY} if none is set.
   */
  public String getPublicKey() {
    return properties.getProperty(PUBLIC_KEY_KEY, UNSET_PROPERTY);
  }

  public String getEnv() {
    return properties.getProperty(ENV_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns <code>true</code> if the DirectQuery option is enabled.
   *
   * @return <code>true</code> if direct query option is enabled, <code>false</code> otherwise.
   */
  public boolean getDirectQueryEnabled() {
    // No default here, so an absent key yields null, which equalsIgnoreCase treats as false. The
    // getters below follow the same rule.
    return "YES".equalsIgnoreCase(properties.getProperty(DIRECT_QUERY_KEY));
  }

  /**
   * Returns <code>true</code> if the ActiveUI option is enabled.
   *
   * @return <code>true</code> if ActiveUI option is enabled, <code>false</code> otherwise.
   */
  public boolean getActiveUIEnabled() {
    return "YES".equalsIgnoreCase(properties.getProperty(LIVE_KEY));
  }

  /**
   * Returns <code>true</code> if the ActiveMonitor option is enabled.
   *
   * @return <code>true</code> if ActiveMonitor option is enabled, <code>false</code> otherwise.
   */
  public boolean getActiveMonitorlEnabled() {
    return "YES".equalsIgnoreCase(properties.getProperty(SENTINEL_KEY));
  }

  /**
   * Returns <code>true</code> if the Datastore option is enabled.
   *
   * @return <code>true</code> if Datastore option is enabled, <code>false</code> otherwise.
   */
  public boolean getDatastoreEnabled() {
    return "YES".equalsIgnoreCase(properties.getProperty(RS_KEY));
  }

  /**
   * Returns <code>true</code> if the Optimizer option is enabled.
   *
   * @return <code>true</code> if Optimizer option is enabled, <code>false</code> otherwise.
   */
  public boolean getOptimizerEnabled() {
    return "YES".equalsIgnoreCase(properties.getProperty(OPTIMIZER_KEY));
  }

  /**
   * Returns the client name.
   *
   * @return The client name
   */
  public String getClientName() {
    return properties.getProperty(CLIENT_NAME_KEY, UNSET_PROPERTY);
  }

  /**
   * Returns the status of the license (loaded successfully, expired, hostname not recognized, ...).
   *
   * @return The status of the license
   */
  public String getLicenseStatus() {
    return this.status;
  }

  /**
   * Hash and equality depend only on the properties, never on status. Two licenses with different
   * statuses but the same properties compare equal.
   */
  @Override
  public int hashCode() {
    return properties.hashCode();
  }

  @Override
  public boolean equals(Object other) {
    if (this == other) {
      return true;
    }

    // Exact class check instead of instanceof. The class is final, so both give the same answer.
    if (other == null || !IxdaRoLicense.class.equals(other.getClass())) {
      return false;
    }

    final IxdaRoLicense license = (IxdaRoLicense) other;

    return properties.equals(license.properties);
  }

  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("\n********** ActivePivot License Information ***********");
    sb.append("\nLicense ID: ").append(getId());
    sb.append("\nClient name: ").append(getClientName());

    long startTime = getStartDate();
    // A date of 0 or less, including the absent default, is left out of the summary.
    if (startTime > 0) {
      sb.append("\nStart Date: ");
      sb.append(new Date(startTime));
    }

    long endTime = getEndDate();
    if (endTime > 0) {
      sb.append("\nEnd Date: ");
      sb.append(new Date(endTime));
    }

    sb.append("\nMaximum Number of Processors: ");
    sb.append(getCpuCount());
    sb.append("\nRestricted MAC address: ");
    sb.append(getMac());
    sb.append("\nRestricted IP address: ");
    sb.append(getIp());
    sb.append("\nRestricted Hostname: ");
    sb.append(getHostname());
    sb.append("\nOn Demand: ");
    sb.append(isOnDemand());
    // On Demand licenses print their license server. Only the others print the cloud flag.
    if (isOnDemand()) {
      sb.append("\nOn Demand License Server: ");
      sb.append(getOnDemandLicenseServer());
    } else {
      sb.append("\nUsable in the cloud: ");
      sb.append(isCloudEnabled());
    }
    sb.append("\nTarget Environment: ");
    sb.append(getEnv());

    sb.append("\nDatastore Enabled: ");
    sb.append(getDatastoreEnabled());
    sb.append("\nDirectQuery Enabled: ");
    sb.append(getDirectQueryEnabled());
    sb.append("\nActiveUI Enabled: ");
    sb.append(getActiveUIEnabled());
    sb.append("\nActiveMonitor Enabled: ");
    sb.append(getActiveMonitorlEnabled());
    sb.append("\nCollateral Optimizer Enabled: ");
    sb.append(getOptimizerEnabled());
    sb.append("\n******************************************************");
    sb.append("\n");
    return sb.toString();
  }
}
