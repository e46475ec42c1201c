package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.pivot.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.DiscardedEpochException;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.ATransactionalVersion;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.multiversion.squash.ISquashableIntegerArrayVersion;
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderVersion;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;

import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Versioned indexed aggregate provider.
 *
 * @param <IndexT> index type
 */
public class IndexedAggregateProviderVersion<IndexT extends IBitmapIndex> extends AAggregateProviderVersion<IndexedAggregateProviderVersion<IndexT>, AIndexedAggregateProviderBase<IndexT>, AIndexedAggregateProviderTransaction<IndexT>>
				implements IInternalAggregateProviderVersion {

	/** The mapping between rows of points and rows of aggregates. */
	protected final ISquashableIntegerArrayVersion pointToAggregateMapping;

	/** The size of the aggregates. */
	protected final int size;

	/**
	 * <code>true</code> if this version has been discarded / garbage collected, <code>false</code> otherwise.
	 */
	protected volatile boolean isDiscarded = false;

	/**
	 * Full constructor.
	 */
	protected IndexedAggregateProviderVersion(final IEpoch epoch, final AIndexedAggregateProviderBase<IndexT> base) {
		super(epoch, base);
		// Size is captured once, so later store growth does not change getCardinality().
		this.size = base.aggregateStoreSize;
		// This pairs the version with the latest mapping version. The check rejects a mapping from
		// a later epoch: provider epoch 5 with mapping epoch 6 throws, mapping epoch 4 is
		// accepted.
		this.pointToAggregateMapping = base.pointToAggregateMapping.getMostRecentVersion();
		// The mapping version must not be newer than this version
		if(this.pointToAggregateMapping.getEpochId() > epoch.getId()) {
			throw new IllegalStateException("Provider version=" + epoch + ", mapping version=" + this.pointToAggregateMapping.getEpochId());
		}
	}

	/**
	 * Full constructor.
	 */
	protected IndexedAggregateProviderVersion(final IEpoch epoch, final AIndexedAggregateProviderBase<IndexT> base, final List<? extends IHierarchyVersion> hierarchies) {
		super(epoch, base, hierarchies);
		this.size = base.aggregateStoreSize;
		this.pointToAggregateMapping = base.pointToAggregateMapping.getMostRecentVersion();
		// The mapping version must not be newer than this version
		if(this.pointToAggregateMapping.getEpochId() > epoch.getId()) {
			throw new IllegalStateException("Provider version=" + epoch + ", mapping version=" + this.pointToAggregateMapping.getEpochId());
		}
	}

	/**
	 * Creates a new {@link com.selsaren.pivot.cube.provider.bitmap.impl.IndexedAggregateProviderVersion} with the same characteristics as the specified version but with a new base.
	 *
	 * @param oldV the old version
	 * @param newBase the new base
	 * @param newPointToAggregateMapping the new mapping
	 */
	protected IndexedAggregateProviderVersion(final IndexedAggregateProviderVersion<IndexT> oldV, final AIndexedAggregateProviderBase<IndexT> newBase, final ISquashableIntegerArrayVersion newPointToAggregateMapping) {
		// Unlike the full constructors, this keeps the old size and does no epoch check on the
		// given mapping.
		super(oldV.epoch, newBase, oldV.hierarchies);
		this.pointToAggregateMapping = newPointToAggregateMapping;
		this.size = oldV.size;
	}

	/**
	 * Creates a new IndexVersion (and its transitions) using a different base.
	 * @param newBase the different base
	 * @param newPointToAggregateMapping the oldest of the new mapping versions
	 * @return the first of the temporally connected {@link IndexedAggregateProviderVersion} using this base
	 */
	public IndexedAggregateProviderVersion<IndexT> createVersionsByChangingBase(final AIndexedAggregateProviderBase<IndexT> newBase, final ISquashableIntegerArrayVersion newPointToAggregateMapping) {
		IndexedAggregateProviderVersion<IndexT> newOldestVersion = null;

		// One mapping version per aggregate provider version
		ISquashableIntegerArrayVersion newNextPointMapping = newPointToAggregateMapping;
		IndexedAggregateProviderVersion<IndexT> version = this;
		IndexedAggregateProviderVersion<IndexT> newVersion = null;
		IndexedAggregateProviderVersion<IndexT> prevNewVersion = null;
		// Walks this version's transition chain and the mapping chain in step, one mapping version
		// per provider version.
		while(version != null) {
			// create a new version
			newVersion = new IndexedAggregateProviderVersion<>(version, newBase, newNextPointMapping);

			// Transition from previous to current versions.
			if(prevNewVersion != null) {
				// New versions are linked in the old chain's order, and the first one created is
				// returned.
				prevNewVersion.setTransition(new ATransactionalVersion.Transition<>(newVersion));
			} else {
				newOldestVersion = newVersion;
			}

			prevNewVersion = newVersion;

			version = version.getTransition() == null ? null : version.getTransition().getVersion();

			// The mapping chain must be at least as long as the version chain. The assert checks
			// this only when assertions are enabled.
			assert null != newNextPointMapping;
			newNextPointMapping = newNextPointMapping.getTransition() == null ? null : newNextPointMapping.getTransition().getVersion();
		}
		return newOldestVersion;
	}

	@Override
	public long getCardinality() {
		return size;
	}

	@Override
	public IIndexedAggregateProviderExecutionContext createExecutionContext(final CancellableCountedCompleter<?> parentTask, final ICubeFilter filter) {
		// The context is built for this version's epoch and hierarchies.
		return base.createExecutionContext(parentTask, getEpochId(), hierarchies, filter);
	}

	/**
	 * Performs the aggregates retrieval and returns a result.
	 *
	 * @param retrieval the retrieval description
	 * @param standardLocation the target location
	 * @param executionContext the execution context for this retrieval
	 * @param trackerSupplier tracker supplier
	 */
	public final IInternalAggregatesRetrievalResult retrieveAggregatesWithoutAnalysisLevels(final IScopedAggregatesRetrievalDescription retrieval,
			final StandardScopeLocation standardLocation,
			final IIndexedAggregateProviderExecutionContext executionContext,
			final Supplier<IRetrievalResultTracker> trackerSupplier) {

		// To prevent the base from being garbage collected while accessing it, we
		// acquire a fence around it. All subsequent accesses to it use the fence,
		// making them safe.
		Object fence = ActiveCollector.acquireFastFence();
		try {

			// Delegate the retrieval to the base
			IInternalAggregatesRetrievalResult aggregatesRetrievalResult = base.retrieveAggregates(
					retrieval,
					standardLocation,
					executionContext,
					pointToAggregateMapping,
					trackerSupplier);

			// Fail if this version was discarded
			if(isDiscarded) {
				// The check comes after the retrieval, so a discard that happens while reading
				// also fails the call. The volatile flag makes a discard from another thread
				// visible here.
				throw new DiscardedEpochException(getEpoch());
			}

			return aggregatesRetrievalResult;
		} finally {
			// Release the fence
			ActiveCollector.releaseFastFence(fence);
		}
	}

	@Override
	public void markAsDiscarded() {
		// Volatile write, so concurrent retrievals see it at their next check.
		isDiscarded = true;
	}

	@Override
	public void squash(final ISquashableAggregateProviderVersion versionBeforeO, final Set<ISquashableAggregateProviderVersion> forcefullyDiscardedVersions) {
		IndexedAggregateProviderVersion<IndexT> versionBefore = (IndexedAggregateProviderVersion<IndexT>) versionBeforeO;

		// With no previous version, the mapping is squashed against null.
		ISquashableIntegerArrayVersion pointAggMappingBefore = versionBefore == null ? null : versionBefore.pointToAggregateMapping;

		this.pointToAggregateMapping.squash(pointAggMappingBefore, null);

		// The discarded rows can now be merged with the free rows. After squash of pointToAggregateMapping.
		base.freeAddedRemovedWithinTransactionRows();

		// The version before now transitions directly to this one.
		updateAfterSquash(versionBefore, new ATransactionalVersion.Transition<>(this));
	}

	/**
	 * Here rows are freed before the mapping is squashed, the reverse of the order in squash.
	 */
	@Override
	public void squashAllAfter() {
		// The discarded rows can now be merged with the free rows. Before squash of pointToAggregateMapping.
		base.freeAddedRemovedWithinTransactionRows();

		// Squash all versions after this one
		this.pointToAggregateMapping.squashAllAfter();

		// Remove transitions to/from/after this version
		this.setTransition(null);
	}

	/**
	 * @return the size
	 */
	public int getSize() {
		return size;
	}

	@Override
	public IndexedAggregateProviderVersion<IndexT>  getNext() {
		final ATransactionalVersion.Transition<IndexedAggregateProviderVersion<IndexT>> transition = getTransition();
		// Null when this is the last version in the chain.
		return null == transition ? null : transition.getVersion();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return base.getMemoryStatistic(this);
	}

	@Override
	public void registerUnderlyingBases(final Consumer<Object> baseConsumer) {
		baseConsumer.accept(base);
	}

	@Override
	public IInternalAggregateProviderVersion rewrite(IEpoch newEpoch, IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
		final AIndexedAggregateProviderBase<IndexT> newBase = rewriteContext.getRewrittenBase(base);
		final List<? extends IHierarchyVersion> newHierarchies = hierarchies.stream()
				.map(IInternalHierarchyVersion.class::cast)
				.map(rewriteContext::getRewrittenVersion)
				.collect(Collectors.toList());
		// The full constructor takes the new base's latest mapping and size, and it repeats the
		// epoch check against newEpoch.
		return new IndexedAggregateProviderVersion<>(newEpoch, newBase, newHierarchies);
	}
}
