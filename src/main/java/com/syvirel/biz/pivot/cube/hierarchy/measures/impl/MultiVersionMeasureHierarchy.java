/*
 * Wraps a MeasureHierarchy base in a transactional multi-version holder. Level and member queries
 * go to the most recent version, while ordinal, name, properties and hierarchy info are read from
 * base. Each new transaction and version is built from the current base. getRange ignores its
 * epochs and returns base, and discard releases nothing. rewriteMultiVersion swaps both base and
 * the latest version through the rewrite context, so later reads see the rewritten objects.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalMultiVersion;
import com.selsaren.pivot.hierarchy.impl.MeasureHierarchyTransaction;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureLevel;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMultiVersionMeasureHierarchy;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Implementation of {@link IMultiVersionMeasureHierarchy}.
 * <p>
 * Simply delegates to the most recent version, or to the base hierarchy.
 *
 */
public class MultiVersionMeasureHierarchy
    extends ATransactionalMultiVersion<MeasureHierarchy, MeasureHierarchyTransaction, MeasureHierarchyVersion>
    implements IMultiVersionMeasureHierarchy, IPivotMultiVersionTreeRewriting {

  /** Serial version UID */
  private static final long serialVersionUID = 1L;


  /**
   * Starts the history from base alone; the superclass builds the initial state.
   */
  public MultiVersionMeasureHierarchy(final MeasureHierarchy base) {
    super(base);
  }

  /**
   * Constructor specifying the initial version of the hierarchy.
   *
   * @param base hierarchy at the reference epoch
   * @param initialVersion version from the initial epoch
   */
  protected MultiVersionMeasureHierarchy(final MeasureHierarchy base, final MeasureHierarchyVersion initialVersion) {
    // Seeds the history with a caller-supplied version instead of one derived from base;
    // protected, so only subclasses and this package can choose it.
    super(base, initialVersion, null);
  }

  /**
   * Constructor specifying the initial epoch of the hierarchy.
   * 
   * @param base hierarchy at the reference epoch
   * @param initialEpoch the initial epoch
   */
  public MultiVersionMeasureHierarchy(final MeasureHierarchy base, final IEpoch initialEpoch) {
    super(base, initialEpoch);
  }

  /**
   * Builds the base MeasureHierarchy from the info and members, then delegates to the
   * single-argument constructor.
   */
  public MultiVersionMeasureHierarchy(
      final IHierarchyInfo info,
      final Collection<? extends IMeasureMember> members,
      final Set<String> drillthroughColumns) {
    this(new MeasureHierarchy(info, members));
  }

  @Override
  protected MeasureHierarchyTransaction createNewTransaction() {
    // The transaction is created on whatever base holds at that moment, including a base replaced
    // by rewriteMultiVersion.
    return new MeasureHierarchyTransaction(base);
  }

  @Override
  protected MeasureHierarchyVersion createVersion(IEpoch epoch, MeasureHierarchyTransaction transaction) {
    // The new version gets only the epoch and the current base; the transaction object itself is
    // not handed to it.
    return new MeasureHierarchyVersion(epoch, base);
  }

  @Override
  public List<? extends IMeasureLevel> getLevels() {
    // Reads the most recent version rather than one for a given epoch; the member and iterator
    // methods below follow the same rule.
    return getMostRecentVersion().getLevels();
  }

  @Override
  public IMeasureHierarchy cloneWithMembers(final List<? extends IMember> members) {
    return getMostRecentVersion().cloneWithMembers(members);
  }

  @Override
  public boolean isEmpty() {
    return getMostRecentVersion().isEmpty();
  }

  @Override
  public List<? extends IMeasureMember> retrieveMembers() {
    return getMostRecentVersion().retrieveMembers();
  }

  @Override
  public List<? extends IMeasureMember> retrieveMembers(final int level) {
    return getMostRecentVersion().retrieveMembers(level);
  }

  @Override
  public List<? extends IMeasureMember> retrieveMembers(final String[] path) {
    return getMostRecentVersion().retrieveMembers(path);
  }

  @Override
  public List<? extends IMeasureMember> retrieveMembers(final Object[] path) {
    return getMostRecentVersion().retrieveMembers(path);
  }

  @Override
  public Iterator<? extends IMeasureMember> membersIterator(final int level) {
    return getMostRecentVersion().membersIterator(level);
  }

  @Override
  public Iterator<? extends IMeasureMember> membersIterator(final String[] path) {
    return getMostRecentVersion().membersIterator(path);
  }

  @Override
  public Iterator<? extends IMeasureMember> membersIterator(final Object[] path) {
    return getMostRecentVersion().membersIterator(path);
  }

  @Override
  public int getOrdinal() {
    // Identity values come from base, not from a version, so a rewrite that replaces base changes
    // what these getters return.
    return base.getOrdinal();
  }

  @Override
  public String getName() {
    return base.getName();
  }

  @Override
  public Properties getProperties() {
    return base.getProperties();
  }

  @Override
  public String getType() {
    // Fixed type label, independent of base and of any version.
    return "Measures";
  }

  @Override
  public String toString() {
    // Prints the same name as the base hierarchy.
    return getName();
  }

  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return base.getHierarchyInfo();
  }

  /**
   * Ignores the deallocated range, so this call releases no versions.
   */
  @Override
  public void discard(IRangeUnion.Range deallocatedVersions) {
    // Do nothing
  }

  @Override
  public IMeasureHierarchy getRange(long fromEpoch, long toEpoch) {
    // Both epoch bounds are ignored: a range such as 3 to 7 or 0 to 0 yields the same base object.
    return base;
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // The statistic is computed by base, which is given the most recent version to measure.
    return base.getMemoryStatistic(getMostRecentVersion());
  }

  @Override
  public void rewriteMultiVersion(PivotMultiVersionRewriteContext context) {
    // Both references are replaced, so later transactions, versions and identity reads use the
    // rewritten base while queries use the rewritten latest version.
    base = context.getRewrittenBase(base);
    latest = context.getRewrittenVersion(latest);
  }
}
