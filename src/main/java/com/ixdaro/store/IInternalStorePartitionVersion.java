package com.ixdaro.store;

import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.index.IInternalUniqueRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.ixdaro.store.ref.IInternalConcreteReferenceVersion;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.impl.StorePartitionBase;

/**
 * Internal interface for {@link IStorePartitionVersion}, implemented by a store partition
 * version.
 */
public interface IInternalStorePartitionVersion
  extends IStorePartitionVersion,
          ISquashableVersion<IInternalStorePartitionVersion>,
          IDiscardableVersion,
          IDatabaseVersionTreeRewriting {

  /** @return the record set version associated with this partition. */
  @Override
  IInternalRecordSetVersion getRecords();

  /** @return the key index version associated with this partition. */
  @Override
  IInternalUniqueRecordIndexVersion getKeyIndex();

  /** @return the unique index versions associated with this partition. */
  @Override
  IInternalUniqueRecordIndexVersion[] getUniqueIndexes();

  /** @return the secondary index versions associated with this partition. */
  @Override
  IInternalSecondaryRecordIndexVersion[] getSecondaryIndexes();

  /** @return the reference version associated with the given referenceId. */
  @Override
  IInternalConcreteReferenceVersion getConcreteReference(int referenceId);

  /** @return the associated partition base. */
  StorePartitionBase getBase();

  /** Marks all future versions of this as squashable. */
  void squashAllAfter();
}
