/*
 * Versioned view of a partitioned bitmap aggregate provider that spreads query work over
 * per-partition underlying providers. createExecutionContext builds one wrapped execution context
 * per non-null partition, each bound to that partition's thread pool. createRetrievals casts its
 * context to that type, so it must be given a context made by createExecutionContext, and then
 * creates one bitmap retrieval per non-null partition, linked to that partition's task. Null
 * entries in the partition array are skipped throughout and leave null slots in the arrays built
 * from it. rewrite and registerUnderlyingBases walk the same partition array to reach each
 * partition's underlying provider version.
 */
package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.internal.structure.IInternalAggregateProviderVersion;
import com.ixdaro.pivot.internal.structure.IInternalHierarchyVersion;
import com.ixdaro.pivot.internal.structure.IPivotVersionTreeRewriting;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderPartitionVersion;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderVersion;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.BitmapPrimitiveAggregatesRetrieval;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;
import java.util.stream.Collectors;

public class IndexedPartitionedAggregateProviderVersion
    extends
    APartitionedAggregateProviderVersion<IndexedPartitionedAggregateProviderVersion, IndexedPartitionedAggregateProviderBase>
		implements IInternalAggregateProviderVersion {

	/**
	 * Constructor.
	 *
	 * @param epoch Epoch of the aggregate provider version
	 * @param base Base from which this version is instantiated
	 */
	public IndexedPartitionedAggregateProviderVersion(IEpoch epoch, IndexedPartitionedAggregateProviderBase base) {
		super(epoch, base);
	}

	/**
	 * Constructor used during rewriting.
	 *
	 * @param epoch Epoch of the aggregate provider version
	 * @param base Base from which this version is instantiated
	 * @param hierarchies Versions of the hierarchies
	 * @param partitions Versions of the partitions
	 */
	protected IndexedPartitionedAggregateProviderVersion(
			IEpoch epoch,
			IndexedPartitionedAggregateProviderBase base,
			List<? extends IHierarchyVersion> hierarchies,
			ISquashableAggregateProviderPartitionVersion[] partitions) {
		// The partition array is kept as given, so a version built by rewrite shares its partition
		// objects with the version it came from.
		super(epoch, base, hierarchies, partitions);
	}

	/**
	 * Gives the generic parent class a reference typed as this concrete version.
	 */
	@Override
	protected IndexedPartitionedAggregateProviderVersion asVersion() {
		return this;
	}

	@Override
	public IPrimitiveRetrieval[] createRetrievals(
			final CancellableCountedCompleter<?>[] parents,
			final IExecutionPlan executionPlan,
			final IScopeLocation location,
			final IAggregateProviderExecutionContext executionContext) {
		// Fails with a ClassCastException if the context was not built by createExecutionContext;
		// slot p holds the context of partition p and is null where partition p is null.
		final IIndexedAggregateProviderExecutionContext[] partitionsContext =
				((IndexedPartitionedExecutionContext) executionContext).partitionContexts;
		final IHierarchicalMapping mapping = getHierarchicalMapping();
		final IScopeLocation retrievalLoc;
		final StandardScopeLocation retrievalStandardLoc;
		// Picks how the location is turned into the location handed to each partition retrieval,
		// based on its analysis-level coordinates.
		switch (LocationUtil.hasAnalysisLevelCoordinates(location, mapping)) {
		case DEEP:
			// This array has one slot per partition but all slots are null, so no retrieval is
			// created for any partition.
			return new IPrimitiveRetrieval[this.partitions.length];
		case TOP_LEVEL:
			// The cleansed location, with analysis-level coordinates cleansed by the true flag, is
			// used as both range and point location of the new scope location.
			final ILocation standardCleansedLoc =
					LocationUtil.cleanseLocation(location.getCleansedLocation(), mapping, true);
			retrievalLoc = new ScopeLocation(standardCleansedLoc, standardCleansedLoc, mapping);
			retrievalStandardLoc = new StandardScopeLocation(
					standardCleansedLoc, standardCleansedLoc, retrievalLoc.getPointLocationPattern(), mapping);
			break;
		case NO:
			// Without analysis-level coordinates, the caller's location is used as is, and only a
			// standard form of it is derived.
			retrievalLoc = location;
			retrievalStandardLoc = StandardScopeLocation.createStandardFromScopeLocation(retrievalLoc, mapping);
			break;
		default:
			// The check is run a second time only to put its result in the message.
			throw new IxdaRoRuntimeException(
					"Unexpected result: " + LocationUtil.hasAnalysisLevelCoordinates(location, mapping));
		}
		final int numPartitions = this.partitions.length;
		final IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[numPartitions];
		for (int p = 0; p < numPartitions; ++p) {
			final ISquashableAggregateProviderPartitionVersion partition = this.partitions[p];
			// A null partition gets no retrieval, and its slot in the result stays null. parents
			// and partitionsContext are read at the same index, so they must be at least as long
			// as the partition array.
			if (partition != null) {
				final IIndexedAggregateProviderExecutionContext partitionExecContext = partitionsContext[p];
				final CancellableCountedCompleter<?> parent = parents[p];

				// The caller's original location is passed along with the rewritten ones, together
				// with the partition index and that partition's own context.
				final BitmapPrimitiveAggregatesRetrieval<?> retrieval = new BitmapPrimitiveAggregatesRetrieval<>(
						parent,
						location,
						retrievalLoc,
						retrievalStandardLoc,
						executionPlan,
						p,
						partition,
						partitionExecContext);
				// The link goes both ways: the partition's bitmap task records the retrieval as
				// its parent, and the retrieval records the task as its child.
				partitionExecContext.getTask().addParent(retrieval);
				retrieval.addChild(partitionExecContext.getTask());
				retrievals[p] = retrieval;
			}
		}
		return retrievals;
	}

	@Override
	public IAggregateProviderExecutionContext createExecutionContext(CancellableCountedCompleter<?> parent, ICubeFilter filter) {
		// A new context is built on each call from the partitions this version holds now.
		return new IndexedPartitionedExecutionContext(parent, this.partitions, filter);
	}

	@Override
	public void registerUnderlyingBases(Consumer<Object> baseConsumer) {
		// This provider's base is registered before the bases reached through each non-null
		// partition's underlying provider, which registers its own bases in turn.
		baseConsumer.accept(this.base);
		// Also registers the bases of the underlying partition providers
		Arrays.stream(this.partitions)
				.filter(Objects::nonNull)
				.map(ISquashableAggregateProviderPartitionVersion::getUnderlying)
				.map(IInternalAggregateProviderVersion.class::cast)
				.forEach(p -> p.registerUnderlyingBases(baseConsumer));
	}

	@Override
	public IndexedPartitionedAggregateProviderVersion rewrite(
			IEpoch newEpoch,
			IPivotVersionTreeRewriting.IPivotVersionRewriteContext rewriteContext) {
		// The base, the hierarchies and every underlying partition provider are all mapped through
		// the same rewrite context.
		final IndexedPartitionedAggregateProviderBase newBase = rewriteContext.getRewrittenBase(this.base);

		final List<? extends IHierarchyVersion> newHierarchies = this.hierarchies
				.stream()
				.map(IInternalHierarchyVersion.class::cast)
				.map(rewriteContext::getRewrittenVersion)
				.collect(Collectors.toList());

		for (ISquashableAggregateProviderPartitionVersion partition : this.partitions) {
			if (partition != null) {
				final IInternalAggregateProviderVersion oldUnderlying =
						(IInternalAggregateProviderVersion) partition.getUnderlying();
				final IInternalAggregateProviderVersion newUnderlying =
						rewriteContext.getRewrittenVersion(oldUnderlying);
				// Partitions are updated in place rather than copied, so this version's partition
				// objects also point at the rewritten underlying versions afterwards.
				partition.setUnderlying(newUnderlying);
			}
		}

		return new IndexedPartitionedAggregateProviderVersion(newEpoch, newBase, newHierarchies, this.partitions);
	}

	/**
	 * A {@link IAggregateProviderExecutionContext execution context} for
	 * {@link IndexedPartitionedAggregateProviderVersion indexed partitioned aggregate provider}.
	 * This context keeps an array of {@link IIndexedAggregateProviderExecutionContext} with one context per partition.
	 *
	 * It mainly delegates methods to the underlying execution for each partition.
	 *
	 */
	public static class IndexedPartitionedExecutionContext implements IAggregateProviderExecutionContext {

		/** An execution context per partition. */
		public final IIndexedAggregateProviderExecutionContext[] partitionContexts;

		/**
		 * Instantiates a new execution context.
		 *
		 * @param parent the parent
		 * @param partitions the partitions
		 * @param filter the filter
		 */
		public IndexedPartitionedExecutionContext(
				final CancellableCountedCompleter<?> parent,
				final ISquashableAggregateProviderPartitionVersion[] partitions,
				final ICubeFilter filter) {
			final int numPartitions = partitions.length;
			// The array matches the partition array in length, so index p in both refers to the
			// same partition.
			this.partitionContexts =
					new IIndexedAggregateProviderExecutionContext[numPartitions];
			for (int p = 0; p < numPartitions; ++p) {
				final ISquashableAggregateProviderPartitionVersion partition = partitions[p];
				if (partition != null) {
					// The underlying context is cast to the indexed type and paired with the
					// partition's thread pool, which the wrapper uses when it is started.
					this.partitionContexts[p] = new PartitionIndexedExecutionContext(
							QfsClass.cast(partition.getUnderlying().createExecutionContext(parent, filter)),
							partition.getThreadPool());
				}
			}
		}

		@Override
		public void asyncExec() {
			// Null slots, left by null partitions, are skipped; each other partition context is
			// started with its own pool.
			for (IAggregateProviderExecutionContext executionContext : this.partitionContexts) {
				if (null != executionContext) {
					executionContext.asyncExec();
				}
			}
		}

		@Override
		public boolean isPartitioned() {
			// Always true, whatever the partitions hold.
			return true;
		}

		/**
		 * Wrapper context that is aware of the pool that executed it.
		 *
		 */
		protected class PartitionIndexedExecutionContext
				implements IIndexedAggregateProviderExecutionContext {

			/** The underlying execution context. */
			private final IIndexedAggregateProviderExecutionContext underlyingContext;

			/** The pool used for the execution of this context. */
			private final IMixedWorkloadPool pool;

			/**
			 * Instantiates a new partition indexed execution context.
			 *
			 * @param executionContext the execution context
			 * @param pool the pool used for the execution of this context
			 */
			protected PartitionIndexedExecutionContext(
					IIndexedAggregateProviderExecutionContext executionContext,
					IMixedWorkloadPool pool) {
				this.underlyingContext = executionContext;
				this.pool = pool;
			}

			@Override
			public void asyncExec() {
				// The id of the partition's own pool is recorded as the preferred completion pool
				// before the work is started on that pool.
				this.underlyingContext.getTask().setPreferredCompletionPoolId(this.pool.getPoolId());
				// Uses the dedicated partition pool to execute the async exec
				asyncExec(this.pool);
			}

			@Override
			public void asyncExec(IMixedWorkloadPool pool) {
				// The id of the given pool is recorded as the preferred completion pool before
				// delegating, so a caller that passes another pool overrides the partition's own.
				this.underlyingContext.getTask().setPreferredCompletionPoolId(pool.getPoolId());
				// Delegates to the underlying context with the given pool
				this.underlyingContext.asyncExec(pool);
			}

			@Override
			public MultiCancellableCountedCompleter<IBitmap[]> getTask() {
				// The task is the one createRetrievals links to each retrieval, so wrapper and
				// underlying context share one task.
				return this.underlyingContext.getTask();
			}

			@Override
			public IBitmap[] getResult() {
				// The bitmaps come straight from the underlying context, with no copy or change.
				return this.underlyingContext.getResult();
			}

		}
	}

}
