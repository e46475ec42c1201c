/*
 * Compiles a query context's security and cube filter into a LeafCompiledFilter and wraps it in an
 * expansion context for bitmap aggregate collectors. createExpansionContext runs the filter
 * through a dictionarizing visitor over a merged compiler. Each visit yields a pair: a function
 * from a leaf condition cache to a bitmap, and a predicate on int[] points. wrapVisit then turns
 * that pair into the compiled filter. The filter short-circuits the always-true and always-false
 * cases to constant bitmaps.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.bitmap.impl.LeafFilterCompiler;
import com.selsaren.pivot.cube.provider.bitmap.impl.LeafFilterCompiler.LeafConditionCache;
import com.selsaren.pivot.cube.provider.impl.IsPointGrantedFilterVisitor;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.MergingFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.impl.QueryCache;
import com.syvirel.fwk.IPair;

import java.util.List;
import java.util.function.Function;
import java.util.function.Predicate;

public class LeafPartitionedAggregateProviderTransaction
		extends AIndexedPartitionedAggregateProviderTransaction {

	/**
	 * Constructor.
	 *
	 * @param base the base
	 * @param initialEpoch The initial epoch.
	 */
	public LeafPartitionedAggregateProviderTransaction(final IndexedPartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@Override
	public IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(
			final IContext context,
			final IHierarchicalMapping mapping,
			final List<? extends IHierarchy> hierarchies,
			final long removalEpoch,
			final long contributionEpoch) {

		// The merged visitor returns both halves at once: the bitmap-building function from
		// LeafFilterCompiler and the point predicate from IsPointGrantedFilterVisitor.
		final IDictionarizedFilterVisitor<IPair<Function<LeafConditionCache, IBitmap>, Predicate<int[]>>> underlying = createFilterCompiler();

		// Converts the filter's members through the hierarchical mapping before the underlying
		// compiler visits them.
		final IFilterVisitor<IPair<Function<LeafConditionCache, IBitmap>, Predicate<int[]>>> visitor =
				new DictionarizingFilterVisitor<>(underlying, mapping);

		// The visit is keyed by the query cache, both epochs, the hierarchies, the mapping and the
		// "LEAF" tag; wrapVisit converts the raw pair and may yield null.
		final LeafCompiledFilter compiledFilter =
				FilterVisitHelper.memoizedFilterVisit(
						CubeFilter.getSecurityAndFilter(context),
						QueryCache.getFromContext(context),
						removalEpoch,
						contributionEpoch,
						hierarchies,
						mapping,
						visitor,
						"LEAF",
						this::wrapVisit);

		return new BitmapAggregateCollectorExpansionContext<>(compiledFilter);
	}

	/**
	 * Wraps a pair of filters.
	 *
	 * @param r The pair to wrap.
	 * @return The wrapped filter.
	 */
	protected LeafCompiledFilter wrapVisit(IPair<Function<LeafConditionCache, IBitmap>, Predicate<int[]>> r) {
		// A missing visit result gives no compiled filter rather than a filter with null parts.
		if (null == r) {
			return null;
		}

		final Function<LeafConditionCache, IBitmap> f = r.getLeft();
		final Predicate<int[]> predicate = r.getRight();

		// Matching is by identity: only the exact LeafFilterCompiler sentinels are mapped to
		// LeafCompiledFilter's own sentinels, which checkAlwaysTrue and checkAlwaysFalse can then
		// recognize.
		if (f == LeafFilterCompiler.ALWAYS_TRUE) {
			return new LeafCompiledFilter(LeafCompiledFilter.ALWAYS_TRUE, predicate);
		} else if (f == LeafFilterCompiler.ALWAYS_FALSE) {
			return new LeafCompiledFilter(LeafCompiledFilter.ALWAYS_FALSE, predicate);
		} else {
			// For the general case, each call wraps the incoming matcher in a fresh
			// LeafConditionCache before applying the compiled function.
			return new LeafCompiledFilter(lbm -> f.apply(new LeafFilterCompiler.LeafConditionCache(lbm)), predicate);
		}
	}

	protected IDictionarizedFilterVisitor<IPair<Function<LeafConditionCache, IBitmap>, Predicate<int[]>>> createFilterCompiler() {
		return new MergingFilterVisitor<>(
				new LeafFilterCompiler(),
				new IsPointGrantedFilterVisitor());
	}

	public static class LeafCompiledFilter
			extends AIndexedCompiledFilter<LeafBitmapMatcher> {

		public static final Function<LeafBitmapMatcher, IBitmap> ALWAYS_TRUE = __ -> LeafFilterCompiler.TRUE_BITMAP;

		public static final Function<LeafBitmapMatcher, IBitmap> ALWAYS_FALSE = __ -> LeafFilterCompiler.FALSE_BITMAP;

		public LeafCompiledFilter(Function<LeafBitmapMatcher, IBitmap> compileToBitmap, Predicate<int[]> isPointGranted) {
			super(compileToBitmap, isPointGranted);
		}

		@Override
		protected boolean checkAlwaysFalse(Function<LeafBitmapMatcher, IBitmap> compileToBitmap) {
			// Identity test against the sentinel; an equivalent but distinct function is not
			// treated as always false.
			return compileToBitmap == ALWAYS_FALSE;
		}

		@Override
		protected boolean checkAlwaysTrue(Function<LeafBitmapMatcher, IBitmap> compileToBitmap) {
			return compileToBitmap == ALWAYS_TRUE;
		}

		@Override
		public IBitmap apply(LeafBitmapMatcher t) {
			// The inherited flags let apply return the shared constant bitmaps without consulting
			// the matcher.
			if (alwaysTrue) {
				return LeafFilterCompiler.TRUE_BITMAP;
			} else if (alwaysFalse) {
				return LeafFilterCompiler.FALSE_BITMAP;
			}
			return super.apply(t);
		}
	}
}
