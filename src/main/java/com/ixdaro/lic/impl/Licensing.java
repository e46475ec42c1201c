package com.ixdaro.lic.impl;

import com.selsaren.logging.MessagesCore;

import java.io.File;
import java.net.URL;
import java.text.MessageFormat;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Entry point of the license checks.
 * <p>
 * The license is looked for, in this order, under the system property
 * {@link IxdaRoLicense#LICENSE_SYSTEM_PROPERTY}, under the environment variable
 * {@link IxdaRoLicense#LICENSE_ENVIRONMENT_VARIABLE} and as the class path resource
 * {@link IxdaRoLicense#LICENSE_FILENAME}. A license file is enciphered, and this build holds no
 * means to decipher or verify one: a license that is found cannot be validated and is refused,
 * like a missing one. The reason is kept as the {@link IxdaRoLicense#getLicenseStatus() status}
 * of the license that {@link #getLicense()} returns.
 */
public final class Licensing {

  /** Logger. */
  private static final Logger LOGGER = MessagesCore.getLogger(Licensing.class);

  private Licensing() {}

  /**
   * Looks for the license and returns it with its status. The returned license never enables a
   * component: no license could be validated.
   *
   * @return the license, carrying the reason of its refusal as its status
   */
  public static IxdaRoLicense getLicense() {
    final IxdaRoLicense license = new IxdaRoLicense();
    license.status = locate();
    return license;
  }

  /**
   * Checks the license. The check fails when no license is found and when a found license cannot
   * be validated; the reason is logged.
   *
   * @return whether a valid license is installed
   */
  public static boolean checkLicense() {
    final IxdaRoLicense license = getLicense();
    LOGGER.log(Level.SEVERE, MessagesCore.EXC_INVALID_LICENSE_OPS + " " + license.getLicenseStatus());
    return false;
  }

  /**
   * Looks for the license where it may be installed.
   *
   * @return the status message describing what was found
   */
  static String locate() {
    final String property = System.getProperty(IxdaRoLicense.LICENSE_SYSTEM_PROPERTY);
    if (property != null) {
      return checkFile(property);
    }
    LOGGER.fine(MessagesCore.INFO_ENV_VAR);
    final String variable = System.getenv(IxdaRoLicense.LICENSE_ENVIRONMENT_VARIABLE);
    if (variable != null) {
      LOGGER.info(MessageFormat.format(MessagesCore.INFO_ENV_VAR_FILE, variable));
      final File file = new File(variable);
      if (!file.isFile()) {
        return MessageFormat.format(MessagesCore.EXC_ENV_VAR_FILE_NOT_FOUND, variable);
      }
      return checkFile(variable);
    }
    LOGGER.fine(MessagesCore.EXC_ENV_VAR);
    final URL resource = Thread.currentThread().getContextClassLoader() == null ? null
        : Thread.currentThread().getContextClassLoader().getResource(IxdaRoLicense.LICENSE_FILENAME);
    if (resource != null) {
      return MessagesCore.EXC_CORRUPTED_LICENSE;
    }
    return MessagesCore.EXC_NO_LICENSE;
  }

  /**
   * Gives the status of a license file: a missing or unreadable file is reported as such, a
   * readable one cannot be deciphered and is reported as corrupted.
   *
   * @param path the path of the file
   * @return the status
   */
  private static String checkFile(final String path) {
    final File file = new File(path);
    if (!file.isFile()) {
      return MessagesCore.EXC_NO_LICENSE;
    }
    try {
      if (!file.canRead()) {
        return MessageFormat.format(MessagesCore.EXC_ENV_VAR_IO, path);
      }
    } catch (SecurityException e) {
      return MessageFormat.format(MessagesCore.EXC_ENV_VAR_SECURITY, path);
    }
    return MessagesCore.EXC_CORRUPTED_LICENSE;
  }

}
