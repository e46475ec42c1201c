package com.ixdaro.database.internal;

import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.internal.schema.IInternalDatabase;

/** Gives access to the internal operations of a database from its public interface. */
public final class BackdoorGetter {

  private BackdoorGetter() {}

  /**
   * Returns the internal view of a database.
   *
   * @param database the database
   * @return the database as an {@link IInternalDatabase}
   * @throws IllegalArgumentException if the database has no internal operations
   */
  public static IInternalDatabase access(final IDatabase database) {
    if (database instanceof IInternalDatabase) {
      return (IInternalDatabase) database;
    }
    throw new IllegalArgumentException(
        "The database " + database + " of type " + database.getClass().getName()
            + " is not an internal database");
  }
}
