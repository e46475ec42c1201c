package com.selsaren.store.ref;

import com.selsaren.multiversion.ITransaction;
import com.selsaren.store.record.IRecordReader;

/**
 * {@link ITransaction Transaction} of an {@link IConcreteReference}.
 */
public interface IConcreteReferenceTransaction extends ITransaction, IConcreteReference {

  /**
   * Notifies the transaction that a row in the owner store have been modified.
   *
   * @param ownerData The new values of the updated owner row.
   * @param updatedRow The updated row in the owner partition.
   */
  void ownerUpdated(IRecordReader ownerData, int updatedRow);
}
