package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pivot.cube.provider.partition.impl.LeafPartitionedAggregateProviderTransaction;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.function.MemoizingFunction;
import com.selsaren.util.impl.QfsClass;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.function.Function;
import java.util.function.Predicate;

/**
 * Base for a leaf bitmap aggregate provider.
 * <p>
 * Filters are compiled by a {@link LeafFilterCompiler} into functions producing the
 * {@link IBitmap filter bitmap} from the {@link LeafBitmapMatcher bitmap matcher}.
 * </p>
 */
public class LeafAggregateProviderBase
    extends
    AIndexedAggregateProviderBase<LeafBitmapMatcher>
		implements IPivotBaseTreeRewriting<LeafAggregateProviderBase> {

	/** The type of the agg provider */
	public static final String PLUGIN_TYPE = "LEAF";

	/** Compilation key for the cache */
	public static final String FILTER_COMPILATION_KEY = PLUGIN_TYPE;

	/**
	 * Constructor from parts.
	 *
	 * @param parts The parts for instantiating the provider
	 * @param context the creation context, not used by this provider
	 */
	public LeafAggregateProviderBase(
			final AggregateProviderCreationParts parts,
			AggregateProviderCreationContext context) {
		// The creation context is ignored.
		super(parts);
	}

	/**
	 * Constructor.
	 *
	 * @param coordinate The provider coordinate
	 * @param hierarchicalMapping {@link IHierarchicalMapping Hierarchical mapping}
	 * @param hierarchies The list of associated hierarchies
	 * @param definedMeasures List of defined measure names
	 * @param contributionFilter Filter for the raw database elements that should contribute to the
	 *          cube
	 * @param properties Provider properties
	 * @param bitmapMatcher The bitmap matcher
	 * @param pointIndex The point index
	 * @param aggregateStore The aggregate store
	 * @param aggregateStoreSize Number of valid aggregates in the aggregate store
	 * @param pointToAggregateMapping Row -> aggregate mapping-array
	 * @param chunkSize the dictionary chunk size
	 * @param rebuildLimit the limit at which an aggregate store should be rebuilt
	 * @param context the pivot context
	 */
	public LeafAggregateProviderBase(
			final ProviderCoordinate coordinate,
			final IHierarchicalMapping hierarchicalMapping,
			final List<? extends IMultiVersionHierarchy> hierarchies,
			final Collection<String> definedMeasures,
			final Predicate<IRecordReader> contributionFilter,
			final Properties properties,
			final LeafBitmapMatcher bitmapMatcher,
			final ColumnarIntegerArrayDictionary pointIndex,
			final AggregateStore aggregateStore,
			final int aggregateStoreSize,
			final MultiVersionIntegerArray pointToAggregateMapping,
			final int chunkSize,
			final double rebuildLimit,
			IActivePivotContext context) {
		super(
				coordinate,
				hierarchicalMapping,
				hierarchies,
				definedMeasures,
				contributionFilter,
				properties,
				bitmapMatcher,
				pointIndex,
				aggregateStore,
				aggregateStoreSize,
				pointToAggregateMapping,
				chunkSize,
				rebuildLimit,
				context);
	}

	/**
	 * Constructor copying a base with a new point index and point to aggregate mapping.
	 *
	 * @param base The base to copy from
	 * @param newPointIndex The index to use
	 * @param pointToAggregateMapping The point -> aggregate mapping
	 */
	public LeafAggregateProviderBase(
			LeafAggregateProviderBase base,
			ColumnarIntegerArrayDictionary newPointIndex,
			final MultiVersionIntegerArray pointToAggregateMapping) {
		super(base, newPointIndex, pointToAggregateMapping);
	}

	@Override
	protected LeafBitmapMatcher createBitmapMatcher(IHierarchicalMapping hierarchicalMapping) {
		// Reads the point index and mapping dictionaries, so both must be set before the matcher
		// is created.
		return new LeafBitmapMatcher(
				hierarchicalMapping.getStandardCoordinateCount(),
				this.pointIndex,
				this.mapping.getDictionaries());
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	protected IBitmap getTrueBitmap() {
		return LeafFilterCompiler.TRUE_BITMAP;
	}

	@Override
	protected IBitmap getFalseBitmap() {
		return LeafFilterCompiler.FALSE_BITMAP;
	}

	@Override
	protected Function<LeafBitmapMatcher, IBitmap> getAlwaysTrueFunction() {
		return LeafPartitionedAggregateProviderTransaction.LeafCompiledFilter.ALWAYS_TRUE;
	}

	@Override
	protected String getFilterCompilationKey() {
		return FILTER_COMPILATION_KEY;
	}

	@Override
	protected IDictionarizedFilterVisitor<Function<Object, IBitmap>> createFilterCompiler() {
		return QfsClass.cast(new LeafFilterCompiler());
	}

	@Override
	protected Function<LeafBitmapMatcher, IBitmap> wrapVisit(
			final Function<Object, IBitmap> f) {
		// A missing compiled filter stays null.
		if (null == f) {
			return null;
		}
		// Checked by identity: only the shared always-true instance maps to the shared constant
		// and skips wrapping. Any other filter gets a fresh LeafConditionCache for each matcher
		// and is wrapped in a MemoizingFunction.
		return LeafFilterCompiler.ALWAYS_TRUE == QfsClass.cast(f)
				? LeafPartitionedAggregateProviderTransaction.LeafCompiledFilter.ALWAYS_TRUE
				: new MemoizingFunction<>(
						lbm -> f.apply(new LeafFilterCompiler.LeafConditionCache(lbm)));
	}

	@Override
	public LeafAggregateProviderBase rewriteBase(PivotMultiVersionRewriteContext context) {
		// The rewritten base shares the matcher, point index and aggregate store with this one.
		// Only the point-to-aggregate mapping gets a new multiversion tree, spawned with a no-op
		// callback, along with the rewritten mapping and context.
		return new LeafAggregateProviderBase(
				coordinate,
				context.getHierarchicalMapping(coordinate),
				mvHierarchies,
				definedMeasureNames,
				contributionFilter,
				properties,
				bitmapMatcher,
				pointIndex,
				aggregateStore,
				aggregateStoreSize,
				pointToAggregateMapping.spawnMultiVersionTree((oldBase, newBase) -> {}),
				chunkSize,
				rebuildLimit,
				context.getRewrittenBase((ActivePivotContext) this.context));
	}

}
