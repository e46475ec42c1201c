package com.ixdaro.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.annotations.InternalApi;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.hierarchy.IAxisHierarchyCollector;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AxisHierarchy;

import java.util.Iterator;
import java.util.List;
import java.util.function.Predicate;

/**
 * The base of an axis hierarchy, giving access to its levels and members.
 *
 * @since 6.0.5
 */
@InternalApi(since = "6.0.5")
public interface IAxisHierarchyBase {

  /** Returns the hierarchy info of this hierarchy base. */
  IHierarchyInfo getHierarchyInfo();

  /** @return the list of information on the levels of this hierarchy. */
  List<ILevelInfo> getLevelInfo();

  /**
   * Returns the levels of this hierarchy. In a virtual base they are built one per level info, in
   * the same order, so index i here matches index i of getLevelInfo().
   */
  List<? extends ILevel> getLevels();

  /** @return this base root member (the {@link IAxisMember All} member). */
  IMultiVersionAxisMember getRootMember();

  /**
   * @return the first child of this base.
   * @param epochPredicate the predicate describing the epochs on which the return member should be
   *     valid
   */
  IAxisMember getDefaultMember(Predicate<IMultiVersionAxisMember> epochPredicate);

  /**
   * @return the number of leaves for each level
   */
  int[] getMdxLeafMemberCount();

  /**
   * Returns the leaf member ranges for the level at the given index. A virtual base registers
   * ranges for its last level only: a single range from 0 to Long.MAX_VALUE. Every other level
   * holds an empty array.
   */
  IRangeUnion.Range[] getMdxLeafMemberRange(int levelInfo);

  /** @return true if nothing was added to this base, false otherwise. */
  boolean isEmpty(Predicate<IMultiVersionAxisMember> epochPredicate);

  /**
   * @return an iterator over the members on the desired level.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param depth the desired level
   */
  Iterator<? extends IAxisMember> membersIterator(
      Predicate<IMultiVersionAxisMember> epochPredicate, int depth);

  /**
   * @return an iterator over the members represented by the provided path.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param stringPath Are stored in this array a list of discriminators. The i-th discriminator of
   *     the array is used to go one level deeper in the hierarchy. In other words, the first
   *     element of the array is the discriminator of the first level, etc. The size of this array
   *     must be smaller than the hierarchy depth.
   */
  Iterator<? extends IAxisMember> membersIterator(
      Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath);

  /**
   * @return an iterator over the members represented by the provided path.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param objectPath Are stored in this array a list of discriminators. The i-th discriminator of
   *     the array is used to go one level deeper in the hierarchy. In other words, the first
   *     element of the array is the discriminator of the first level, etc. The size of this array
   *     must be smaller than the hierarchy depth.
   */
  Iterator<? extends IAxisMember> membersIterator(
      Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath);

  /**
   * @return an iterator over the members represented by the provided path, enumerated in reverse
   *     order.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param objectPath Are stored in this array a list of discriminators. The i-th discriminator of
   *     the array is used to go one level deeper in the hierarchy. In other words, the first
   *     element of the array is the discriminator of the first level, etc. The size of this array
   *     must be smaller than the hierarchy depth.
   */
  Iterator<? extends IAxisMember> reverseMembersIterator(
      Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath);

  /**
   * @return The members at the given depth.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param depth the desired level
   */
  List<? extends IAxisMember> retrieveMembers(
      Predicate<IMultiVersionAxisMember> epochPredicate, int depth);

  /**
   * @return The members represented by the provided path.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param stringPath Are stored in this array a list of discriminators. The i-th discriminator of
   *     the array is used to go one level deeper in the hierarchy. In other words, the first
   *     element of the array is the discriminator of the first level, etc. The size of this array
   *     must be smaller than the hierarchy depth.
   */
  List<? extends IAxisMember> retrieveMembers(
      Predicate<IMultiVersionAxisMember> epochPredicate, String[] stringPath);

  /**
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param objectPath Are stored in this array a list of discriminators. The i-th discriminator of
   *     the array is used to go one level deeper in the hierarchy. In other words, the first
   *     element of the array is the discriminator of the first level, etc. The size of this array
   *     must be smaller than the hierarchy depth.
   * @return The members represented by the provided path.
   */
  List<? extends IAxisMember> retrieveMembers(
      Predicate<IMultiVersionAxisMember> epochPredicate, Object[] objectPath);

  /**
   * @param epochPredicate the predicate describing the epochs on which the returned member should
   *     be valid
   * @return the child that has the given {@code discriminator} under the given {@code parent}.
   */
  IAxisMember getChild(
      Predicate<IMultiVersionAxisMember> epochPredicate,
      IAxisMember parent,
      Object discriminator);

  /**
   * @return the child that has the given name under the given {@code parent}. This
   *     method retrieves the child using its string representation.
   * @param epochPredicate the predicate describing the epochs on which the returned member should
   *     be valid
   */
  IAxisMember retrieveChild(
      Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent, String childName);

  /**
   * @param parent the member whose children are returned, or null
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @return The direct children of {@code parent} or the first level members if {@code parent} is
   *     null.
   */
  List<? extends IAxisMember> getChildren(
      Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent);

  /**
   * @param parent the member whose children are iterated, or null
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @return An iterator over the direct children of {@code parent} or the first level members if
   *     {@code parent} is null.
   */
  Iterator<? extends IAxisMember> getChildrenIterator(
      Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent);

  /**
   * @return an estimate of the number of members at the given level
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   * @param depth the estimated level
   */
  int estimateLevelCardinality(Predicate<IMultiVersionAxisMember> epochPredicate, int depth);

  /**
   * @return an estimate of the number of member that is under the provided member.
   * @param epochPredicate the predicate describing the epochs on which the returned members should
   *     be valid
   */
  int estimateChildren(Predicate<IMultiVersionAxisMember> epochPredicate, IAxisMember parent);

  /**
   * Merges the given delta into this base.
   */
  void merge(
      IEpoch epoch,
      IAxisHierarchyCollector delta,
      boolean toRemove,
      List<IMember> addedMembers,
      List<IMember> removedMembers);

  /** Called after a merge with the added and removed members. */
  void afterMerge(IEpoch epoch, List<IMember> addedMembers, List<IMember> removedMembers);

  /** Prepares the given versions of the hierarchy to be discarded. */
  void discard(IRangeUnion.Range deallocatedVersions);

  /** Returns the peculiar AxisHierarchy or fails. */
  AxisHierarchy asAxisHierarchy();

  /**
   * Returns the memory statistic of this base for the given version of the hierarchy.
   */
  IMemoryStatistic getMemoryStatistic(IAxisHierarchyVersion version);

  /**
   * Prints a view of this base to standard output. A virtual base prints only its default member,
   * because its children are not stored.
   */
  void printBase();
}
