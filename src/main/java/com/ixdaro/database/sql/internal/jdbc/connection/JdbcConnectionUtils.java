package com.ixdaro.database.sql.internal.jdbc.connection;

import java.util.Properties;
import java.util.stream.Stream;

/** Utility methods for managing JDBC connections. */
public class JdbcConnectionUtils {

  /** The id that will be used for the APPLICATION property when connecting to the externalDB through JDBC. */
  public static final String IXDARO_APPLICATION_ID = "ixdaro";

  /** Identifier for vallarel, also accepted as an application. */
  private static final String VALLAREL_APPLICATION_ID = "vallarel";

  /** Utility classes shouldn't be instantiated. */
  private JdbcConnectionUtils() {}

  /**
   * Utility method that validates that the property matching the given {@code applicationProperty}
   * is allowed if set and adds the default application otherwise.
   *
   * @param properties JDBC properties for the connection
   * @param applicationProperty The property key that is used to set the application name for the
   *     connection
   */
  public static void configureAndCheckApplication(
      final Properties properties, final String applicationProperty) {
    // The given properties are changed in place: the default application id is added when the key
    // is absent.
    if (properties.containsKey(applicationProperty)) {
      // getProperty returns null when the stored value is not a String, which then fails the null
      // check below.
      final Object application = properties.getProperty(applicationProperty);
      checkAuthorizedApplication((String) application);
    } else {
      properties.setProperty(applicationProperty, IXDARO_APPLICATION_ID);
    }
  }

  /**
   * Check that an application name given through a JDBC connection is authorized.
   *
   * @param application Name of application linked to the JDBC connection.
   */
  private static void checkAuthorizedApplication(final String application) {
    if (application == null) {
      throw new IllegalArgumentException("Cannot define an empty application in your connection");
    }
    // Only the two known ids are accepted and the comparison is case sensitive, so "Vallarel" is
    // rejected.
    if (Stream.of(IXDARO_APPLICATION_ID, VALLAREL_APPLICATION_ID).noneMatch(application::equals)) {
      throw new IllegalStateException("Invalid application configured");
    }
  }
}
