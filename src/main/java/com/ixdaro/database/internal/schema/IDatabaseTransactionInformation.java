package com.ixdaro.database.internal.schema;

import com.selsaren.multiversion.IEpoch;

/** Information on a transaction run by a database, whose id identifies it in that database. */
public interface IDatabaseTransactionInformation extends ITransactionInformation {

  /**
   * Returns the id of the transaction in the database that ran it.
   *
   * @return the id of the database transaction
   */
  long getDatabaseTransactionId();

  /**
   * Returns the epoch the transaction created, once it is committed.
   *
   * @return the epoch of the transaction
   */
  IEpoch getEpoch();
}
