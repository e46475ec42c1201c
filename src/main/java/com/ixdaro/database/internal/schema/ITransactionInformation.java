package com.ixdaro.database.internal.schema;

/** Information on a transaction of a database. */
public interface ITransactionInformation {

  /**
   * Returns the id of the transaction.
   *
   * @return the id
   */
  long getId();

  /**
   * Returns the time the transaction was created at, in milliseconds.
   *
   * @return the creation time
   */
  long getCreationTime();

  /**
   * Returns the branch the transaction changes.
   *
   * @return the branch
   */
  String getBranch();

  /**
   * Tells whether the transaction is a shadow one.
   *
   * @return true for a shadow transaction
   */
  boolean isShadow();
}
