package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.commons.internal.query.IPointAggregator;
import com.ixdaro.database.commons.internal.query.impl.BatchPointAggregator;
import com.ixdaro.database.commons.internal.query.impl.SynchronousPointAggregator;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.query.PointAggregateStore;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.dic.IPointList;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.dic.impl.IntegerArrayDictionaryWithHash;
import com.selsaren.index.IIntegerArray;
import com.selsaren.index.IMultiVersionIntegerArray;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.IIndexedAggregateProviderExecutionContext;
import com.selsaren.pivot.cube.provider.impl.AAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.ThreadPoolSelectors;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.util.impl.InterruptionUtil;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IDictionarizedFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.DictionarizingFilterVisitor;
import com.syvirel.biz.pivot.context.subcube.visitor.impl.FilterVisitHelper;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.IMultiVersionHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.MeasuresUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.PointLocationList;
import com.syvirel.biz.pivot.impl.SinglePointLocationList;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.impl.StandardScopeLocation;
import com.syvirel.biz.pivot.query.impl.QueryCache;

import gnu.trove.TIntCollection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedDeque;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Collectors;

/**
 * Base class for indexed aggregate providers. Uses a bitmap matcher index to do the filtering and a column store to hold point values. An
 * {@link AggregateStore} is used to do the pre-aggregation.
 *
 */
public abstract class AIndexedAggregateProviderBase<IndexT extends IBitmapIndex> extends AAggregateProviderBase {
    /**
     * Default {@link AIndexedAggregateProviderBase#rebuildLimit}.
     */
    public static final double DEFAULT_REBUILD_RATIO = 50.0;

    /**
     * The index of the points in this provider.
     */
    protected ColumnarIntegerArrayDictionary pointIndex;

    /**
     * The index of the representative points in this provider.
     *
     * The index matches a point with all the rows of the current version corresponding to this point.
     */
    protected IndexT bitmapMatcher;

    /**
     * The aggregate store holding the pre-aggregated values.
     *
     */
    protected AggregateStore aggregateStore;

    /**
     * The aggregate store size.
     */
    protected int aggregateStoreSize;

    /**
     * find the aggregate store row of each matched row in the index.
     */
    protected MultiVersionIntegerArray pointToAggregateMapping;

    /**
     * Chunk size of the aggregate store and the point index.
     */
    protected final int chunkSize;

    /**
     * The list of row lists whose aggregate store rows are freed by
     * {@link AIndexedAggregateProviderBase#freeAddedRemovedWithinTransactionRows()}.
     */
    protected final Queue<TIntCollection> discardableRowsLists = new ConcurrentLinkedDeque<>();

    /**
     * Maximum ratio of items being modified which triggers a rebuild of the point index and the aggregate store.
     */
    protected final double rebuildLimit;

    /**
     * Constructor.
     */
    protected AIndexedAggregateProviderBase(AggregateProviderCreationParts parts) {
        super(
                parts.getProviderCoordinate(),
                parts.getHierarchicalMapping(),
                parts.getHierarchies(),
                parts.getMeasureNames(),
                parts.getDefinition().getProperties(),
                parts.getContributionFilter(),
                parts.getActivePivotContext());

        // properties is set by the super constructor, so these reads must come after it. A
        // non-numeric value throws NumberFormatException, and a missing key falls back to the
        // default (50.0 for rebuildLimit).
        chunkSize = Integer.parseInt(properties.getProperty("chunkSize", Integer.toString(DEFAULT_CHUNK_SIZE)));
        rebuildLimit = Double.parseDouble(properties.getProperty("rebuildLimit", Double.toString(DEFAULT_REBUILD_RATIO)));

        int vectorBlockSize = Integer.parseInt(properties.getProperty("vectorsBlockSize", Integer.toString(DEFAULT_VECTOR_BLOCK_SIZE)));

        // getMeasures narrows the cube's measures to the defined names, or keeps all of them when
        // no names are defined.
        final List<? extends IMeasureMember> measureMembers = getMeasures(parts.getMeasureNames(), measureHierarchy.retrieveMembers());
        final Collection<? extends IAggregatedMeasure<?, ?>> measures = MeasuresUtil.getAggregatedMeasures(measureMembers, false);

        // Create aggregate store
        aggregateStore = createAggregateStore(chunkSize, vectorBlockSize, measures);

        // Create mappings
        pointToAggregateMapping = createPointToAggregateMapping();

        // Create point index
        pointIndex = createPointIndex(mapping, chunkSize);

        // Create bitmaps matcher
        bitmapMatcher = createBitmapMatcher(mapping);
    }

    /**
     * Constructor building a provider from already existing structures.
     *
     * @param coordinate Coordinate of this provider
     * @param mapping Mapping of this provider
     * @param mvHierarchies Hierarchies of this provider
     * @param definedMeasures Measures of this provider
     * @param contributionFilter Contribution filter of this provider
     * @param properties Properties of this provider
     * @param bitmapMatcher {@link IndexT Bitmap matcher} of this provider
     * @param pointIndex {@link ColumnarIntegerArrayDictionary Point index} of this provider
     * @param aggregateStore {@link AggregateStore Aggregate store} of this provider
     * @param aggregateStoreSize size of the aggregate store of this provider
     * @param pointToAggregateMapping {@link MultiVersionIntegerArray Mapping between the point index and aggregates} of
     *            this provider
     * @param chunkSize chunk size to be used by the aggregate store of this provider
     * @param rebuildLimit {@link AIndexedAggregateProviderBase#rebuildLimit} to be used by this provider
     * @param context Context is this provider
     */
    protected AIndexedAggregateProviderBase(
            ProviderCoordinate coordinate,
            IHierarchicalMapping mapping,
            List<? extends IMultiVersionHierarchy> mvHierarchies,
            Collection<String> definedMeasures,
            Predicate<IRecordReader> contributionFilter,
            Properties properties,
            IndexT bitmapMatcher,
            ColumnarIntegerArrayDictionary pointIndex,
            AggregateStore aggregateStore,
            int aggregateStoreSize,
            MultiVersionIntegerArray pointToAggregateMapping,
            int chunkSize,
            double rebuildLimit,
            IActivePivotContext context) {
        super(
                coordinate,
                mapping,
                mvHierarchies,
                definedMeasures,
                properties,
                contributionFilter,
                context);

        this.bitmapMatcher = bitmapMatcher;

        this.pointIndex = pointIndex;

        this.aggregateStore = aggregateStore;

        this.aggregateStoreSize = aggregateStoreSize;

        this.pointToAggregateMapping = pointToAggregateMapping;

        this.chunkSize = chunkSize;

        this.rebuildLimit = rebuildLimit;
    }

    /**
     * Constructor used to override the set of points. The aggregate store is shared with the base.
     *
     * @param base Base provider
     */
    protected AIndexedAggregateProviderBase(
            AIndexedAggregateProviderBase<IndexT> base,
            ColumnarIntegerArrayDictionary newPointIndex,
            MultiVersionIntegerArray newPointToAggMapping) {
        super(
                base.getProviderCoordinate(),
                base.mapping,
                base.mvHierarchies,
                base.definedMeasureNames,
                base.properties,
                base.contributionFilter,
                base.context);

        this.chunkSize = base.chunkSize;

        this.rebuildLimit = base.rebuildLimit;

        // Reuse these structures
        this.aggregateStore = base.aggregateStore;
        // The aggregate store is the same object as the base's, so rows freed through either
        // provider are freed for both. aggregateStoreSize is a copied int and does not follow
        // later changes in the base.
        this.aggregateStoreSize = base.aggregateStoreSize;

        // Initialize new point index
        this.pointIndex = newPointIndex;

        // Create new matcher with new string array
        this.bitmapMatcher = createBitmapMatcher(mapping);

        // Create new mapping
        this.pointToAggregateMapping = newPointToAggMapping;
    }

    /**
     * @param mapping provided mapping
     *
     * @return the bitmap index used by this provider partition
     */
    protected abstract IndexT createBitmapMatcher(IHierarchicalMapping mapping);

    /**
     * A null definedMeasures returns the members unchanged, including non-aggregated ones.
     * Otherwise only IAggregatedMeasure members whose name is listed are kept, in the members'
     * order. Listed names with no matching member are silently ignored.
     */
    protected static List<? extends IMeasureMember> getMeasures(Collection<String> definedMeasures, List<? extends IMeasureMember> members) {
        // basic implementation
        if(definedMeasures == null) {
            return members;
        }
        // be careful, equals compare name and uniqueName but are here to check the name
        final List<IAggregatedMeasure<?, ?>> measures = new ArrayList<>(definedMeasures.size());
        for(IMeasureMember member: members) {
            // if the defined measures contains the measure and if the user define this measure as aggregate measure (can define only stored measures)
            if(definedMeasures.contains(member.getName()) && member instanceof IAggregatedMeasure) {
                measures.add((IAggregatedMeasure<?,?>) member);
            }
        }
        return measures;
    }

	/**
	 * Creates the aggregate store used for the current partition
	 * @param chunkSize chunk size
	 * @param vectorBlockSize vector block size
	 * @param measures measures held by the aggregate store
	 */
	protected AggregateStore createAggregateStore(int chunkSize, int vectorBlockSize, Collection<? extends IAggregatedMeasure<?, ?>> measures) {

		// List.copyOf takes a snapshot of the measures, so later changes to the passed collection
		// do not reach the store. It throws NullPointerException on a null element.
		return new AggregateStore(
				List.copyOf(measures),
				chunkSize,
				false,
				vectorBlockSize,
				true);
	}

	/**
	 * @param mapping hierarchical mapping
	 * @return the point index used by this provider partition
	 */
	protected ColumnarIntegerArrayDictionary createPointIndex(IHierarchicalMapping mapping, int chunkSize) {
		final int coordinateCount = mapping.getCoordinateCount();

		// The array is sized by the number of STANDARD levels and filled in coordinate order. If
		// the mapping reported fewer standard coordinates than there are STANDARD levels, the fill
		// would overflow the array. If it reported more, the trailing names would stay null.
		String[] levelNames = new String[mapping.getStandardCoordinateCount()];
		int nameIndex = 0;

		for (int coordinate = 0; coordinate < coordinateCount; coordinate++) {
			final ILevelInfo info = mapping.getLevelInfo(coordinate);
			if (info.getClassificationType() == ILevelInfo.ClassificationType.STANDARD) {
				levelNames[nameIndex++] = info.getName();
			}
		}

		return new ColumnarIntegerArrayDictionary(levelNames, chunkSize, false);
	}

	/**
	 * @return an empty multi version int array representing the mapping between the indexed point dic and the rows of the
	 *         {@link #aggregateStore aggregate store}
	 */
	protected MultiVersionIntegerArray createPointToAggregateMapping() {
		final MultiVersionIntegerArray newPointToAggregateMapping = new MultiVersionIntegerArray(false);
		// When versions of the mapping are discarded, the aggregate store rows they referenced are
		// freed through freeRow. The aggregate store must therefore exist before any discard can
		// happen, which is why the constructor creates it first.
		newPointToAggregateMapping.setDiscardProcedure(new DiscardedRowsProcedure(this));
		return newPointToAggregateMapping;
	}

    /**
     * Adds a discardable rows list, whose rows are freed on the next call to
     * {@link #freeAddedRemovedWithinTransactionRows()}.
     *
     * @param discardableRows A discardable rows list
     */
    protected void addDiscardableRows(TIntCollection discardableRows) {
        discardableRowsLists.add(discardableRows);
    }

    /**
     * Frees all the rows referenced in the current {@link #discardableRowsLists discardable rows lists}.
     */
    protected void freeAddedRemovedWithinTransactionRows() {
        TIntCollection discardableRows;
        IMultiVersionIntegerArray.IDiscardProcedure discardProcedure = null;

        // The queue is drained with poll, so lists added concurrently while draining may be freed
        // in this same call. The discard procedure is created only when at least one list is
        // present, and an empty queue does nothing.
        while ((discardableRows = discardableRowsLists.poll()) != null) {
            if (discardProcedure == null) {
                discardProcedure = new DiscardedRowsProcedure(this);
            }
            // Every row in each list is passed to freeRow on the aggregate store. A row should
            // therefore appear in only one list, and should not be discarded again through the
            // mapping.
            discardableRows.forEach(discardProcedure);
        }
    }

    /**
     * Ensures the aggregate store has at least the given capacity.
     *
     * @param newCapacity Capacity to ensure
     */
    protected void ensureCapacity(int newCapacity) {
        aggregateStore.ensureCapacity(newCapacity);
    }

    /**
     * @return the true bitmap
     */
    protected abstract IBitmap getTrueBitmap();

    /**
     * @return the false bitmap
     */
    protected abstract IBitmap getFalseBitmap();

    /**
     * Context used to compiled the filters and sub-cube contexts.
     */
    protected class ExecutionContext implements IIndexedAggregateProviderExecutionContext {

        /** The execution context task. */
        final AIndexedAggregateProviderBase<IndexT>.ExecutionContextTask task;

        /**
         * Constructor
         *
         * @param parentTask The parent task
         * @param epoch The epoch at which to execute the execution context
         * @param hierarchies The hierarchies to use to define the scope of the execution context
         * @param filter The filter to use to define the scope of the execution context
         */
        public ExecutionContext(
                CancellableCountedCompleter<?> parentTask,
                long epoch,
                List<? extends IHierarchyVersion> hierarchies,
                ICubeFilter filter) {
            this.task =
                    new ExecutionContextTask(
                            parentTask,
                            epoch,
                            hierarchies,
                            CubeFilter.intersectWithSecurity(filter, context),
                            QueryCache.getFromContext(context));
            // The task is registered as a child of the parent task before it is executed.
            CancellableCountedCompleterWithChildren.addChild(parentTask, task);
        }

        @Override
        public void asyncExec() {
            this.asyncExec(null);
        }

        @Override
        public void asyncExec(IMixedWorkloadPool pool) {
            final ForkJoinPool currentPool = ForkJoinTask.getPool();
            // The task is submitted to the given pool only when the current thread belongs to
            // neither its query pool nor its transaction pool. ForkJoinTask.getPool() returns null
            // outside any fork/join worker, so from a plain thread this branch is taken. The
            // preferred completion pool id is set before submit, so it is already in place when
            // the task runs.
            if (null != pool && currentPool != pool.getQueryPool() && currentPool != pool.getTransactionPool()) {
                this.task.setPreferredCompletionPoolId(pool.getPoolId());
                pool.getQueryPool().submit(this.task);
            } else {
                // Without a pool, or when already running inside one of its pools, the task is
                // forked. Per the ForkJoinTask contract it goes to the current worker's pool, or
                // to the common pool outside any worker.
                this.task.fork();
            }
        }

        @Override
        public MultiCancellableCountedCompleter<IBitmap[]> getTask() {
            return this.task;
        }
    }

    public class ExecutionContextTask extends MultiCancellableCountedCompleter<IBitmap[]> {
        private static final long serialVersionUID = 570L;

        /** The result */
        protected IBitmap[] subCubeBitmaps;

        /** Epoch id at which this task is executed */
        protected final long epoch;
        /** Hierarchies to uses to define the scope of the computation. */
        protected final List<? extends IHierarchyVersion> hierarchies;
        /** Filter to use to define the scope of the computation. */
        protected final ICubeFilter securityAndFilter;
        /** Query cache holding the dependencies of computation. */
        protected final IQueryCache queryCache;

        /** Start time of the execution */
        protected long startTime;
        /** Execution time (in nano seconds). */
        protected long elapsedTime;

        /**
         * Constructor.
         *
         * @param rootParent Parent task
         * @param epoch epoch used
         * @param hierarchies hierarchies to use for the compilation
         * @param securityAndFilter filter to solve
         * @param queryCache the query cache
         */
        public ExecutionContextTask(
                CancellableCountedCompleter<?> rootParent,
                long epoch,
                List<? extends IHierarchyVersion> hierarchies,
                ICubeFilter securityAndFilter,
                IQueryCache queryCache) {
            // The task is bound to the query pool selector. asyncExec decides whether it is
            // submitted or forked.
            super(rootParent, ThreadPoolSelectors.QUERY_POOL);
            this.epoch = epoch;
            this.hierarchies = hierarchies;
            this.securityAndFilter = securityAndFilter;
            this.queryCache = queryCache;
        }

        @Override
        protected void computeSafely() throws Throwable {
            this.startTime = System.nanoTime();

            // If compilation throws, subCubeBitmaps stays null and elapsedTime keeps its previous
            // value, which is 0 for a new task.
            this.subCubeBitmaps =
                    compileFilterAndSubCubes(this.epoch, this.hierarchies, this.securityAndFilter, this.queryCache);

            this.elapsedTime = System.nanoTime() - this.startTime;
        }

        @Override
        public IBitmap[] getRawResult() {
            return this.subCubeBitmaps;
        }

        public long getElapsedTime() {
            return this.elapsedTime;
        }

        public long getStartTime() {
            return this.startTime;
        }
    }

    protected IIndexedAggregateProviderExecutionContext createExecutionContext(CancellableCountedCompleter<?> parentTask, long epoch, List<? extends IHierarchyVersion> hierarchies, ICubeFilter filter) {
        return new ExecutionContext(parentTask, epoch, hierarchies, filter);
    }

    /**
     * Compiles a {@link ICubeFilter} into the bitmaps of the filter and sub cubes.
     *
     * @param epoch epoch to be used
     * @param hierarchies hierarchies to use for the compilation
     * @param securityAndFilter filter to solve
     * @param queryCache The query cache
     *
     * @return an empty array if the filter is always true, the bitmaps of the filter and sub cubes otherwise
     */
    protected IBitmap[] compileFilterAndSubCubes(
            long epoch,
            List<? extends IHierarchyVersion> hierarchies,
            ICubeFilter securityAndFilter,
            IQueryCache queryCache) {
        final Function<IndexT, IBitmap> bitmapsSupplier = memoizedFilterAndSubCubeCompilation(epoch, hierarchies, securityAndFilter, queryCache);
        // This is an identity comparison, so it only detects an always-true filter if the
        // compilation returns the very instance given by getAlwaysTrueFunction(). An empty array
        // means no bitmap filtering applies.
        if (bitmapsSupplier == getAlwaysTrueFunction()) {
            return new IBitmap[0];
        } else {
            return getFilterAndSubcube(bitmapsSupplier);
        }
    }

    /**
     * From the given bitmap supplier (obtained by compiling a filter), return an array of bitmap containing the filter itself
     * as well as the sub-cube needed to retrieve the aggregates behind the hierarchy members in the query.
     *
     * @param bitmapsSupplier the result of a filter visitor (which is based on the hierarchy members).
     * @return a (possibly empty) array of bitmaps
     */
    protected IBitmap[] getFilterAndSubcube(Function<IndexT, IBitmap> bitmapsSupplier) {
        // The compiled function is applied to this provider's current matcher.
        final IBitmap bitmap = bitmapsSupplier.apply(this.bitmapMatcher);
        // Same identity rule as for the always-true function: only the instance from
        // getTrueBitmap() is recognised as "no filter". Any other bitmap, even one equivalent to
        // true, is returned and used as a filter.
        if (bitmap == getTrueBitmap()) {
            return new IBitmap[0];
        }

        return new IBitmap[] { bitmap };
    }

    /**
     * @return a function which always return true
     */
    protected abstract Function<IndexT, IBitmap> getAlwaysTrueFunction();

    /**
     * Compiles the bitmap of the given filter and the bitmaps of the sub cubes criteria defining the sub cube into several {@link IBitmap
     * bitmaps}, and do it memoized using the given {@link IQueryCache}.
     *
     * @param epoch epoch id
     * @param hierarchies hierarchies on which the filter should be applied
     * @param securityAndFilter filter to compile
     * @param queryCache {@link IQueryCache} storing the query dependencies and caches.
     *
     * @return a supplier that return the bitmaps behind the filter and sub cubes criteria. Should be called with the bitmap index at the
     *         wanted version.
     */
    protected Function<IndexT, IBitmap> memoizedFilterAndSubCubeCompilation(long epoch,
            List<? extends IHierarchyVersion> hierarchies,
            ICubeFilter securityAndFilter,
            IQueryCache queryCache) {
        // The same epoch is passed for both epoch arguments. The returned function must later be
        // applied to a matcher at that version.
        return FilterVisitHelper.memoizedFilterVisit(securityAndFilter,
                queryCache,
                epoch,
                epoch,
                hierarchies,
                this.mapping,
                new DictionarizingFilterVisitor(createFilterCompiler(), this.mapping),
                getFilterCompilationKey(),
                this::wrapVisit);
    }

    protected abstract IDictionarizedFilterVisitor<Function<Object, IBitmap>> createFilterCompiler();

    protected abstract String getFilterCompilationKey();

    protected abstract Function<IndexT, IBitmap> wrapVisit(Function<Object, IBitmap> compiledFilter);

    /**
     * Retrieves aggregates using the given aggregate store
     *
     * @param retrieval an interface describing the retrieved aggregates.
     * @param standardLocation the standardized location for the retrieval which correspond to the location.
     * @param executionContext the context holding the compilation of the filter of the query and the subcube.
     * @param pointToAggregateMapping the mapping used for retrieval. It should correspond to the current version of the point to the
     *            aggregate store.
     * @param trackerSupplier a supplier for an (empty) tracker use to have an accurate representation of the contributors
     * @return the result of the retrieval
     */
    protected IInternalAggregatesRetrievalResult retrieveAggregates(
            IScopedAggregatesRetrievalDescription retrieval,
            StandardScopeLocation standardLocation,
            IIndexedAggregateProviderExecutionContext executionContext,
            IIntegerArray pointToAggregateMapping,
            Supplier<IRetrievalResultTracker> trackerSupplier) {

        final IBitmap[] subCubeBitmaps = executionContext.getResult();

        // retrieveAggregates may only be called once the execution context task has completed,
        // because the sub-cube bitmaps come from its result. With assertions disabled, a null
        // array would only fail later, inside the matcher.
        assert subCubeBitmaps != null : "The computation of the subcube bitmaps should have finished at this point.";

        final BitmapProcedure procedure =
                createRetrieveAggregatesBitmapProcedure(
                        pointToAggregateMapping,
                        retrieval,
                        standardLocation,
                        subCubeBitmaps,
                        trackerSupplier);

        return process(procedure);
    }

    /**
     * Process the filters on the given {@link BitmapProcedure bitmap procedure}.
     *
     * @param procedure the procedure to use
     * @return The resulting {@link IInternalAggregatesRetrievalResult}.
     */
    protected IInternalAggregatesRetrievalResult process(BitmapProcedure procedure) {
        return procedure.process();
    }

    /**
     * @return a {@link BitmapProcedure bitmap procedure} which retrieve aggregate using bitmap filtering
     */
    protected BitmapProcedure createRetrieveAggregatesBitmapProcedure(IIntegerArray pointToAggregateMapping,
            IScopedAggregatesRetrievalDescription retrieval,
            StandardScopeLocation standardLocation,
            IBitmap[] subCubeBitmaps,
            Supplier<IRetrievalResultTracker> trackerSupplier) {
        // The procedure type follows the cleansed location. A range cleansed location gets the
        // range procedure, which asserts that the scope is a range too.
        if (standardLocation.getCleansedLocation().isRange()) {
            return new RangeGetAggregatesProcedure(pointToAggregateMapping,
                    retrieval.getLocation(),
                    standardLocation,
                    retrieval.getMeasures(),
                    this.bitmapMatcher,
                    subCubeBitmaps,
                    retrieval.getFilter(),
                    trackerSupplier);
        }

        return new GetAggregatesProcedure(pointToAggregateMapping,
                retrieval.getLocation(),
                standardLocation,
                retrieval.getMeasures(),
                this.bitmapMatcher,
                subCubeBitmaps,
                retrieval.getFilter(),
                trackerSupplier);
    }

    /**
     * Base class for all procedures used by this aggregate provider.
     *
     */
    protected abstract class BitmapProcedure implements IMatchProcedure {

        /** The size of the buffers used to transfer the points matched by the index. */
        protected static final int BUFFER_SIZE = 1024;

        /** The mask used for periodic interruptions. */
        protected static final int INTERRUPTION_MASK = BUFFER_SIZE - 1;

        /** The number of points handled since the beginning of this procedure.*/
        protected int callCount = 0;

        /** Nanosecond store at the beginning of the processing time measurement. */
        protected long start = 0;

        /** Processing time (index matching and aggregation). */
        protected long processTime = 0;

        /** Post processing time (extra steps to cleanse result*/
        protected long postProcessTime = 0;

        /** The bitmap index of this aggregate provider */
        protected final IndexT index;
        /** The filters (contained in bitmaps) to be used for the processing. */
        protected final IBitmap[] filters;
        /** The versioned array that maps the index to the aggregate store of the corresponding AggregateProvider. */
        protected final IIntegerArray pointToAggregateMappingVersion;
        /** The scope of the aggregates retrieval. */
        protected final IScopeLocation scope;
        /** The standard (unpruned) location from which the scope was computed. */
        protected final StandardScopeLocation standardLocation;
        /** The measures to use for the aggregation. */
        protected final Collection<? extends IMeasureMember> procedureMeasures;

        /** The aggregator implementation that does the aggregation. */
        protected IPointAggregator aggregator;

        /** Buffer used to store the rows matched by the index. */
        protected final int[] pointPositionsBuffer = new int[BUFFER_SIZE];
        /** Buffer used to store the aggregate rows corresponding to the rows in pointPositionsBuffer. */
        protected final int[] aggregateRowsBuffer = new int[BUFFER_SIZE];
        /** Number of rows stored in buffers. */
        protected int bufferSize = 0;
		/** The cube filter used to configure query security. */
		protected final ICubeFilter cubeFilter;
        /**
         * The tracker supplier.
         * Will be invoked to get a new {@link IRetrievalResultTracker} that will trace the retrieval.
         */
        protected final Supplier<IRetrievalResultTracker> trackerSupplier;

        /**
         * Constructor.
         *
         * @param scope
         *            specifies the aggregation demand.
         * @param standardLocation the location to use.
         * @param measures the measures.
         * @param index The matcher
         * @param filters The filters masks
         * @param versionToUse version to use to get the rows of the bitmaps
         * @param cubeFilter cube filter to use, if any
         * @param trackerSupplier Supplier of {@link IRetrievalResultTracker}.
         */
        protected BitmapProcedure(IScopeLocation scope,
                StandardScopeLocation standardLocation,
                Collection<? extends IMeasureMember> measures,
                IndexT index,
                IBitmap[] filters,
                IIntegerArray versionToUse,
                ICubeFilter cubeFilter,
                Supplier<IRetrievalResultTracker> trackerSupplier) {
            this.scope = scope;
            this.standardLocation = standardLocation;
            this.procedureMeasures = measures;
            this.index = index;
            this.filters = filters;
            this.pointToAggregateMappingVersion = versionToUse;
            this.cubeFilter = cubeFilter;
            this.trackerSupplier = trackerSupplier;
        }

        /**
         * Creates the {@link IPointAggregator} that does the aggregation for the matched rows.
         *
         *
         * @param subsetMapping
         *            Mapping between the coordinates to keep and the actual ones.
         * @param measures to be aggregated
         * @param trackerSupplier Supplier of {@link IRetrievalResultTracker}.
         * @return the {@link IPointAggregator}.
         */
        protected IPointAggregator createAggregator(
                int[] subsetMapping,
                Collection<? extends IMeasureMember> measures,
                Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
            // Aggregate store
            final List<String> measureNames = measures.stream().map(IOlapElement::getName).collect(Collectors.toUnmodifiableList());
            // Only the requested measures are exposed from the aggregate store. The source is
            // keyed by the provider's full point index, so the point positions passed to
            // aggregateRow must come from that index.
            final PointAggregateStore filteredAggregates =
                    new PointAggregateStore(
                            pointIndex,
                            aggregateStore.filterByName(measureNames),
                            trackerSupplier.get());

            // The destination uses the length of the subset mapping as its point length. An empty
            // mapping means every matched row collapses into one point, so the synchronous
            // aggregator is used. Otherwise the batch aggregator projects each point onto the kept
            // coordinates.
            final PointAggregateStore resultAggregates = createDestinationFromSource(filteredAggregates, subsetMapping.length, trackerSupplier);

            // Index
            return subsetMapping.length > 0
                    ? new BatchPointAggregator(filteredAggregates, resultAggregates, subsetMapping)
                    : new SynchronousPointAggregator(filteredAggregates, resultAggregates, subsetMapping);
        }

        /**
         * Create a similar destination {@link PointAggregateStore} based on a source {@link IPointAggregateStore} for a given new point length.
         *
         * @param source the source {@link IPointAggregateStore}.
         * @param pointLength the length of the point.
         * @param trackerSupplier the {@link IRetrievalResultTracker} supplier.
         * @return the created destination {@link PointAggregateStore}.
         */
        private PointAggregateStore createDestinationFromSource(
                IPointAggregateStore source,
                int pointLength,
                Supplier<? extends IRetrievalResultTracker> trackerSupplier) {
            // The projection index is sized to the kept coordinates only, not to the provider's
            // full point length.
            final IntegerArrayDictionaryWithHash projectionIndex = new IntegerArrayDictionaryWithHash(pointLength);
            // A zero point length yields a single result point, so the projected store is spawned
            // with room for one row. Otherwise the spawn uses its default sizing.
            final IAggregateStore projectedAggregates =
                    pointLength == 0 ? source.getAggregates().spawn(1, true) : source.getAggregates().spawn(true);
            final IRetrievalResultTracker tracker = trackerSupplier.get();
            return new PointAggregateStore(projectionIndex, projectedAggregates, tracker);
        }

        /**
         * Does the scan/aggregation and the result construction.
         */
        protected abstract IInternalAggregatesRetrievalResult process();

        @Override
        public boolean match(int pointId) {
            // The matcher hands over points one at a time, and they are batched here so that the
            // point-to-row translation can run in bulk. The buffer is flushed as soon as it
            // reaches BUFFER_SIZE, which keeps the write index inside the array. Always returning
            // true lets the index keep matching to the end. Whatever is left in the buffer after
            // the scan must be flushed by postProcess.
            this.pointPositionsBuffer[this.bufferSize++] = pointId;
            if (this.bufferSize == BUFFER_SIZE) {
                aggregate();
            }

            return true;
        }

        /**
         * Aggregates the values accumulated. This method is called every {@link #BUFFER_SIZE} points or at the end of the scan.
         */
        protected void aggregate() {
            final int numToTranslate = this.bufferSize;

            final int[] pointPositions = this.pointPositionsBuffer;
            // The whole batch is translated with one transferValues call before the loop.
            // aggregateRows[i] is valid only for i below numToTranslate, and entries beyond that
            // still hold values from earlier batches.
            final int[] aggregateRows = this.aggregateRowsBuffer;

            // Bulk translation of the point positions into aggregate rows
            this.pointToAggregateMappingVersion.transferValues(pointPositions, aggregateRows, numToTranslate);

            final IPointAggregator aggregator = this.aggregator;
            for (int i = 0; i < numToTranslate; ++i) {
                // Checks for interruption once every 1024 handled points: BUFFER_SIZE is a power
                // of two, so the mask is 1023 and the test is true for callCount 0, 1024, 2048 and
                // so on. The mask only works while BUFFER_SIZE stays a power of two. callCount
                // keeps counting across buffers, so the rhythm does not depend on how full each
                // buffer was. The post-increment means the very first point already triggers a
                // check.
                if ((this.callCount++ & AIndexedAggregateProviderBase.BitmapProcedure.INTERRUPTION_MASK) == 0) {
                    InterruptionUtil.checkInterruption();
                }
                final int row = aggregateRows[i];
                // Integer.MAX_VALUE in the mapping marks a matched point that has no aggregate
                // store row in this version. Such points are skipped rather than aggregated. The
                // discard procedure asserts it never receives this value, so it must never be used
                // as a real row.
                if (row != Integer.MAX_VALUE) {
                    aggregator.aggregateRow(pointPositions[i], row);
                }
            }

            // Resetting the count only after the loop means match() starts refilling from index 0.
            // The stale contents of both buffers are simply overwritten.
            this.bufferSize = 0;
        }
    }

    /**
     * Base class for single point location bitmap procedures.
     *
     */
    protected abstract class LocationProcedure extends AIndexedAggregateProviderBase<IndexT>.BitmapProcedure {
        /**
         * Constructor.
         *
         * @param scope
         *            specifies the aggregation demand.
         * @param standardLocation
         *            the location to use.
         * @param measures
         *            the measures.
         * @param index
         *            The matcher
         * @param filters
         *            The filters masks
         * @param pointToAggregateMapping
         *            mapping of point to aggregate rows
         * @param cubeFilter
         *            cube filter to use, if any
         */
        protected LocationProcedure(IScopeLocation scope,
                StandardScopeLocation standardLocation,
                Collection<? extends IMeasureMember> measures,
                IndexT index,
                IBitmap[] filters,
                IIntegerArray pointToAggregateMapping,
                ICubeFilter cubeFilter,
                Supplier<IRetrievalResultTracker> trackerSupplier) {
            super(scope, standardLocation, measures, index, filters, pointToAggregateMapping, cubeFilter, trackerSupplier);
        }

        @Override
        protected IInternalAggregatesRetrievalResult process() {

            final ILocation location = this.standardLocation.getCleansedLocation();
            // Range locations must go through RangeLocationProcedure. This check guards against a
            // procedure chosen for the wrong location kind.
            if (location.isRange()) {
                throw new IllegalStateException("Cannot execute point procedure on range location: " + location);
            }

            this.start = System.nanoTime();

            // Match procedure
            int[] point = this.standardLocation.getFlatStandardPoint();
			// A null flat point means the location cannot match anything in this provider. The
			// result is null without scanning the index and without setting any timings.
			if (null == point) {
				// no match, return a null result
				return null;
			}
            this.index.matchProcedure(point, this, this.filters);

            final IInternalAggregatesRetrievalResult result = postProcess();
            // Times are converted from nanoseconds to milliseconds by integer division, so they
            // are truncated: 1,999,999 ns prints as 1ms.
            if (printTimings) {
                System.out.println(
                        this.getClass().getSimpleName() +
                        " processed in "+processTime / 1000000L+"ms"+
                        ", post processed in "+postProcessTime / 1000000L+"ms"+
                        " (total "+(processTime + postProcessTime) / 1000000L+"ms)"
                );
            }
            return result;
        }

        /**
         * Builds the retrieval result.
         *
         * @return the procedure result.
         */
        protected abstract IInternalAggregatesRetrievalResult postProcess();
    }

    /**
     * Base class for range location bitmap procedures.
     *
     */
    protected abstract class RangeLocationProcedure extends AIndexedAggregateProviderBase<IndexT>.BitmapProcedure {
        /**
         * Constructor.
         *
         * @param scope
         *            specifies the aggregation demand.
         * @param standardLocation
         *            the location to use.
         * @param measures
         *            the measures.
         * @param index
         *            The matcher
         * @param filters
         *            The filters masks
         * @param pointToAggregateMapping
         *            mapping of point to aggregate rows
         * @param cubeFilter
         *            cube filter to use, if any
         */
        protected RangeLocationProcedure(IScopeLocation scope,
                StandardScopeLocation standardLocation,
                Collection<? extends IMeasureMember> measures,
                IndexT index,
                IBitmap[] filters,
                IIntegerArray pointToAggregateMapping,
                ICubeFilter cubeFilter,
                Supplier<IRetrievalResultTracker> trackerSupplier) {
            super(scope, standardLocation, measures, index, filters, pointToAggregateMapping, cubeFilter, trackerSupplier);

            // The scope must be a range here, since results are built from the list of matched
            // points.
            assert scope.isRange() : "Range procedure cannot process non-range location: " + scope;
        }

        @Override
        protected IInternalAggregatesRetrievalResult process() {
            this.start = System.nanoTime();

            // Match procedure
            if (this.standardLocation.getFlatStandardPoint() != null) {
                this.index.matchProcedure(this.standardLocation.getFlatStandardPoint(), this, this.filters);
            } else if (this.standardLocation.getNonFlatStandardPoint() != null) {
                this.index.matchProcedure(this.standardLocation.getNonFlatStandardPoint(), this, this.filters);
            } else {
                // no match, return a null result
                return null;
            }

            final IInternalAggregatesRetrievalResult result = postProcess();
            if (printTimings) {
                System.out.println(
                        this.getClass().getSimpleName() +
                        " processed in "+processTime / 1000000L+"ms"+
                        ", post processed in "+postProcessTime / 1000000L+"ms"+
                        " (total "+(processTime + postProcessTime) / 1000000L+"ms)"
                );
            }
            return result;
        }

        /**
         * Builds the retrieval result.
         *
         * @return the procedure result.
         */
        protected abstract IInternalAggregatesRetrievalResult postProcess();
    }

    /**
     * Retrieves the aggregates of a single point location.
     *
     */
    protected class GetAggregatesProcedure extends AIndexedAggregateProviderBase<IndexT>.LocationProcedure {
        /**
         * Constructor
         *
         * @param scope
         *            SHOULD be the unpruned version of <code>standardLocation</code>, for tracing purpose (but won't be
         *            checked)
         * @param standardLocation
         *            standardized location where aggregates are to be retrieved
         * @param measures measures to evaluate
         * @param index The bitmap index matcher.
         * @param pointToAggregateMapping
         *            mapping of point to aggregate rows.
         * @param subCubeBitmaps bitmaps indicating which rows are selected by the filters and sub-cubes. It cannot be {@code null}.
         * @param cubeFilter cube filter to use, if any
         * @param trackerSupplier the {@link IRetrievalResultTracker} supplier.
         */
        protected GetAggregatesProcedure(
                IIntegerArray pointToAggregateMapping,
                IScopeLocation scope,
                StandardScopeLocation standardLocation,
                Collection<? extends IMeasureMember> measures,
                IndexT index,
                IBitmap[] subCubeBitmaps,
                ICubeFilter cubeFilter,
                Supplier<IRetrievalResultTracker> trackerSupplier) {
            super(scope, standardLocation, measures, index, subCubeBitmaps, pointToAggregateMapping, cubeFilter, trackerSupplier);
            // The point procedure takes its subset mapping from the standard location, whereas the
            // range procedure uses the scope's range coordinates.
            this.aggregator = createAggregator(standardLocation.getRangeCoordinates(), measures, trackerSupplier);
        }

        @Override
        protected IInternalAggregatesRetrievalResult postProcess() {
            // Aggregate last batch
            if (this.bufferSize > 0) {
                aggregate();
            }

            // Build result
            final IPointAggregateStore resultStore = this.aggregator.complete();
            final IPointList points = resultStore.getPoints();
            final IAggregateStore aggregates = resultStore.getAggregates();

            // The aggregator is released after complete(). A second call to postProcess on the
            // same procedure would then fail with a NullPointerException, so each procedure serves
            // a single retrieval.
            this.aggregator = null;

            // processTime covers matching, aggregation and completion, measured from start.
            // postProcessTime below is whatever is left after it, so the two add up to the total
            // elapsed time.
            this.processTime = System.nanoTime() - this.start;

            final int pointCount = points.size();

            // No result when no point matched
            final IInternalAggregatesRetrievalResult result;
            // An empty match yields a null result rather than an empty one, and no tracker is
            // requested in that case.
            if (pointCount > 0) {
                // This is a further call to the tracker supplier, separate from the calls made
                // while building the aggregator. The contribution is recorded on the tracker that
                // goes into the result.
                final IRetrievalResultTracker tracker = this.trackerSupplier.get();
                tracker.contribute(pointCount);

                // Only the number of points is used here. The location list is the single scope
                // location, so all matched rows must have been collapsed into that one point by
                // the aggregator.
                result =
                        new PointListRetrievalResult(
                                this.scope,
                                this.cubeFilter,
                                new SinglePointLocationList(this.scope),
                                aggregates,
                                MeasuresUtil.indexMeasuresByName((Collection<? extends IAggregatedMeasure<?, ?>>) procedureMeasures),
                                 null,
                                 tracker);
            } else {
                result = null;
            }

            // This is measured from start minus processTime, so it only covers building the result
            // object.
            this.postProcessTime = System.nanoTime() - this.start - this.processTime;

            return result;
        }
    }

    /**
     * Retrieves the aggregates of a range location.
     *
     */
    protected class RangeGetAggregatesProcedure extends AIndexedAggregateProviderBase<IndexT>.RangeLocationProcedure {
        /**
         * Constructor
         *
         * @param scope
         *            SHOULD be the unpruned version of <code>standardLocation</code>, for tracing purpose (but won't be
         *            checked)
         * @param standardLocation
         *            standardized range location where aggregates are to be retrieved
         * @param measures
         *            measures to evaluate
         * @param index The bitmap index matcher.
         * @param pointToAggregateMapping
         *            mapping of point to aggregate rows.
         * @param subCubeBitmaps
         *            bitmaps indicating which rows are selected by the filters and sub-cubes. It cannot be {@code null}.
         * @param cubeFilter cube filter to use, if any
         * @param trackerSupplier the {@link IRetrievalResultTracker} supplier.
         */
        protected RangeGetAggregatesProcedure(IIntegerArray pointToAggregateMapping,
                IScopeLocation scope,
                StandardScopeLocation standardLocation,
                Collection<? extends IMeasureMember> measures,
                IndexT index,
                IBitmap[] subCubeBitmaps,
                ICubeFilter cubeFilter,
                Supplier<IRetrievalResultTracker> trackerSupplier) {
            super(scope, standardLocation, measures, index, subCubeBitmaps, pointToAggregateMapping, cubeFilter, trackerSupplier);
            this.aggregator = createAggregator(scope.getRangeCoordinates(), measures, trackerSupplier);
        }

        @Override
        protected IInternalAggregatesRetrievalResult postProcess() {
            // Aggregate last batch
            if (this.bufferSize > 0) {
                aggregate();
            }

            // Build result
            final IPointAggregateStore resultStore = this.aggregator.complete();
            final IFixedLengthIntegerArrayDictionary points = resultStore.getPoints();
            final IAggregateStore aggregates = resultStore.getAggregates();

            this.aggregator = null;

            this.processTime = System.nanoTime() - this.start;

            final int pointsCount = points.size();

            // No result when no point matched
            final PointListRetrievalResult result;
            if (pointsCount > 0) {
                final IRetrievalResultTracker tracker = this.trackerSupplier.get();
                tracker.contribute(pointsCount);

                // Unlike the single-point case, the matched points are kept and become the
                // result's location list. Each aggregate row corresponds to one of these points.
                result =
                        new PointListRetrievalResult(
                                this.scope,
                                this.cubeFilter,
                                new PointLocationList(this.scope, points),
                                aggregates,
                                MeasuresUtil.indexMeasuresByName((Collection<? extends IAggregatedMeasure<?, ?>>) procedureMeasures),
                                null,
                                tracker);
            } else {
                result = null;
            }

            this.postProcessTime = System.nanoTime() - this.start - this.processTime;

            return result;
        }
    }

    /**
     * {@link IMultiVersionIntegerArray.IDiscardProcedure Discard procedure} used to free discarded aggregate store rows.
     *
     */
    protected static class DiscardedRowsProcedure implements IMultiVersionIntegerArray.IDiscardProcedure {

        /** The base aggregate provider to free the dereferenced rows in its {@link AIndexedAggregateProviderBase#aggregateStore aggregated store}. */
        protected final AIndexedAggregateProviderBase<?> base;

        /**
         * Constructor
         *
         * @param base base aggregate provider
         */
        public DiscardedRowsProcedure(AIndexedAggregateProviderBase<?> base) {
            this.base = base;
        }

        @Override
        public boolean execute(int discardedAggRow) {
            // Integer.MAX_VALUE is the "no row" marker and must never reach freeRow.
            assert discardedAggRow != Integer.MAX_VALUE : discardedAggRow;

            this.base.freeRow(discardedAggRow);

            return true;
        }
    }

    /**
     * @return The index of the points in this aggregate provider
     */
    public IPointList getPointIndex() {
        return this.pointIndex;
    }

    /**
     * Frees the given row in the {@link #aggregateStore aggregate store}.
     *
     * @param discardedAggRow row to free
     */
    public void freeRow(int discardedAggRow) {
        this.aggregateStore.freeRow(discardedAggRow);
    }

	protected IMemoryStatistic getMemoryStatistic(IndexedAggregateProviderVersion<IndexT> version) {
		// With no version given, the statistic reports the provider's current point-to-aggregate
		// mapping.
		IMemoryStatistic pointMappingStat = version != null
				? version.pointToAggregateMapping.getMemoryStatistic()
				: this.pointToAggregateMapping.getMemoryStatistic();

		// The point index, aggregate store and matcher are always taken from this provider. Only
		// the mapping depends on the version.
		return new DefaultMemoryStatistic.Builder()
				.withName("ProviderPartition")
				.withCreatorClasses(getClass())
				.withChildren(new IMemoryStatistic[] {
						this.pointIndex.getMemoryStatistic().setName("PointIndex"),
						pointMappingStat.setName("PointMapping"),
						this.aggregateStore.getMemoryStatistic().setName("AggregateStore"),
						this.bitmapMatcher.getMemoryStatistic().setName("BitmapMatcher")
				})
				.build();
	}
}
