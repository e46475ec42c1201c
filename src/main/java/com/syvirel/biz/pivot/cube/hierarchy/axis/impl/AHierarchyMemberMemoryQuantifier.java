package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.selsaren.monitoring.memory.IOnHeapMemoryQuantifier;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Spliterator;
import java.util.Spliterators;
import java.util.stream.StreamSupport;

/**
 * Base class for memory quantifiers on hierarchy (levels) members.
 * These members are {@link AAxisMember live members} and may carry various information depending on the
 * custom setup (level properties, members properties, etc.). The actual size of members is estimated from a
 * {@link #MEMBER_SIZE minimum quantum} and the observed average size of the members profiled.
 */
public abstract class AHierarchyMemberMemoryQuantifier extends PluginValue
    implements IOnHeapMemoryQuantifier<IPair<IAxisHierarchyVersion, ILevel>> {

  /** Minimal size of an {@link AAxisMember axis member} */
  protected static final int MEMBER_SIZE;

  static {
    final int axisMemberSize = 60;
    final int rangeSize = 24;
    MEMBER_SIZE = 196;
  }

  @Override
  public long computeStatistics(IPair<IAxisHierarchyVersion, ILevel> inspected) {
    final IAxisHierarchyVersion hierarchy = inspected.getLeft();
    final ILevel level = inspected.getRight();

    // Virtual hierarchies count as zero without walking their members.
    if (hierarchy.getHierarchyInfo().isVirtual()) {
      // a virtual hierarchy does not _physically_ hold any member
      return 0L;
    }

    final long memberCount = getMemberCount(hierarchy, level);

    // Math.toIntExact throws ArithmeticException when the count exceeds Integer.MAX_VALUE.
    return estimate(Math.toIntExact(memberCount));
  }

  protected long getMemberCount(IAxisHierarchyVersion hierarchy, ILevel level) {
    // Counts by walking every member, with the level's ordinal used as the depth, so the cost is
    // linear in the member count.
    return StreamSupport.stream(Spliterators.spliteratorUnknownSize(hierarchy.membersIterator(level.getOrdinal()), Spliterator.ORDERED), false).count();
  }

  /**
   * Receives the exact member count of one level and returns the estimated on-heap size for those
   * members.
   */
  protected abstract long estimate(int memberCount);
}
