package com.ixdaro.directquery.internal;

import com.ixdaro.database.internal.schema.IInternalDatabase;

/**
 * Utility class with methods that perform some common tasks on {@link IDatabase} components.
 *
 */
public class DatabaseUtil {

  private DatabaseUtil() {}

  /**
   * Returns the debug representation of an IInternalDatabase containing only the fields that should
   * not change over time. Useful for building constant output in tests.
   *
   * @param db The database to convert to string
   */
  public static String databaseToString(final IInternalDatabase db) {
    // Only the id is printed, so the text does not change between runs.
    return "Database{" + "id=" + db.getId() + "}";
  }
}
