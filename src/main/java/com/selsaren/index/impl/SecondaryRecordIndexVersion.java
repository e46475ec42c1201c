/*
 * A snapshot of a secondary index at one epoch. It pairs the base, which holds the field positions
 * and the dictionary, with one version of the value-to-rows mapping. Each row lookup calls the
 * base and passes it this mapping version. Squashing, marking as discarded and registering bases
 * are forwarded to the mapping version. Rewriting builds a new snapshot from the rewritten base
 * and the rewritten mapping that the rewrite context supplies.
 */
package com.selsaren.index.impl;

import com.ixdaro.index.IInternalSecondaryRecordIndexVersion;
import com.ixdaro.mvcc.internal.structure.IDatabaseVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IClearableBitmap;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.index.IInternalIndexVersion;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * Version implementation for {@link SecondaryRecordIndexTransaction}.
 */
public class SecondaryRecordIndexVersion<B extends ASecondaryRecordIndexBase<?>>
    extends ABasedVersion<SecondaryRecordIndexVersion<B>, B, SecondaryRecordIndexTransaction<B>>
    implements IInternalSecondaryRecordIndexVersion {

  /** Part that owns the links from values to rows. */
  protected final LazyDeleteLinkedIndexVersion mappingVersion;
  
  /** <code>true</code> if the version has been discarded, <code>false</code> otherwise. */
  protected volatile boolean isDiscarded;

  /**
   * Constructor.
   *
   * @param epoch Epoch of the version
   * @param base Underlying base
   * @param mappingVersion Underlying mapping version
   */
  public SecondaryRecordIndexVersion(
      IEpoch epoch, B base, LazyDeleteLinkedIndexVersion mappingVersion) {
    super(epoch, base);
    this.mappingVersion = mappingVersion;
  }

  @Override
  public int[] getFieldPositions() {
    return this.base.getFieldPositions();
  }

  @Override
  public IBitmap getRows(int[] fieldValues) {
    return this.base.getRows(mappingVersion, fieldValues);
  }

  @Override
  public void fetchRows(int[] point, Supplier<IClearableBitmap> bitmap) {
    this.base.fetchRows(mappingVersion, point, bitmap);
  }

  @Override
  public void fetchRows(List<int[]> point, Supplier<IClearableBitmap> bitmap) {
    this.base.fetchRows(mappingVersion, point, bitmap);
  }

  @Override
  public boolean hasDictionary() {
    // Returns true in every case, because getDictionary always reads the dictionary from the base.
    return true;
  }

  @Override
  public IWritableDictionary<?> getDictionary() {
    return this.base.getDictionary();
  }

  @Override
  public void squash(
      IInternalSecondaryRecordIndexVersion versionBefore,
      Set<IInternalSecondaryRecordIndexVersion> forcefullyDiscardedVersions) {
    // A null predecessor is passed on as null. Otherwise the predecessor is cast to this class to
    // reach its mapping version. The forcefully discarded set is not forwarded: the mapping
    // receives null for it.
    final IInternalIndexVersion mappingVersionBefore =
        (versionBefore == null) ? null : ((SecondaryRecordIndexVersion) versionBefore).mappingVersion;
    
    this.mappingVersion.squash(mappingVersionBefore, null);
  }

  @Override
  public void squashAllAfter() {
    this.mappingVersion.squashAllAfter();
  }

  @Override
  public String toString() {
    // Prints the epoch in human-readable form and the identity hash, so two snapshots at the same
    // epoch can still be told apart.
    return "SRIV(" + this.epoch.toHumanString() + ")@" + this.hashCode();
  }
  
  @Override
  public void markAsDiscarded() {
    // Only the mapping version is marked. The isDiscarded field of this object is left as it is.
    mappingVersion.markAsDiscarded();
  }

  @Override
  public IMemoryStatistic getMemoryStatistic() {
    return this.base.getMemoryStatistic(this);
  }

  @Override
  public SecondaryRecordIndexVersion<B> rewrite(
      IEpoch newEpoch, IDatabaseVersionTreeRewriting.IDatabaseVersionRewriteContext rewriteContext) {
    // The mapping and the base are both taken from the rewrite context, so the new snapshot points
    // at the rewritten parts, not the originals.
    final LazyDeleteLinkedIndexVersion newMapping = rewriteContext.getRewrittenVersion(mappingVersion);
    return new SecondaryRecordIndexVersion<>(
        newEpoch,
        rewriteContext.getRewrittenBase(base),
        newMapping
    );
  }
  
  @Override
  public void registerUnderlyingBases(Consumer<Object> baseRegisterer) {
    // The base is registered first, then the mapping version registers its own bases through the
    // same consumer.
    baseRegisterer.accept(base);
    mappingVersion.registerUnderlyingBases(baseRegisterer);
  }
}
