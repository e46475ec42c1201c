/*
 * Builds the expansion context that bitmap-indexed partitioned providers use to decide which
 * stored points a query reaches. The security filter and the query filter from the context are
 * combined and visited once. That visit gives a pair: a function that turns a bitmap index into a
 * bitmap of matching rows, and a predicate on point coordinates that applies security. The pair is
 * wrapped in BitmapCompiledFilter, which answers the constant true and false cases with shared
 * bitmaps.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IAggregateCollector;
import com.selsaren.pivot.cube.provider.bitmap.impl.BitmapFilterCompiler;
import com.selsaren.pivot.cube.provider.bitmap.impl.IndexedPartitionedAggregateProviderBase;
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

/**
 * Extension of {@link AIndexedPartitionedAggregateProviderTransaction} implementation for
 * bitmap-based partitioned providers.
 *
 */
public class BitmapPartitionedAggregateProviderTransaction extends AIndexedPartitionedAggregateProviderTransaction {

	/**
	 * Constructor.
	 *
	 * @param base the transaction base
	 * @param initialEpoch the epoch to associate with the transaction
	 */
	public BitmapPartitionedAggregateProviderTransaction(IndexedPartitionedAggregateProviderBase base, IEpoch initialEpoch) {
		super(base, initialEpoch);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	@Override
	public IAggregateCollector.IAggregateCollectorExpansionContext createExpansionContext(IContext context,
																						  IHierarchicalMapping mapping,
																						  List<? extends IHierarchy> hierarchies,
																						  long removalEpoch,
																						  long contributionEpoch) {

		// Memoizing visitor
		IDictionarizedFilterVisitor<IPair<Function<IWritableBitmapIndex, IBitmap>, Predicate<int[]>>> underlying = createFilterCompiler();
		// Raw types are used here, which is why unchecked and rawtypes warnings are suppressed.
		// The wrapper lets the dictionarized compiler visit a filter expressed on hierarchies,
		// translating it through the given mapping.
		IFilterVisitor<IPair<Function<IWritableBitmapIndex, IBitmap>, Predicate<int[]>>> visitor = new DictionarizingFilterVisitor(underlying, mapping);
		// The query cache, the removal and contribution epochs, the hierarchies and the "BITMAP"
		// tag are all passed along with the filter to this helper. The last lambda turns the
		// visitor's result pair into the compiled filter: the left element is the bitmap function
		// and the right element is the granted-point predicate.
		BitmapCompiledFilter compiledFilter = FilterVisitHelper.memoizedFilterVisit(CubeFilter.getSecurityAndFilter(context),
				QueryCache.getFromContext(context), removalEpoch, contributionEpoch, hierarchies, mapping,
				 visitor, "BITMAP",
				r -> new BitmapCompiledFilter(r.getLeft(), r.getRight()));
		return new BitmapAggregateCollectorExpansionContext(compiledFilter);
	}

	/**
	 * Subclasses may override this to supply another compiler. The default merges a bitmap
	 * compiler with a point-granted visitor, so one visit yields both halves of the pair.
	 */
	protected IDictionarizedFilterVisitor<IPair<Function<IWritableBitmapIndex, IBitmap>,Predicate<int[]>>> createFilterCompiler() {
		return new MergingFilterVisitor(new BitmapFilterCompiler(),new IsPointGrantedFilterVisitor()) ;
	}

	/**
	 * Class that stores the result of the compilation of the filter of a bitmap partitioned aggregate provider.
	 */
	public static class BitmapCompiledFilter extends AIndexedCompiledFilter<IWritableBitmapIndex> implements Predicate<int[]> {

		/**
		 * Constructor.
		 *
		 * @param compileToBitmap how to compile the filter into a bitmap of a {@link IWritableBitmapIndex}
		 * @param isPointGranted the security filter
		 */
		public BitmapCompiledFilter(Function<IWritableBitmapIndex, IBitmap> compileToBitmap, Predicate<int[]> isPointGranted) {
			super(compileToBitmap, isPointGranted);
		}

		@Override
		protected boolean checkAlwaysFalse(Function<IWritableBitmapIndex, IBitmap> compileToBitmap) {
			// This is an identity check, so only the shared ALWAYS_FALSE instance counts. An
			// equivalent function built some other way is not detected and takes the general path.
			return compileToBitmap == BitmapFilterCompiler.ALWAYS_FALSE;
		}

		@Override
		protected boolean checkAlwaysTrue(Function<IWritableBitmapIndex, IBitmap> compileToBitmap) {
			return compileToBitmap == BitmapFilterCompiler.ALWAYS_TRUE;
		}

		@Override
		public IBitmap apply(IWritableBitmapIndex t) {
			// alwaysTrue is tested first, so it wins if both flags are set. Neither constant case
			// touches the index. Otherwise the parent applies the compiled function to the given
			// index.
			if (this.alwaysTrue) {
				return BitmapFilterCompiler.TRUE_BITMAP;
			} else if (this.alwaysFalse) {
				return BitmapFilterCompiler.FALSE_BITMAP;
			} else {
				return super.apply(t);
			}
		}
	}

}
