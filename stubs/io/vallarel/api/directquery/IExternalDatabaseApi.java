/*
 * Stand-in for a type of the host program that loads the DirectQuery plug-ins. The host itself is
 * not part of this project: this plain replacement only lets the plug-in code run.
 */
package io.vallarel.api.directquery;

/**
 * The API of an external database, as the host program exposes it.
 */
public interface IExternalDatabaseApi {

  /** The kinds of SQL queries generated for an aggregate table. */
  enum SqlQueryType {
    /** Creates the table. */
    CREATE,
    /** Fills the table. */
    FEED
  }

  /**
   * @return the key under which the API is registered
   */
  String getKey();
}
