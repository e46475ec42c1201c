/*
 * Represents one epoch of a cube on top of a shared CubeBase, holding the dimension versions, the
 * hierarchies extracted from them, and an aggregate provider holder version. A squash works in
 * four steps. It marks the provider holders of forcefully discarded versions, then squashes this
 * version's holder against the previous version's holder, then marks the hierarchy versions of the
 * discarded versions. Finally, it asks the base to discard the epochs that lie strictly between
 * the two versions. A rewrite builds a new version from the rewritten counterparts found in the
 * context.
 */
package com.syvirel.biz.pivot.cube.impl;

import com.ixdaro.pivot.internal.structure.IInternalCubeVersion;
import com.ixdaro.pivot.internal.structure.IInternalDimensionVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ABasedVersion;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.IDiscardableVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderHolderVersion;
import com.selsaren.multiversion.squash.ISquashableCubeVersion;
import com.selsaren.util.IRangeUnion;
import com.syvirel.biz.pivot.cube.dimension.IDimensionVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

/**
 * Implementation of {@link IInternalCubeVersion}.
 */
public class CubeVersion extends ABasedVersion<CubeVersion, CubeBase, CubeTransaction> implements IInternalCubeVersion {

	private static final long serialVersionUID = 1L;

	/** The cube dimensions */
	protected final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions;

	/** The cube hierarchies */
	protected final List<? extends IHierarchyVersion> hierarchies;

	/** The cube aggregate provider holder */
	protected final ISquashableAggregateProviderHolderVersion providerHolder;

	/**
	 * Creates a new {@link CubeVersion}.
	 * 
	 * @param epoch epoch of the version
	 * @param base base of the version
	 * @param dimensions dimensions of the cube
	 * @param aggProviderHolder aggregate provider holder of the cube
	 */
	public CubeVersion(final IEpoch epoch, final CubeBase base, final List<IDimensionVersion<? extends IHierarchyVersion>> dimensions,
			final ISquashableAggregateProviderHolderVersion aggProviderHolder) {
		super(epoch, base);
		this.providerHolder = aggProviderHolder;
		this.dimensions = dimensions;
		// Hierarchies are derived from the given dimension versions, so they always match the
		// dimensions field.
		this.hierarchies = HierarchiesUtil.extractHierarchies(dimensions);
	}

	@Override
	public List<? extends IHierarchyVersion> getHierarchies() {
		return this.hierarchies;
	}

	@Override
	public List<IDimensionVersion<? extends IHierarchyVersion>> getDimensions() {
		return this.dimensions;
	}

	@Override
	public ISquashableAggregateProviderHolderVersion getAggregateProviderHolder() {
		return this.providerHolder;
	}

	@Override
	public void squash(
			final ISquashableCubeVersion versionBefore,
			final Set<ISquashableCubeVersion> forcefullyDiscardedVersions) {
		// Call children squash
		final ISquashableAggregateProviderHolderVersion providerBefore = versionBefore == null ? null : versionBefore.getAggregateProviderHolder();
		// Discarded provider holders are marked before this version's holder is squashed; that
		// squash gets only the previous holder and a null set.
		for (final ISquashableCubeVersion cv : forcefullyDiscardedVersions) {
			cv.getAggregateProviderHolder().markAsDiscarded();
		}
		// providerBefore is null when there is no previous version.
		this.providerHolder.squash(providerBefore, null);

		/* Marks the hierarchy versions of the forcefully discarded cube versions as discarded */
		for (final ISquashableCubeVersion discardedCV : forcefullyDiscardedVersions) {
			for (final IHierarchyVersion discardedHier : discardedCV.getHierarchies()) {
				// Hierarchy versions that do not implement IDiscardableVersion are skipped without
				// being marked.
				if (discardedHier instanceof IDiscardableVersion) {
					((IDiscardableVersion) discardedHier).markAsDiscarded();
				}
			}
		}
		// The range covers only the epochs in between: with a previous epoch of 5 and this epoch
		// at 9, epochs 6 to 8 are discarded. Adjacent epochs 5 and 6 give a range from 6 to 5.
		this.base.discard(new IRangeUnion.Range(SquashUtil.getEpoch(versionBefore) + 1L, this.getEpochId() - 1L));
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The provider holder statistic is the first child, followed by one child per hierarchy in
		// list order.
		final IMemoryStatisticBuilder builder = new DefaultMemoryStatistic.Builder()
				.withName("Pivot")
				.withCreatorClasses(getClass())
				.withChild(getAggregateProviderHolder().getMemoryStatistic());
		for (final IHierarchyVersion hierarchy : this.getHierarchies()) {
			builder.withChild(hierarchy.getMemoryStatistic());
		}
		return builder.build();
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		// The cube base is reported before the bases of each dimension, and each dimension version
		// must be an IInternalDimensionVersion.
		baseConsumer.accept(base);
		this.dimensions.stream().map(IInternalDimensionVersion.class::cast).forEach(d -> d.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public CubeVersion rewrite(final IEpoch newEpoch, final IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
		// Nothing is rewritten here; every part is looked up in the context, which must already
		// hold the rewritten base, dimensions and holder.
		final CubeBase newBase = rewriteContext.getRewrittenBase(this.base);
		// Dimension order is kept, so the hierarchy order of the new version follows the old one.
		final List<IDimensionVersion<? extends IHierarchyVersion>> newDimensions = this.dimensions.stream()
				.map(dv -> (IInternalDimensionVersion) dv)
				.map(rewriteContext::getRewrittenVersion)
				.<IDimensionVersion<? extends IHierarchyVersion>>map(dv -> (IDimensionVersion<? extends IHierarchyVersion>) dv)
				.collect(Collectors.toList());
		final ISquashableAggregateProviderHolderVersion newProviderHolder = rewriteContext.getRewrittenVersion(this.providerHolder);
		// The constructor extracts the hierarchies again from the rewritten dimensions.
		return new CubeVersion(newEpoch, newBase, newDimensions, newProviderHolder);
	}
}
