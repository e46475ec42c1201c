package com.ixdaro.database.internal.schema;

import com.ixdaro.mvcc.internal.structure.IEpochMapper;

import java.util.Map;

import lombok.Value;

/** Result of the commit of a structural transaction on a database. */
@Value
public class StructuralTransactionResult {

  /** The heads of the branches before the transaction, by branch. */
  Map<String, ? extends IInternalDatabaseVersion> oldVersions;

  /** The heads of the branches after the transaction, by branch. */
  Map<String, ? extends IInternalDatabaseVersion> newVersions;

  /** Maps the epochs of the old heads to the epochs of the new ones. */
  IEpochMapper epochMapper;
}
