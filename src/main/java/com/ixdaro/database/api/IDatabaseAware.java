package com.ixdaro.database.api;

/** Component that is given the database it works on. */
public interface IDatabaseAware {

  /**
   * Gives the database.
   *
   * @param database the database
   */
  void setDatabase(IDatabase database);
}
