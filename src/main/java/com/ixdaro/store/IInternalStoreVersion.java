package com.ixdaro.store;

import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableVersion;
import com.selsaren.store.IStoreVersion;

import gnu.trove.set.TIntSet;

import java.util.Map;
import java.util.Set;

/**
 * Internal interface for {@link IStoreVersion}.
 *
 * @see IStoreVersion
 */
public interface IInternalStoreVersion
  extends IStoreVersion,
          ISquashableVersion<IInternalStoreVersion>,
          IDiscardableVersion,
          IDatabaseVersionTreeRewriting {

  /** @return the partition version of the store associated with the given partitionId. */
  @Override
  IInternalStorePartitionVersion getPartition(int partitionId);

  /** @return the transition for this store. */
  IStoreTransition getTransition();

  /**
   * Represents the transition between two {@link IInternalStoreVersion store version}.
   *
   * <p> A transition contains the history of deletions and the new version.
   */
  interface IStoreTransition {

    /**
     * Returns the cleanup history associated with the transition.
     *
     * @return the history of all the field sets that have been used to clean up the store,
     *     associated to the partition they triggered clean-up on.
     */
    Map<Integer, ? extends IDropHistory> getDropHistory();

    /**
     * Returns the new store version this transition leads to, the version whose record drops are
     * described by getDropHistory.
     */
    IInternalStoreVersion getVersion();
  }

  /** Data structure containing all the relevant information about the deleted records in a store. */
  interface IDropHistory {

    /**
     * Returns the predicate on all the field sets that have been used to compute dropped records on
     * the partition associated with this, store version.
     *
     * @return the field sets used for the drop.
     */
    Set<TIntSet> getDropConditionFields();
  }
}
