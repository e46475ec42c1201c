package com.ixdaro.database.internal.schema.impl;

import com.ixdaro.database.internal.schema.ITransactionInformation;

import java.util.concurrent.atomic.AtomicLong;

import lombok.Value;

/** Information on a transaction of an external SQL database. */
@Value
public class SqlTransactionInfo implements ITransactionInformation {

  /** Source of the ids of the transactions. */
  private static final AtomicLong NEXT_ID = new AtomicLong();

  /** The id of the transaction. */
  long id;

  /** The time the transaction was created at, in milliseconds. */
  long creationTime;

  /** The branch the transaction changes. */
  String branch;

  /**
   * Creates the information of a new transaction on a branch.
   *
   * @param branch the branch
   * @return the information
   */
  public static SqlTransactionInfo createNewTransactionInfo(final String branch) {
    return new SqlTransactionInfo(NEXT_ID.incrementAndGet(), System.currentTimeMillis(), branch);
  }

  /** External transactions are never shadow ones. */
  @Override
  public boolean isShadow() {
    return false;
  }
}
