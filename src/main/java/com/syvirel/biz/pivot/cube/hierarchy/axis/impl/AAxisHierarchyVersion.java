/*
 * Presents one epoch's view of an axis hierarchy on top of a shared base that holds the members.
 * Each member lookup, iterator, child search and cardinality estimate is forwarded to the base
 * together with epochPredicate, built from this version's epoch id, so the base can filter members
 * by epoch. Every forwarded call checks the discard flag only after the base returns, and throws
 * DiscardedEpochException if markAsDiscarded() was called. The version also carries its own
 * emptiness flag, default member and per-level MDX flags, which subclasses set through the
 * protected setters and array.
 */
package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.biz.pivot.cube.hierarchy.axis.impl.IAxisHierarchyBase;
import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.pivot.hierarchy.IAxisHierarchyTransaction;
import com.selsaren.util.impl.QfsToStringBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.IMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisMember;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IMultiVersionAxisMember;

import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.function.Consumer;
import java.util.function.Predicate;

/**
 * Abstract implementation of versioned axis hierarchy.
 */
public abstract class AAxisHierarchyVersion<V extends ABasedVersion<V, B, T> & IAxisHierarchyVersion,
                B extends IAxisHierarchyBase, T extends IAxisHierarchyTransaction>
  extends ABasedVersion<V, B, T>
  implements IAxisHierarchyVersion, IInternalHierarchyVersion, IDiscardableVersion {

  private static final long serialVersionUID = 50800L;

  /**
   * Noting the Hierarchy state (empty/not empty)
   */
  protected boolean isEmpty = true;

  /** Default member for the hierarchy. */
  protected IAxisMember defaultMember;

  /** For each level of the hierarchy, stores whether the level has non-null mdx field. */
  protected final boolean[] hasMdxLeafMember;

  /**
   * To filter the version members by epoch.
   */
  protected final Predicate<IMultiVersionAxisMember> epochPredicate;

  /** Whether this version was discarded. */
  protected volatile boolean isDiscarded = false;

  /**
   * Constructor from base.
   *
   * @param base  The base object of the versioning.
   * @param epoch Its epoch.
   */
  protected AAxisHierarchyVersion(B base, IEpoch epoch) {
    // The epoch is passed up first so that getBase() and the level list are usable in the next two
    // steps.
    super(epoch, base);
    // One flag per level of the base, all false at first; the array length fixes the valid range
    // of lvlOrdinal in hasMdxLeafMember.
    this.hasMdxLeafMember = new boolean[getBase().getLevels().size()];
    // createEpochPredicate is overridable and runs inside this constructor, so an override must
    // not rely on subclass fields, which are not yet assigned at that point.
    this.epochPredicate = createEpochPredicate(epoch);
  }

  /**
   * Instantiates the right {@link AAxisHierarchyBase.EpochPredicate} for the implementation and the given epoch.
   *
   * @param epoch The epoch
   *
   * @return The predicate to apply on to the {@link IMultiVersionAxisMember} of this hierarchy.
   */
  protected AAxisHierarchyBase.EpochPredicate createEpochPredicate(IEpoch epoch) {
    // The default predicate is keyed only on the epoch id, not on the epoch object.
    return new AAxisHierarchyBase.EpochPredicate(epoch.getId());
  }

  @Override
  public boolean hasMdxLeafMember(int lvlOrdinal) {
    // lvlOrdinal must lie between 0 and the level count minus one; anything else throws
    // ArrayIndexOutOfBoundsException.
    return hasMdxLeafMember[lvlOrdinal];
  }

  @Override
  public B getBase() {
    return super.base;
  }

  /**
   * @return the hierarchyInfo.
   */
  @Override
  public IHierarchyInfo getHierarchyInfo() {
    return base.getHierarchyInfo();
  }

  /**
   * @return the ordinal.
   * @see com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo#getOrdinal()
   */
  @Override
  public int getOrdinal() {
    return getHierarchyInfo().getOrdinal();
  }

  /**
   * @return the name.
   * @see com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo#getName()
   */
  @Override
  public String getName() {
    return getHierarchyInfo().getName();
  }

  /**
   * @return the properties.
   * @see com.syvirel.biz.pivot.cube.hierarchy.ICatalogObject#getProperties()
   */
  @Override
  public Properties getProperties() {
    return getHierarchyInfo().getProperties();
  }

  @Override
  public List<? extends ILevel> getLevels() {
    return base.getLevels();
  }

  @Override
  public boolean isEmpty() {
    return isEmpty;
  }

  /**
   * Set empty state
   */
  protected void setEmpty(boolean isEmpty) {
    this.isEmpty = isEmpty;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(int depth) {
    // The discard check runs after the base call, so a discard that happens during the lookup
    // still causes an exception and the computed result is dropped; the same ordering holds in
    // every delegating method below.
    final List<? extends IAxisMember> result = base.retrieveMembers(epochPredicate, depth);
    assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(String[] stringPath) {
    final List<? extends IAxisMember> result = base.retrieveMembers(epochPredicate, stringPath);
    assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> retrieveMembers(Object[] objectPath) {
    final List<? extends IAxisMember> result = base.retrieveMembers(epochPredicate, objectPath);
    assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(int depth) {
    final Iterator<? extends IAxisMember> result = base.membersIterator(epochPredicate, depth);
    assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(String[] stringPath) {
    final Iterator<? extends IAxisMember> result = base.membersIterator(epochPredicate, stringPath);
    assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> membersIterator(Object[] objectPath) {
    final Iterator<? extends IAxisMember> result = base.membersIterator(epochPredicate, objectPath);
    assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> reverseMembersIterator(Object[] objectPath) {
    final Iterator<? extends IAxisMember> result = base.reverseMembersIterator(epochPredicate, objectPath);
    assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember getChild(IAxisMember parent, Object discriminator) {
    final IAxisMember result = base.getChild(epochPredicate, parent, discriminator);
    assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember retrieveChild(IAxisMember parent, String name) {
    final IAxisMember result = base.retrieveChild(epochPredicate, parent, name);
    assertNotDiscarded();
    return result;
  }

  @Override
  public List<? extends IAxisMember> getChildren(IAxisMember parent) {
    final List<? extends IAxisMember> result = base.getChildren(epochPredicate, parent);
    assertNotDiscarded();
    return result;
  }

  @Override
  public Iterator<? extends IAxisMember> getChildrenIterator(IAxisMember parent) {
    final Iterator<? extends IAxisMember> result = base.getChildrenIterator(epochPredicate, parent);
    assertNotDiscarded();
    return result;
  }

  @Override
  public IAxisMember getDefaultMember() {
    // Stays null until a subclass calls setDefaultMember; unlike the delegating methods, it does
    // not check the discard flag.
    return defaultMember;
  }

  protected void setDefaultMember(IAxisMember defaultMember) {
    this.defaultMember = defaultMember;
  }

  @Override
  public int estimateLevelCardinality(int levelOrdinal) {
    final int result = base.estimateLevelCardinality(epochPredicate, levelOrdinal);
    assertNotDiscarded();
    return result;
  }

  @Override
  public int estimateChildren(IAxisMember parent) {
    final int result = base.estimateChildren(epochPredicate, parent);
    assertNotDiscarded();
    return result;
  }

  @Override
  public void markAsDiscarded() {
    // The flag is volatile, so the next discard check on any other thread sees the change.
    this.isDiscarded = true;
  }

  /**
   * Assert that this version was not marked as discarded.
   */
  protected void assertNotDiscarded() {
    if (this.isDiscarded) {
      // The exception carries this version's epoch, so callers can tell which view went stale.
      throw new DiscardedEpochException(getEpoch());
    }
  }

  @Override
  public IAxisHierarchy cloneWithMembers(List<? extends IMember> members) {
    // Always throws, for any input; the message is only the hierarchy name.
    throw new UnsupportedOperationException(getHierarchyInfo().getName());
  }

  /**
   * @see ABasedVersion#getMemoryStatistic()
   */
  @Override
  public IMemoryStatistic getMemoryStatistic() {
    // Passes this version so the base can report statistics for this epoch's view rather than the
    // whole base.
    return base.getMemoryStatistic(this);
  }

  @Override
  public String toString() {
    // The description names the hierarchy by dimension and hierarchy name, plus its ordinal and a
    // readable form of the epoch.
    return QfsToStringBuilder.describe(this)
        .append("id", HierarchyIdentifier.toDescription(
            getHierarchyInfo().getDimensionInfo().getName(),
            getHierarchyInfo().getName()
        ))
        .append("ordinal", getHierarchyInfo().getOrdinal())
        .append("epoch", getEpoch().toHumanString())
        .toString();
  }

  @Override
  public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
    // Only the shared base is reported; this version registers no other underlying objects.
    baseConsumer.accept(this.base);
  }
}
