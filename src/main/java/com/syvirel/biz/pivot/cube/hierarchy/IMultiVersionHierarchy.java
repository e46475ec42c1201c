package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.ITransactionalMultiVersion;
import com.selsaren.pivot.hierarchy.IHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.syvirel.fwk.types.IExtendedPluginValue;

/**
 * MultiVersion definition of an {@link IHierarchy hierarchy}.
 * <p>
 * Unlike the {@link IHierarchy},in which only the current hierarchy could be modified, it is
 * possible to change the {@link com.syvirel.biz.pivot.cube.hierarchy.IMember hierarchy} in the
 * current transaction, then commit the update, so that it can be discarded or used by the pivot.
 * <p/>
 * <p>
 * Therefore, each hierarchy should be committed after a change while modifying the hierarchy.
 * </p>
 *
 */
public interface IMultiVersionHierarchy
    extends ITransactionalMultiVersion, IHierarchy, IExtendedPluginValue, IMemoryMonitored {

  /**
   * @return a {@link IHierarchyVersion version} over a range of {@link IEpoch epochs}.
   */
  IHierarchy getRange(long from, long to);

  /**
   * Builds a new {@link IVersion} containing all data states prior to or at the current
   * {@link IEpoch}.
   * <p/>
   * <p>
   * This should only be called by the aggregation engine of {@link IActivePivot} and should not be
   * called manually by any developer.
   * </p>
   *
   * @return the latest {@link IVersion}
   */
  @Override
  IHierarchyVersion getMostRecentVersion();

  /**
   * Non-blocking commit of the current transaction for the given epoch.
   * <p>
   * The returned version is a read-write version, you can still update it using the {@link com.syvirel.biz.pivot.cube.hierarchy.IMember hierarchy}
   * update API. To do that, ensure that the version has the proper type before casting and applying changes
   * (it is safer to use the {@link com.syvirel.biz.pivot.cube.IMultiVersionDimension dimension} helper class because the two possible
   * versions do not share a common interface).
   * </p>
   * <p>
   * Once the method returns the update is accounted for in the cube (except for query begun
   * beforehand, those will still use the previous data state).
   * </p>
   *
   * @return result of the commit
   * @see ICommitResult
   */
  @Override
  IHierarchyVersion commit(IEpoch epoch);

  /**
   * Retrieve the current {@link ITransaction transaction} and open one if not allowed to retrieve
   * current one.
   *
   * @throws MultiVersioningException If no current {@link IHierarchyTransaction transaction} and
   *                                  not allowed to open a new one.
   */
  @Override
  IHierarchyTransaction getTransaction();

  /**
   * Retrieve the current {@link ITransaction transaction} and open one if not allowed to retrieve
   * current one.
   */
  @Override
  IHierarchyTransaction getOrCreateTransaction();

  /**
   * Discard an epoch range.
   *
   * @param range the range of epochs to discard
   */
  void discard(IRangeUnion.Range range);
}
