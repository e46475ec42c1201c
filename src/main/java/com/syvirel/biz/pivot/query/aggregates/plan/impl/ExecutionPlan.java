/*
 * Builds and runs the plan for one aggregate retrieval: planning calls map each requested location
 * to a dense id and store, per id, one retrieval per partition in three kinds of columns: plain
 * primitive, primitive aggregation, and one post-processed column per measure. Each mapped
 * location also gets a result holder whose per-partition usage counters record how many planned
 * consumers still need each measure's result. Callers contribute retrievals first (reusing
 * existing ones by adding parents), then call finalizePlanning so every post-processed location
 * has primitive retrievals below it, then executeAll. During execution, results are written into
 * the holders, and measures are removed and results dropped as their counters reach zero. Mergers
 * bridge this plan and a plan with a different partitioning.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.column.impl.ChunkedColumn;
import com.ixdaro.column.impl.LazyChunkedColumn;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.selsaren.pivot.cube.provider.partition.impl.ProviderPartitioningFormat;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.util.impl.EnvTest;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedCellSet;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.PrimitiveRetrievalsPerPoolTask;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;
import java.util.logging.Logger;

/**
 * Worker that will initialize all retrieval task for a {@link ActivePivotAggregatesRetriever}.
 */
public class ExecutionPlan implements IExecutionPlan {

	private static final Logger LOGGER = Logger.getLogger(ExecutionPlan.class.getName());

	/**
	 * Chunk size for every lazily allocated column below; each column is indexed by the location
	 * id that cleansedLocations hands out.
	 */
	public static final int DEFAULT_CHUNK_SIZE = 64;

	/** The parent retriever. */
	protected final ActivePivotAggregatesRetriever retriever;
	/** The partitioning to use for the current retrieval. */
	protected final IPartitioningSnapshot partitioning;

	/** Mapping of locations */
	protected final Dictionary<ILocation> cleansedLocations = new Dictionary<>();
	/** Mapped scope locations */
	protected final IColumn<IScopeLocation> scopeLocations = new ChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

	/** Primitive retrievals */
	protected final IColumn<IPrimitiveRetrieval[]> aggregationRetrievals = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
	/**
	 * Row locId holds an array with one entry per partition of this plan, null where that
	 * partition needs no work; aggregation retrievals for the same row win over this column
	 * wherever both are read.
	 */
	protected final IColumn<IPrimitiveRetrieval[]> primitiveRetrievals = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

	/** Mapped measures */
	protected final IWritableDictionary<IPostProcessedMeasure> postProcessedMeasures = new Dictionary<>();
	/** Mapped retrievals */
	protected final List<IColumn<IPostProcessedRetrieval[]>> postProcessedRetrievals = new ArrayList<>();

	/**
	 * Row locId holds the holder for that location, with one result reference and one usage map
	 * per partition; materializeResultHolder creates it before any retrieval is planned there.
	 */
	protected final IColumn<RetrievalResultHolder> resultHolders = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);

	/** Retrieval mergers without any corresponding partitions for the plan. */
	protected final List<IAggregatesRetrieval> noCorrespondingPartitionMergers = new ArrayList<>();

	/** The retrieval creator for the current retrieval. */
	protected final AggregatesRetrievalCreator retrievalsCreator;
	
	/** The filter used for the current query. */
	protected final ICubeFilter filter;
	/** The measure provider used for the current query. */
	protected final IMeasuresProvider measuresProvider;

	/**
	 * Supplier of {@link IRetrievalResultTracker}.
	 */
	protected final Supplier<IRetrievalResultTracker> trackerSupplier;

	/**
	 * Fields are assigned before createRetrievalsCreator runs because it reads the partitioning,
	 * retriever and measures provider; an override of createBaseRetrievalsCreator still runs
	 * before any subclass field is initialised.
	 */
	public ExecutionPlan(
			ActivePivotAggregatesRetriever retriever,
			IPartitioningSnapshot partitioning,
			ICubeFilter filter,
			IMeasuresProvider measuresProvider) {
		this.retriever = retriever;
		this.partitioning = partitioning;
		this.filter = filter;
		this.measuresProvider = measuresProvider;
		// The creator is built once and shared by every contribute call, so the cache decision is
		// fixed for the whole plan.
		this.retrievalsCreator = createRetrievalsCreator();
		this.trackerSupplier = this.retriever.getTrackerSupplier();
	}

	public IColumn<IScopeLocation> getScopeLocations() {
		return this.scopeLocations;
	}

	public IColumn<IPrimitiveRetrieval[]> getAggregationRetrievals() {
		return this.aggregationRetrievals;
	}

	public List<IColumn<IPostProcessedRetrieval[]>> getPostProcessedRetrievals() {
		return this.postProcessedRetrievals;
	}

	/**
	 * Create the retrieval creator to use for the current retrieval. The creator depends on the retrieval characteristics (cached or non-cached, primitive or post-processed,
	 * etc.) and the parent retriever configuration (continuous query, etc.).
	 *
	 * @return the creator.
	 */
	protected AggregatesRetrievalCreator createRetrievalsCreator() {
		// The base creator is always built first and, when the cache applies, wrapped rather than
		// replaced, so cache misses can still reach it.
		AggregatesRetrievalCreator creator = this.createBaseRetrievalsCreator();

		// the cache is only used for non-partitioned, non-continuous retrievals
		if (PartitioningSnapshot.NONE == this.partitioning && !this.retriever.isContinuous()) {
			final IActivePivotVersion pivot = this.retriever.getActivePivot();
			final IAggregatesCache<ICachedAggregates> cache = pivot.getAggregatesCache();

			// if cache configured, we use it via a 'CachedAggregatesRetrievalCreator'
			if (cache != null && !cache.isDiscarded()) {
				// Reached only when the plan is unpartitioned (the NONE snapshot), the retriever
				// is not continuous, and a cache exists and has not been discarded; every other
				// combination keeps the base creator.
				creator = new CachedAggregatesRetrievalCreator(creator, pivot.getContext(), this.retriever.getContextValues(), cache, this.measuresProvider);
			}
		}

		return creator;
	}

	/**
	 * Create a base retrieval creator, without any cache support or other special capability (continuous query, etc.).
	 *
	 * @return the creator.
	 */
	protected AggregatesRetrievalCreator createBaseRetrievalsCreator() {
		return new AggregatesRetrievalCreator(this);
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return this.partitioning;
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.retriever.getHierarchicalMapping();
	}

	@Override
	public String printPartitioning() {
		// Renders the partitioning algorithm with field names resolved through the retriever's
		// hierarchical mapping; used by toString.
		return this.partitioning.getAlgorithm().toHumanString(new ProviderPartitioningFormat(this.retriever.getHierarchicalMapping()));
	}

	@Override
	public int getMaxNumPartitions() {
		// Partition ids run from zero, so a maximum id of 3 gives 4 partitions; this count sizes
		// every result holder and merger array in the plan.
		return this.partitioning.getMaxPartitionId() + 1;
	}

	@Override
	public ActivePivotAggregatesRetriever getRetriever() {
		return this.retriever;
	}

	@Override
	public IRetrievalResultTracker spawnRetrievalResultTracker() {
		// Each call asks the retriever's supplier again, so whether callers get separate trackers
		// depends on that supplier.
		return this.trackerSupplier.get();
	}

	@Override
	public ICubeFilter getFilter() {
		return this.filter;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return this.measuresProvider;
	}

	public List<IAggregatesRetrieval> getAllRetrievals() {
		// Order is plain primitives, then aggregations, then post-processed columns in measure-id
		// order; for each location only the first partition's retrieval is collected.
		List<IAggregatesRetrieval> retrievalsList = new ArrayList<IAggregatesRetrieval>();

		this.addRetrievals(this.primitiveRetrievals, retrievalsList);
		this.addRetrievals(this.aggregationRetrievals, retrievalsList);

		for (IColumn<IPostProcessedRetrieval[]> postProcessedRetrieval : this.postProcessedRetrievals) {
			this.addRetrievals(postProcessedRetrieval, retrievalsList);
		}

		return retrievalsList;
	}

	protected <T extends IAggregatesRetrieval> void addRetrievals(IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> retrievalsList) {
		// Scans every row up to the column's capacity; rows never written read as null and are
		// skipped, as are empty arrays and a null first entry.
		final int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null && retrievals.length > 0) {
				// retrievals can be null
				final AAggregatesRetrieval retr = (AAggregatesRetrieval) retrievals[0];
				if (retr != null) {
					retrievalsList.add(retr);
				}
			}
		}
	}

	/**
	 * Same traversal order as getAllRetrievals, but keeps only retrievals that start a dependency
	 * chain.
	 */
	public List<IAggregatesRetrieval> getTopLevelRetrievals() {
		final List<IAggregatesRetrieval> topLevelRetrievals = new ArrayList<>();

		this.addTopLevelRetrievals(this.primitiveRetrievals, topLevelRetrievals);
		this.addTopLevelRetrievals(this.aggregationRetrievals, topLevelRetrievals);

		for (IColumn<IPostProcessedRetrieval[]> postProcessedRetrieval : this.postProcessedRetrievals) {
			this.addTopLevelRetrievals(postProcessedRetrieval, topLevelRetrievals);
		}

		return topLevelRetrievals;
	}

	protected <T extends IAggregatesRetrieval> void addTopLevelRetrievals(IColumn<T[]> retrievalsColumn, List<IAggregatesRetrieval> topLevelRetrievals) {
		final int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null) {
				final AAggregatesRetrieval retr = (AAggregatesRetrieval) retrievals[0];
				// retrievals can be null
				if (retr != null) {
					// add only root retrievals
					boolean isRootRetrieval = false;

					// A retrieval counts as top level when it has no parents at all, or when one
					// of its direct parents is its own root parent.
					final List<CancellableCountedCompleter<?>> parents = retr.getParents();
					if (parents == null || parents.isEmpty()) {
						isRootRetrieval = true;
					} else {
						for (CancellableCountedCompleter<?> parent : parents) {
							if (parent == retr.getRootParent()) {
								isRootRetrieval = true;
								break;
							}
						}
					}

					if (isRootRetrieval) {
						topLevelRetrievals.add(retr);
					}
				}
			}
		}
	}

	public RetrievalResultHolder getResultHolder(ILocation location) {
		// A negative id means the location was never mapped in this plan, and the method then
		// returns null instead of reading the column.
		final int locId = getLocationId(location);
		return locId >= 0 ? this.resultHolders.read(locId) : null;
	}

	@Override
	public void writePartitionedResults(ILocation location, int partition, IInternalAggregatesRetrievalResult result) {
		RetrievalResultHolder holder = getResultHolder(location);
		// The partition must fall inside the holder's usage array, whose length is
		// getMaxNumPartitions(); otherwise, or if the location has no holder, an
		// IllegalStateException is thrown.
		if (holder != null && holder.usages.length > partition) {
			holder.results[partition].set(result);
		} else {
			throw new IllegalStateException("Cannot write into result holders");
		}
	}

	@Override
	public IInternalAggregatesRetrievalResult readPartitionedResults(ILocation location, int partition) {
		// Expects the location to be mapped and its holder materialized; returns whatever was last
		// set for that partition, which is null before a write and after dropResultIfEmpty.
		return getResultHolder(location).results[partition].get();
	}

	/**
	 *
	 * Increments one usage of one measure in the holder from a certain location and partition.
	 * We just register a usage of the measure but we do not actually have the result yet.
	 *
	 * @param measureToIncrement the measure to increment from the holders
	 * @param location the location of the measure
	 * @param partition the partition of this measure for exactly the usage
	 */
	@Override
	public void incrementDependencyInHolders(IMeasureMember measureToIncrement, IScopeLocation location, int partition) {
		// The holder and its usage map for the partition must already exist; the planning methods
		// call materializeResultHolder before incrementing.
		final Map<IMeasureMember, AtomicInteger> usagesOnPartition = getResultHolder(location).usages[partition];

		// The first registration of a measure stores a counter of 1 and later ones increase it, so
		// three consumers planned on partition 0 leave the counter at 3.
		usagesOnPartition.compute(measureToIncrement, (m, val) -> {
			if (val == null) {
				// a newly registered counter starts at 1
				return new AtomicInteger(1);
			}

			// new value = val + 1
			val.incrementAndGet();
			return val;
		});
	}

	protected void materializeResultHolder(int position) {
		// Creates the holder only when the row is beyond capacity or still empty, so calling this
		// repeatedly for a location keeps the counters already registered there.
		if (this.resultHolders.getCapacity() <= position || this.resultHolders.read(position) == null) {
			this.resultHolders.ensureCapacity(position + 1);
			// For example, position 5 on a column of capacity 3 grows the column to 6 rows and
			// stores a holder sized for every partition of this plan.
			this.resultHolders.write(position, new RetrievalResultHolder(this.getMaxNumPartitions()));
		}
	}

	/**
	 * A method to decrement the usage of a group of measures and possibly discard the intermediate result in the holder if the usage is 0.
	 * @param requestedMeasures The measures whose usages need to be decremented by 1
	 * @param expandedLocation The location of the retrieval. It needs to be expanded first
	 * @param partitionId The ID of the partition we need to decrement
	 */
	@Override
	public void decrementDependencyInHolderAndDiscard(
			Collection<? extends IMeasureMember> requestedMeasures,
			ILocation expandedLocation,
			int partitionId) {
		// The holder's result for the partition must already be present when a counter reaches
		// zero, since the measure is then removed from it; the result is read once before the
		// loop.
		final RetrievalResultHolder holder = getResultHolder(expandedLocation);
		final Map<IMeasureMember, AtomicInteger> usages = holder.usages[partitionId];
		final IInternalAggregatesRetrievalResult result = holder.results[partitionId].get();

		requestedMeasures.forEach(measure -> {
			final AtomicInteger usageValue = usages.get(measure);
			assert usageValue != null : measure;
			// A counter already at zero means more consumers finished than were planned, so this
			// is treated as a state error, not a silent negative count.
			if (usageValue.get() == 0) {
				throw new IllegalStateException(" Trying to decrement the usage of a measure that has no pending usages " +
						": [measure = " + measure + ", partitioning = " + this.partitioning + " @ " + partitionId + "]");
			}

			final int decrementedValue = usageValue.decrementAndGet();
			// A counter going from 2 to 1 keeps the measure; only the last consumer, taking it
			// from 1 to 0, removes it from the result.
			if (decrementedValue == 0) {
				assert result != null : "Result should not be null before we clear it : " + requestedMeasures + " @ part " + partitioning + " @ " + expandedLocation + " @ " + partitionId;
				result.removeMeasure(measure);

				// Removing a measure may leave the result with no measures; the drop check then
				// frees the partition's slot if no other measure is still awaited.
				this.dropResultIfEmpty(expandedLocation, partitionId);
			}
		});
	}

	@Override
	public void decrementDependencyInHolder(
			Collection<? extends IMeasureMember> requestedMeasures,
			ILocation expandedLocation,
			int partitionId) {

		// Same counting as decrementDependencyInHolderAndDiscard, but the measure stays in the
		// result and nothing is dropped even when a counter reaches zero.
		final RetrievalResultHolder holder = this.getResultHolder(expandedLocation);
		final Map<IMeasureMember, AtomicInteger> usages = holder.usages[partitionId];

		requestedMeasures.forEach(measure -> {
			final AtomicInteger usageValue = usages.get(measure);
			assert usageValue != null : measure;

			// fails if the measure has no remaining usage
			usageValue.getAndUpdate(val -> {
				// The update function throws instead of returning a value, so a counter at zero
				// stays at zero and the exception reaches the caller.
				if (val == 0) {
					throw new IllegalStateException(" Trying to decrement the usage of a measure that has no pending usages " +
							": [measure = " + measure + ", partitioning = " + this.partitioning + " @ " + partitionId + "]");
				}

				return val - 1;
			});
		});
	}

	/**
	 * Remove the execution result associated to the given {@link ILocation location} and partition
	 * if it is no longer necessary to keep it.
	 * <p>
	 * The result is removed if it has no remaining planned usages and holds no measures.
	 *
	 * @param location corresponding location
	 * @param partitionId corresponding partition id
	 */
	protected void dropResultIfEmpty(ILocation location, int partitionId) {
		// Only clears a slot when two things hold together; a result that still carries measures,
		// or any measure with a pending usage, keeps it alive.
		final RetrievalResultHolder holder = this.getResultHolder(location);

		final Map<IMeasureMember, AtomicInteger> usages = holder.getUsages()[partitionId];
		if (usages != null) {
			// A non-null usage map means the slot has not been dropped yet, since dropping nulls
			// the map and the result together.
			final IInternalAggregatesRetrievalResult result = holder.getResults()[partitionId].get();

			if (result == null) {
				// result was dropped already
				assert holder.getUsages()[partitionId] == null;
				return;
			}

			// All counters must be zero; counters of measures never removed from the result still
			// block the drop through the second test.
			final boolean noRemainingPlannedUsages = usages.values().stream().allMatch(usage -> usage.get() == 0);
			final boolean currentResultEmpty = result.getMeasures().size() == 0;

			// drop the result once it has no remaining usages and no measures
			if (noRemainingPlannedUsages && currentResultEmpty) {
				// The usage map is nulled first and then the result; later reads of this partition
				// see a null result and a null usage map.
				holder.getUsages()[partitionId] = null;
				holder.getResults()[partitionId].set(null);
			}
		}
	}

	public IScopedCellSet getAllResults() {
		// Gathers the full result of every primitive retrieval into one scoped result and turns it
		// into a cell set.
		final ScopedAggregatesRetrievalResult scopedResult = new ScopedAggregatesRetrievalResult();
		// The loop bound covers the longer of the two primitive columns; getPrimitiveRetrievals
		// returns null for rows beyond a column's capacity.
		final int maxR = Math.max(this.primitiveRetrievals.getCapacity(), this.aggregationRetrievals.getCapacity());
		for (int r = 0; r < maxR; r++) {
			// For a location present in both columns only the aggregation retrievals are read, so
			// its plain primitive retrievals add nothing here.
			final IPrimitiveRetrieval[] retrievals = this.getPrimitiveRetrievals(r);
			if (retrievals != null) {
				for (IPrimitiveRetrieval retr : retrievals) {
					// retrievals can be null
					if (retr != null) {
						scopedResult.incorporateResult(retr.getFullResult());
					}
				}
			}
		}

		// Uses the retriever's measures provider, not the one given to this plan, to build the
		// cell set.
		return scopedResult.toCellSet(this.retriever.getMeasuresProvider());
	}

	public IColumn<IPrimitiveRetrieval[]> getPrimitiveRetrievals() {
		return this.primitiveRetrievals;
	}

	protected IPrimitiveRetrieval[] getPrimitiveRetrievals(int locId) {
		// Aggregation retrievals take precedence; the plain primitive column is consulted only
		// when the aggregation row is absent or null.
		final IPrimitiveRetrieval[] retrievals = this.getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
		if (retrievals != null) {
			return retrievals;
		} else {
			return this.getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
		}
	}

	public int getNumPlannedPrimitiveRetrievals() {
		// Counts non-null entries in both primitive columns; executeAllPrimitives uses this to
		// skip scheduling when it is zero.
		return this.getNumPlannedRetrievals(this.primitiveRetrievals)
				+ this.getNumPlannedRetrievals(this.aggregationRetrievals);
	}

	public int getNumPlannedRetrievals() {
		// Adds every post-processed column's count to the primitive total.
		return this.getNumPlannedPrimitiveRetrievals()
				+ this.getNumPlannedRetrievals(this.postProcessedRetrievals);
	}

	protected <T extends IAggregatesRetrieval> int getNumPlannedRetrievals(Collection<? extends IColumn<T[]>> columns) {
		int count = 0;
		// Sums the per-column counts; an empty list yields zero.
		for (IColumn<T[]> column : columns) {
			count += this.getNumPlannedRetrievals(column);
		}
		return count;
	}

	protected <T extends IAggregatesRetrieval> int getNumPlannedRetrievals(IColumn<T[]> retrievalsColumn) {
		// Counts each non-null partition entry, so a row holding [r0, null, r2] contributes 2 and
		// an unwritten row contributes 0.
		int count = 0;
		final int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null) {
				for (IAggregatesRetrieval retr : retrievals) {
					// retrievals can be null
					if (retr != null) {
						count++;
					}
				}
			}
		}
		return count;
	}

	@Override
	public IAggregatesRetrieval[] getSiblings(IAggregatesRetrieval retrieval) {
		// The returned array holds the retrieval and its counterparts on the other partitions of
		// the same location, indexed by partition.
		assert retrieval.getFilter().equals(this.getFilter()) : "Expected " + this.getFilter() + " was " + retrieval.getFilter();

		final IAggregatesRetrieval[] retrievals;
		// An unmapped location gives a negative id and an IllegalArgumentException, as does a
		// location with no array in the chosen column.
		final int locId = this.getLocationId(retrieval.getLocation());
		if (locId < 0)
			throw new IllegalArgumentException("Unknown retrieval: " + retrieval);

		// Post-processed retrievals are looked up in the column of their own measure; the column
		// is null if the measure was never mapped in this plan.
		if (!retrieval.isPrimitiveRetrieval()) {
			// post processed retrieval
			final IColumn<IPostProcessedRetrieval[]> retrievalsColumn = this.getPostProcessedRetrievalsColumn(((IPostProcessedRetrieval) retrieval).getMeasure());
			IPostProcessedRetrieval[] ppRetrievals = null;
			if (retrievalsColumn != null && locId < retrievalsColumn.getCapacity()) {
				ppRetrievals = retrievalsColumn.read(locId);
			}
			if (ppRetrievals == null)
				throw new IllegalArgumentException("Unknown retrieval: " + retrieval);

			retrievals = ppRetrievals;
		} else {
			final IPrimitiveRetrieval pRetrieval = (IPrimitiveRetrieval) retrieval;
			// primitive retrieval
			final IPrimitiveRetrieval[] retrievs = this.getSiblingsPrimitiveRetrievals(pRetrieval, locId);
			if (retrievs == null)
				throw new IllegalArgumentException("Unknown retrieval: " + retrieval);

			retrievals = retrievs;
		}

		return retrievals;
	}

	protected IPrimitiveRetrieval[] getSiblingsPrimitiveRetrievals(IPrimitiveRetrieval retrieval, int locId) {
		final IPrimitiveRetrieval[] retrievals;
		// Analysis aggregation retrievals live only in the aggregation column; mergers and cache
		// reads check it first and fall back to the plain column; cache writers follow their own
		// isPrimitiveAggregation flag; anything else reads the plain column.
		if (retrieval instanceof PrimitiveAnalysisAggregationRetrieval) {
			retrievals = this.getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
		} else if (retrieval instanceof APrimitiveRetrievalMerger.PrimitiveResultsMerger || retrieval instanceof CachedAggregatesRetrievalCreator.PrimitiveAggregatesCacheRetrieval) {
			// aggregation retrievals take precedence over primitive retrievals for the same location
			retrievals = this.getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
			if (retrievals == null) {
				return this.getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
			}
		} else if (retrieval instanceof AggregatesRetrievalCreator.PrimitiveCacheAggregatesWriter) {
			// pick the column matching the kind of the written retrieval
			if (((AggregatesRetrievalCreator.PrimitiveCacheAggregatesWriter) retrieval).isPrimitiveAggregation) {
				retrievals = this.getPrimitiveRetrievalsFrom(this.aggregationRetrievals, locId);
			} else {
				retrievals = this.getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
			}
		} else {
			retrievals = this.getPrimitiveRetrievalsFrom(this.primitiveRetrievals, locId);
		}
		return retrievals;
	}

	protected IPrimitiveRetrieval[] getPrimitiveRetrievalsFrom(IColumn<IPrimitiveRetrieval[]> column, int position) {
		// Rows beyond the column's capacity read as null instead of being requested from the
		// column.
		return column.getCapacity() > position ? column.read(position) : null;
	}

	/**
	 * Finalize the planning.
	 */
	public void finalizePlanning() {
		// Ensure that all existing primitive retrievals have a parent of postProcessedRetrievals
		for (IColumn<IPostProcessedRetrieval[]> retrievalsColumn : this.postProcessedRetrievals) {
			final int maxR = retrievalsColumn.getCapacity();
			for (int locId = 0; locId < maxR; locId++) {
				final IPostProcessedRetrieval[] retrievals = retrievalsColumn.read(locId);
				if (retrievals != null) {
					// Runs once per post-processed row that has retrievals; a location requested
					// by several post-processed measures is visited once per measure, and existing
					// primitive retrievals only gain parents they lack. executeAll reads the
					// columns when it is called, so retrievals added here are scheduled only if
					// this runs first.
					this.ensurePrimitiveRetrievals(retrievals, this.scopeLocations.read(locId), locId);
				}
			}
		}
	}

	public void executeAll() {
		// Primitives are started before the post-processed retrievals, which are started column by
		// column in measure-id order.
		this.executeAllPrimitives();

		for (IColumn<IPostProcessedRetrieval[]> postProcessedRetrieval : this.postProcessedRetrievals) {
			this.executeAll(postProcessedRetrieval);
		}

		// Force execution of all dependent retrieval mergers without any corresponding higher level partitions
		for (IAggregatesRetrieval merger : this.noCorrespondingPartitionMergers) {
			// These mergers belong to no partition of the requested plan and so have no retrieval
			// row that would start them; they are started here, last.
			merger.asyncExec();
		}
	}

	protected <T extends IAggregatesRetrieval> void executeAll(IColumn<T[]> retrievalsColumn) {
		// Starts every non-null retrieval of every row; asyncExec is called without waiting for
		// completion.
		final int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null) {
				for (IAggregatesRetrieval retr : retrievals) {
					// retrievals can be null
					if (retr != null) {
						retr.asyncExec();
					}
				}
			}
		}
	}

	protected void executeAllPrimitives() {
		// avoid executing primitive requests if none is planned
		if (this.getMaxNumPartitions() != 0 && this.getNumPlannedPrimitiveRetrievals() != 0) {
			// All primitive tasks share the root parent of the first non-null retrieval found, so
			// they complete under the same dependency tree.
			CancellableCountedCompleter<?> rootParent = getRootParent();
			// One task is created per mixed-workload pool, and each is handed both primitive
			// columns and this plan.
			for (int i = 0; i < QFSPools.getPoolCount(); i++) {

				new PrimitiveRetrievalsPerPoolTask(
						rootParent,
						this,
						primitiveRetrievals,
						aggregationRetrievals,
						QFSPools.getMixedWorkloadPool(i)).asyncExec();
			}
		}
	}

	/**
	 * @return the root parent, or {@code null} if there is no retrieval scheduled.
	 */
	public CancellableCountedCompleter<?> getRootParent() {
		CancellableCountedCompleter<?> rootParent;
		// Searches plain primitives, then aggregations, then post-processed columns, and returns
		// the root parent of the first non-null retrieval; a plan with no retrievals returns null.
		rootParent = getRootParent(this.primitiveRetrievals);
		if (rootParent != null) {
			return rootParent;
		}
		rootParent = getRootParent(this.aggregationRetrievals);
		if (rootParent != null) {
			return rootParent;
		}
		for (IColumn<IPostProcessedRetrieval[]> ppColumn : this.postProcessedRetrievals) {
			rootParent = getRootParent(ppColumn);
			if (rootParent != null) {
				return rootParent;
			}
		}
		// No parent found => empty plan
		return null;
	}

	/**
	 * Extract the root parent of a certain type of {@link IAggregatesRetrieval retrievals}
	 *
	 * @param retrievalsColumn
	 * 		Column of the specific retrievals
	 * @param <T>
	 * 		Type of the retrievals
	 *
	 * @return The root of these {@link IAggregatesRetrieval retrievals}
	 */
	protected <T extends IAggregatesRetrieval> CancellableCountedCompleter<?> getRootParent(IColumn<T[]> retrievalsColumn) {
		// Rows and partitions are scanned in order, so the answer comes from the lowest non-null
		// row and partition.
		final int maxR = retrievalsColumn.getCapacity();
		for (int r = 0; r < maxR; r++) {
			final IAggregatesRetrieval[] retrievals = retrievalsColumn.read(r);
			if (retrievals != null) {
				for (IAggregatesRetrieval retr : retrievals) {
					// retrievals can be null
					if (retr != null) {
						return retr.getRootParent();
					}
				}
			}
		}
		return null;
	}

	/**
	 * After executing the current plan, at any location one wants to know the intermediate results if presents, all results can be obtained from this method: The results contain all
	 * the result for all the measures with a given measure name. The result may not exist at all,or may be partially existing.
	 *
	 * @param location the location to search.
	 * @param partition the needed partition to obtain the result.
	 * @param measuresToCheck the measures to handle with.
	 * @param missingMeasures a <b>modifiable</b> collection that represents all the measures that are requested but not available.
	 * @return the joint intermediate results, may be {@code null} if nothing is available.
	 */
	public IInternalAggregatesRetrievalResult getFullResult(ILocation location, int partition, Collection<? extends IMeasureMember> measuresToCheck, List<IMeasureMember> missingMeasures) {
		// A location that is already a scope location is used as is; any other location is
		// resolved through the retriever's location-to-scope map.
		IScopeLocation scope = null;
		if (location instanceof IScopeLocation) {
			scope = (IScopeLocation)location;
		} else {
			// An unknown location reports every checked measure as missing (when a collection is
			// given) and returns null.
			scope = retriever.getLocationsToScope().get(location);
			if (scope == null) {
				if (missingMeasures != null) {
					missingMeasures.addAll(measuresToCheck);
				}
				return null;
			}
		}

		// if location not supported, return null.
		if (scope.getPointLocationPattern() == null) {
			// A scope without a point location pattern returns null without adding anything to
			// missingMeasures.
			return null;
		}

		// get the global location ID
		final int locId = ActivePivotAggregatesRetriever.getScopeLocationId(scope, cleansedLocations);
		// A scope never mapped in this plan's dictionary also reports every checked measure as
		// missing.
		if (locId < 0) {
			if (missingMeasures != null) {
				missingMeasures.addAll(measuresToCheck);
			}
			return null;
		}

		// read result
		IInternalAggregatesRetrievalResult result = this.getResultHolder(scope).results[partition].get();

		// load missing measures
		if (missingMeasures != null) {
			// A measure counts as missing when there is no result or when the result's measure
			// names do not include its name, so a partial result reports only the absent ones.
			for (IMeasureMember measure : measuresToCheck) {
				if (result == null || !result.getMeasures().contains(measure.getName())) {
					missingMeasures.add(measure);
				}
			}
		}
		// The result read from row locId must belong to the scope mapped to the same id.
		assert result == null || getLocationId(result.getScope()) == locId;

		return result;
	}

	protected int mapPostProcessedMeasure(IPostProcessedMeasure measure) {
		final int prevNumMeasures = this.postProcessedMeasures.size();
		// The dictionary returns the existing position for a known measure and the next free
		// position for a new one, so an id equal to the previous size signals a new measure.
		final int measureId = this.postProcessedMeasures.map(measure);

		if (measureId == prevNumMeasures) {
			// new measure id
			final IColumn<IPostProcessedRetrieval[]> column = new LazyChunkedColumn<>(DEFAULT_CHUNK_SIZE, true, null);
			// Keeps postProcessedRetrievals parallel to the measure dictionary: with two measures
			// mapped, a third gets id 2 and its column lands at index 2.
			this.postProcessedRetrievals.add(column);
		}

		return measureId;
	}

	protected IColumn<IPostProcessedRetrieval[]> getPostProcessedRetrievalsColumn(IPostProcessedMeasure measure) {
		final int measureId = this.postProcessedMeasures.getPosition(measure);
		// Returns null for a measure this plan never mapped instead of indexing the list.
		return measureId < 0 ? null : this.postProcessedRetrievals.get(measureId);
	}

	/**
	 * Retrieve the {@link IScopeLocation} corresponding to a provided {@link ILocation location}.
	 *
	 * @param location original location
	 * @return the corresponding scope
	 */
	public IScopeLocation toScopeLocation(ILocation location) {
		// Allowed only from tests; it maps the location as a side effect before looking up its
		// scope.
		EnvTest.ensureCalledWithinTests();
		this.mapLocation(location);
		return this.retriever.getLocationsToScope().get(location);
	}

	public int mapLocation(ILocation location) {
		// Mapping registers the location in the retriever's location-to-scope map and in this
		// plan's dictionary and scope column, returning the row id shared by every column.
		return ActivePivotAggregatesRetriever.mapLocation(location, this.retriever.getLocationsToScope(), this.cleansedLocations, this.scopeLocations, getHierarchicalMapping());
	}

	protected int mapScopeLocation(IScopeLocation scope) {
		// Same as mapLocation but for a location that is already a scope, so no hierarchical
		// mapping is needed.
		return ActivePivotAggregatesRetriever.mapScopeLocation(scope, this.retriever.getLocationsToScope(), this.cleansedLocations, this.scopeLocations);
	}

	@Override
	public int getLocationId(ILocation location) {
		// Looks the location up without mapping it, so unknown locations give a negative id.
		return ActivePivotAggregatesRetriever.getLocationId(location, this.retriever.getLocationsToScope(), this.cleansedLocations);
	}

	@Override
	public IScopeLocation getMatchingScope(ILocation location) {
		// Reads the retriever's shared map directly; it returns null for a location that was never
		// mapped.
		return this.getRetriever().getLocationsToScope().get(location);
	}
	
	/**
	 * Create a result {@link ICompletablePostProcessedRetrievalResultWriter} for the given post-processed retrieval, creating the underlying result if needed.
	 * @return the result writer
	 */
	@Override
	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter(IPostProcessedRetrieval retrievalDesc, int partition) {
		// The holder for the retrieval's location must exist; the writer is created on the result
		// stored in this partition's slot.
		final RetrievalResultHolder holder = this.getResultHolder(retrievalDesc.getLocation());
		final AtomicReference<IInternalAggregatesRetrievalResult> fullResult = holder.results[partition];
		// When nothing has been written yet, an empty result containing only this measure is
		// created and stored, so other writers on the same partition find and reuse it.
		if (fullResult.get() == null) {
			// Initialize the holder
			fullResult.set(RetrievalResultHolder.createEmptyResult(this, retrievalDesc.getLocation(), Collections.singleton(retrievalDesc.getMeasure())));
		}

		return fullResult.get().createPostProcessedResultWriter(retrievalDesc.getMeasure());
	}

	@SuppressWarnings("javadoc")
	public IPrimitiveRetrieval[] contributePrimitiveRetrievalFromParentPlan(
			ExecutionPlan parentPlan,
			CancellableCountedCompleter<?>[] parents,
			IScopeLocation scope,
			Collection<? extends IMeasureMember> measures,
			IGlobalAggregateProviderVersion provider,
			boolean cacheResult) {

		// This plan is the finer one; the pair holds mergers indexed by the requested plan's
		// partitions (left) and the same mergers indexed by this plan's partitions (right).
		final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP = createPrimitiveResultsMerger(parents, parentPlan, measures, scope);
		// The right-hand mergers, one per partition of this plan, become the parents of this
		// plan's primitive retrievals, so their results flow up through the mergers.
		final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();
		// the requested measures are also used as dependencies
		this.contributePrimitiveRetrieval(parentMergers, scope, measures, provider, this.partitioning, cacheResult, measures);
		// return the mergers created for the partitions of the requested plan
		return mergersP.getLeft();
	}

	protected IPrimitiveRetrieval[] contributePrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation location, int locId,
																 Collection<? extends IMeasureMember> measures, IGlobalAggregateProviderVersion provider, IPartitioningSnapshot partitioning,
																 boolean cacheResult, Collection<? extends IMeasureMember> dependencies) {

		// Shared by the public overload and the parent-plan path once the location id is known.
		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;

		// The holder must exist before any usage counter is incremented below.
		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		// An existing row is reused: it only gains the new parents, and the requested measures are
		// added to it below.
		if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, measures);
		} else {
			// New retrievals are created through the cache-aware or base creator chosen at
			// construction.
			retrievals = this.retrievalsCreator.createPrimitiveRetrievals(parents, location, measures, provider, partitioning, cacheResult, dependencies);

			// The column grows to locId + 1 rows so the write lands in range.
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}

		// With no measures requested nothing is added and no usage is counted.
		if (measures != null && !measures.isEmpty()) {

			int p = 0;
			for (IPrimitiveRetrieval retrieval : retrievals) {
				if (retrieval != null) {
					retrieval.addMeasures(measures);
					// increment counters on the result holder on all dependencies we need to keep
					int finalP = p;
					dependencies.forEach(dep -> {
						// Only dependencies that the retrieval actually computes get a counter, so
						// a dependency outside its measures never blocks dropping that partition's
						// result.
						if (retrieval.getMeasures().contains(dep)) {
							this.incrementDependencyInHolders(dep, location, finalP);
						}
					});
				}
				// p advances for null entries too, keeping it equal to the partition index of each
				// retrieval.
				p++;
			}
		}
		return retrievals;
	}

	@SuppressWarnings("javadoc")
	public IPrimitiveRetrieval[] contributePrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation scope,
															  Collection<? extends IMeasureMember> measures, IGlobalAggregateProviderVersion provider, IPartitioningSnapshot retrievalPartitioning, boolean cacheResult, Collection<? extends IMeasureMember> dependencies) {
		// The scope is mapped here, so a new location gets its id and scope row before the
		// retrievals are planned.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		// The scope stored at the row is passed on instead of the caller's instance, so every
		// retrieval for a location uses the same scope object.
		return this.contributePrimitiveRetrieval(parents, this.scopeLocations.read(locId), locId, measures, provider, retrievalPartitioning, cacheResult, dependencies);
	}

	/**
	 * Reuse the given post processed retrievals and create as many primitive retrievals missing.
	 *
	 * @param parents the parents of the post processed retrievals.
	 * @param location the location to update.
	 * @param locId the ID of the location.
	 */
	protected void ensurePrimitiveRetrievals(			
			IPostProcessedRetrieval[] parents,
			IScopeLocation location,
			int locId) {
		// Called from finalizePlanning with the post-processed array of one location, whose index
		// p is the partition.
		this.materializeResultHolder(locId);

		// Reads the aggregation column first and falls back to the plain primitive column.
		IPrimitiveRetrieval[] retrievals = this.getPrimitiveRetrievals(locId);

		if (retrievals != null) {
			final int maxP = retrievals.length;
			for (int p = 0; p < maxP; p++) {
				if (retrievals[p] != null) {
					final AAggregatesRetrieval retrieval = (AAggregatesRetrieval) retrievals[p];
					// The post-processed retrieval on partition p is cast to a completer and
					// attached as parent of the primitive retrieval on the same partition.
					final CancellableCountedCompleter<?> parent = (CancellableCountedCompleter<?>) parents[p];
					if (!retrieval.getParents().contains(parent)) {
						retrieval.addParentRetrieval(parent);
					}
				}
			}
		} else {
			final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;

			// With no primitive work at this location, a no-op primitive retrieval is created for
			// each partition that has a post-processed parent, so those parents still have a child
			// to wait on.
			int numRetrievals = parents.length;
			retrievals = new IPrimitiveRetrieval[numRetrievals];
			final IHierarchicalMapping mapping = this.getHierarchicalMapping();
			for (int p = 0; p < numRetrievals; p++) {
				final CancellableCountedCompleter<?> parent = (CancellableCountedCompleter<?>) parents[p];
				if (parent != null) {
					// Partitions whose parent is null keep a null entry and are skipped later by
					// every loop that tests for null.
					retrievals[p] = new NoOpPrimitiveAggregatesRetrieval(parent, location, this, p, mapping);
				}
			}

			// No-op retrievals always go to the plain primitive column, never to the aggregation
			// column.
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributeRangeSharingPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation scope,
																						Collection<? extends IMeasureMember> measures, IPartitioningSnapshot partitioning, boolean cacheResult, Collection<? extends IMeasureMember> dependencies) {
		// Same reuse-or-create flow as contributePrimitiveRetrieval, but new retrievals come from
		// the range-sharing creator, which returns a planning result instead of a bare array.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> result;

		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
		// Reused retrievals are wrapped in a fresh planning result built from the existing array.
		if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {

			this.addParentToExistingRetrievals(retrievals, parents, measures);

			result = new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
		} else {
			// no existing retrievals => need to create new ones
			result = this.retrievalsCreator.createRangeSharingPrimitiveRetrievals(parents, scope, measures, partitioning, cacheResult, dependencies);
			retrievals = result.resultRetrievals;

			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}

		if (measures != null && !measures.isEmpty()) {
			int p = 0;
			for (IPrimitiveRetrieval retrieval : retrievals) {
				if (retrieval != null) {
					// register the measures and increment the usages of all dependencies
					retrieval.addMeasures(measures);
					int finalP = p;
					// Unlike contributePrimitiveRetrieval, every dependency is counted for every
					// non-null partition, whether or not the retrieval lists it among its
					// measures.
					dependencies.forEach(dep -> this.incrementDependencyInHolders(dep, scope, finalP));
				}
				p++;
			}
		}

		return result;
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributeRangeSharingPrimitiveRetrievalFromParentPlan(ExecutionPlan parentPlan, CancellableCountedCompleter<?>[] parents,
			IScopeLocation scope, Collection<? extends IMeasureMember> measures, boolean cacheResult) {

		// Builds mergers between the requested plan and this finer plan; the right side, indexed
		// by this plan's partitions, serves as parents below.
		final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP = createPrimitiveResultsMerger(parents, parentPlan, measures, scope);
		final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

		// The requested measures are passed again as dependencies, so each one gets a usage
		// counter in this plan's holders.
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> planningResult = this.contributeRangeSharingPrimitiveRetrieval(parentMergers, scope, measures, this.getPartitioning(), cacheResult, measures);

		// also return the mergers created for the partitions of the requested plan
		return new AggregatesRetrievalCreator.PlanningResult<>(planningResult, mergersP.getLeft());
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributeRangeSharingPostProcessedRetrieval(CancellableCountedCompleter<?>[] parents,
																								IScopeLocation scope, IPostProcessedMeasure measure, IPostProcessor postProcessor, IPartitioningSnapshot partitioning, boolean cacheResult) {

		// Maps the measure too, which appends its column when the measure is new.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;
		// The measure id selects the column read just after materializing the holder.
		final int measureId = this.mapPostProcessedMeasure(measure);

		this.materializeResultHolder(locId);

		final IColumn<IPostProcessedRetrieval[]> ppColumn = this.postProcessedRetrievals.get(measureId);

		IPostProcessedRetrieval[]  retrievals;
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> result;

		// A row already planned for this measure and location is reused with the extra parents.
		if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
			result = new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
		} else {
			result = this.retrievalsCreator.createRangeSharingPostProcessedRetrievals(parents, scope, measure, (ILinearPostProcessor) postProcessor, partitioning, cacheResult);
			ppColumn.ensureCapacity(locId + 1);
			ppColumn.write(locId, result.resultRetrievals);
		}

		// The measure is counted once per non-null partition on this plan's holder, whether the
		// row was reused or created.
		for (int i = 0; i < result.resultRetrievals.length; i++) {
			if (result.resultRetrievals[i] != null) {
				this.incrementDependencyInHolders(measure, scope, i);
			}
		}

		return result;
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributeRangeSharingPostProcessedRetrievalFromParentPlan(ExecutionPlan parentPlan, CancellableCountedCompleter<?>[] parents,
			IScopeLocation scope, IPostProcessedMeasure measure, IPostProcessor postProcessor, boolean cacheResult) {

		// Post-processed variant of the parent-plan path: mergers carry the measure and
		// post-processor so each can handle the measure's results for its partition.
		final IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]> mergersP = createPostProcessedResultsMerger(parents, parentPlan, scope, measure, postProcessor);
		final APostProcessedRetrievalMerger[] parentMergers = mergersP.getRight();

		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> planningResult = this.contributeRangeSharingPostProcessedRetrieval(parentMergers, scope, measure, postProcessor, this.getPartitioning(), cacheResult);

		// also return the mergers created for the partitions of the requested plan
		return new AggregatesRetrievalCreator.PlanningResult<>(planningResult, mergersP.getLeft());
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributeCachedPrimitiveRetrieval(CancellableCountedCompleter<?>[] parents,
			IScopeLocation scope, Collection<? extends IMeasureMember> measures, Map<IMeasureMember, ICachedAggregates> cachedAggregates, Collection<? extends IMeasureMember> dependencies) {
		// Same reuse-or-create flow as the other primitive contributions, but new retrievals read
		// the given cached aggregates.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
		// Existing rows are reused only when they sit in the plain primitive column; the
		// aggregation column is not consulted here.
		if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, measures);
		} else {
			retrievals = this.retrievalsCreator.createCachedPrimitiveRetrievals(parents, scope, measures, cachedAggregates);

			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}

		// Store usages of the dependencies on the holders
		for (int i = 0; i < retrievals.length; i++) {
			int finalI = i;
			IPrimitiveRetrieval[] finalRetrievals = retrievals;
			// Counters are incremented on each retrieval's own execution plan, not necessarily
			// this one, for every dependency on every partition index.
			dependencies.forEach(dep ->
					finalRetrievals[finalI]
					.getExecutionPlan()
					.incrementDependencyInHolders(dep, scope, finalI));
		}

		return new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributeCachedPrimitiveAggregationRetrieval(
																							 CancellableCountedCompleter<?>[] parents,
																							 IScopeLocation scope,
																							 Collection<? extends IMeasureMember> measures,
																							 Map<IMeasureMember, ICachedAggregates> cachedAggregates,
																							 Collection<? extends IMeasureMember> dependencies) {
		// Aggregation counterpart of contributeCachedPrimitiveRetrieval, storing into and reusing
		// from the aggregation column.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0 : scope;

		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		final IColumn<IPrimitiveRetrieval[]> aggregationRetrievalColumn = this.aggregationRetrievals;

		// The assertion on the mapped id carries the scope in its message to help find an unmapped
		// location.
		if (locId < aggregationRetrievalColumn.getCapacity() && (retrievals = aggregationRetrievalColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, measures);
		} else {
			// no existing retrievals to reuse => create new ones
			retrievals = this.retrievalsCreator.createCachedPrimitiveAggregationRetrievals(parents, scope, measures, cachedAggregates);

			aggregationRetrievalColumn.ensureCapacity(locId + 1);
			aggregationRetrievalColumn.write(locId, retrievals);
		}

		// Store usages of the dependencies on the holders
		for (int i = 0; i < retrievals.length; i++) {
			// As in the primitive variant, usages go to the plan owning each retrieval and are
			// counted for every dependency on every partition index.
			int finalI = i;
			IPrimitiveRetrieval[] finalRetrievals = retrievals;
			dependencies.forEach(dep -> finalRetrievals[finalI]
					.getExecutionPlan()
					.incrementDependencyInHolders(dep, scope, finalI));
		}

		return new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
	}

	protected void addParentToExistingRetrievals(IAggregatesRetrieval[] retrievals, CancellableCountedCompleter<?>[] parents, Collection<? extends IMeasureMember> measures) {
		// parents must be indexed like retrievals, one per partition; a parent already present is
		// not added twice, so repeated contributions do not duplicate edges.
		final int maxP = retrievals.length;
		for (int p = 0; p < maxP; p++) {
			final IAggregatesRetrieval retrieval = retrievals[p];
			if (retrieval != null) {
				// The measure check applies only when the retriever is exactly
				// ActivePivotAggregatesRetriever; subclasses may reuse retrievals that lack some
				// requested measures.
				assert !this.retriever.getClass().equals(ActivePivotAggregatesRetriever.class) || retrieval.getMeasures().containsAll(measures);
				if (!retrieval.getParents().contains(parents[p])) {
					retrieval.addParentRetrieval(parents[p]);
				}
			}
		}
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributeCachedPostProcessedRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation scope, IPostProcessedMeasure measure, IPostProcessor postProcessor, ICachedAggregates cachedResult) {
		// Cached post-processed variant: maps location and measure, materializes the holder, then
		// reuses or creates the row in the measure's column.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;
		final int measureId = this.mapPostProcessedMeasure(measure);

		this.materializeResultHolder(locId);

		IPostProcessedRetrieval[] retrievals;
		final IColumn<IPostProcessedRetrieval[]> ppColumn = this.postProcessedRetrievals.get(measureId);
		if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
		} else {
			retrievals = this.retrievalsCreator.createCachedPostProcessedRetrievals(parents, scope, measure, postProcessor, cachedResult);
			ppColumn.ensureCapacity(locId + 1);
			ppColumn.write(locId, retrievals);
		}

		for (int i = 0; i < retrievals.length; i++) {
			final int finalI = i;
			// Every partition index counts the measure once, on the plan of the retrieval stored
			// there.
			retrievals[finalI].getExecutionPlan().incrementDependencyInHolders(measure, scope, finalI);
		}

		return new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributePostProcessedRetrievalFromParentPlan(ExecutionPlan parentPlan, CancellableCountedCompleter<?>[] parents, IScopeLocation scope,
			IPostProcessedMeasure measure, IPostProcessor postProcessor, boolean cacheResult) {
		// The location id is used to read the canonical scope stored at that row.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		// Create the results mergers between the requested plan and this plan
		final IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]> mergersP = createPostProcessedResultsMerger(parents, parentPlan, scope, measure, postProcessor);

		// Mapping happens after the mergers are built, so a new measure gets its column just
		// before the underlying contribution uses it.
		final int measureId = this.mapPostProcessedMeasure(measure);

		// The measure is read back from the dictionary so the stored instance is used, and it is
		// listed as its own dependency so its usage gets counted.
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> underlyingResult =
				this.contributePostProcessedRetrieval(
						mergersP.getRight(),					// the mergers are the parents
						this.scopeLocations.read(locId),
						locId,
						this.postProcessedMeasures.read(measureId),
						measureId,
						postProcessor,
						this.getPartitioning(),
						cacheResult,
						Collections.singletonList(measure));

		// Return the underlying planning result together with the mergers created for the requested plan
		return new AggregatesRetrievalCreator.PlanningResult<>(underlyingResult, mergersP.getLeft());
	}

	protected AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributePostProcessedRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation location, int locId,
																					   IPostProcessedMeasure measure, int measureId, IPostProcessor postProcessor, IPartitioningSnapshot partitioning,
																					   boolean cacheResult, Collection<? extends IMeasureMember> dependencies) {
		// The column for measureId must already exist, which mapPostProcessedMeasure guarantees
		// for every caller here.
		final IColumn<IPostProcessedRetrieval[]> ppColumn = this.postProcessedRetrievals.get(measureId);

		// Same holder creation as materializeResultHolder: only a missing or empty row gets a new
		// holder.
		if (this.resultHolders.getCapacity() <= locId || this.resultHolders.read(locId) == null) {
			this.resultHolders.ensureCapacity(locId + 1);
			this.resultHolders.write(locId, new RetrievalResultHolder(this.getMaxNumPartitions()));
		}

		IPostProcessedRetrieval[] retrievals;
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> result;

		// Reuses the row for this measure and location when present, adding the new parents.
		if (locId < ppColumn.getCapacity() && (retrievals = ppColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, Collections.singletonList(measure));
			result = new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
		} else {
			result = this.retrievalsCreator.createPostProcessedRetrievals(parents, location, measure, postProcessor, partitioning, cacheResult, dependencies);
			ppColumn.ensureCapacity(locId + 1);
			ppColumn.write(locId, result.resultRetrievals);
		}

		if (result.resultRetrievals != null) {
			for (int i = 0; i < result.resultRetrievals.length; i++) {
				final IPostProcessedRetrieval retr = result.resultRetrievals[i];
				// The measure is counted only when the caller lists it as a dependency; otherwise
				// no usage is recorded here for it.
				if (retr != null && dependencies.contains(measure)) {
					this.incrementDependencyInHolders(measure, location, i);
				}
			}
		}
		return result;
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> contributePostProcessedRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation location, IPostProcessedMeasure measure, IPostProcessor postProcessor, IPartitioningSnapshot partitioning, Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchers, boolean cacheResult, Collection<? extends IMeasureMember> requestedDependencies) {
		// Entry point for an ordinary post-processed contribution; a null partitioning is replaced
		// by PartitioningSnapshot.NONE before planning.
		final int locId = this.mapScopeLocation(location);

		assert locId >= 0;
		final int measureId = this.mapPostProcessedMeasure(measure);

		// Location and measure are mapped first so the canonical scope and measure instances
		// stored at their ids are passed on.
		final AggregatesRetrievalCreator.PlanningResult<IPostProcessedRetrieval> result = this.contributePostProcessedRetrieval(parents, this.scopeLocations.read(locId), locId, this.postProcessedMeasures.read(measureId), measureId, postProcessor, partitioning != null ? partitioning : PartitioningSnapshot.NONE, cacheResult, requestedDependencies);

		// Prefetch requests are attached to the retrievals reported as to be executed, which can
		// differ from the retrievals stored in the column.
		if (result.execRetrievals != null) {
			for (IPostProcessedRetrieval retr : result.execRetrievals) {
				// retrievals can be null
				if (retr != null) {
					retr.addPrefetchRequests(prefetchers);
				}
			}
		}

		return result;
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrieval(
																					   CancellableCountedCompleter<?>[] parents,
																					   IScopeLocation scope,
																					   IScopeLocation prefetchLocation,
																					   Collection<? extends IMeasureMember> measures,
																					   Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
																					   Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests,
																					   IPartitioningSnapshot partitioning,
																					   Collection<? extends IMeasureMember> dependencies,
																					   boolean cacheResult) {
		// Maps the scope and delegates with the stored scope and its id.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		// The prefetch location is passed through unchanged, without being mapped here.
		return this.contributePrimitiveAggregationRetrieval(parents, this.scopeLocations.read(locId), prefetchLocation, locId, measures, aggregationProcedures, externalRequests, partitioning, dependencies, cacheResult);

	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrieval(
																					   CancellableCountedCompleter<?>[] parents,
																					   IScopeLocation scope,
																					   IScopeLocation prefetchLocation,
																					   int locId,
																					   Collection<? extends IMeasureMember> measures,
																					   Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
																					   Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests,
																					   IPartitioningSnapshot partitioning,
																					   Collection<? extends IMeasureMember> dependencies,
																					   boolean cacheResult) {
		// Despite the local name, this reads and writes the aggregation column.
		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.aggregationRetrievals;
		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> result;

		// An existing aggregation row at this location is reused with the extra parents.
		if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
			this.addParentToExistingRetrievals(retrievals, parents, measures);
			result = new AggregatesRetrievalCreator.PlanningResult<>(retrievals);
		} else {
			result = this.retrievalsCreator.createPrimitiveAggregationRetrievals(parents, scope, prefetchLocation, measures, aggregationProcedures, externalRequests, partitioning, cacheResult);
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, result.resultRetrievals);
		}

		// As for plain primitives, only dependencies that a retrieval lists among its measures get
		// a counter, per partition index.
		if (measures != null && !measures.isEmpty()) {

			int p = 0;
			for (IPrimitiveRetrieval retrieval : result.resultRetrievals) {
				if (retrieval != null) {
					retrieval.addMeasures(measures);
					// increment counters on the result holder on all dependencies we need to keep
					int finalP = p;
					dependencies.forEach(dep -> {
						if (retrieval.getMeasures().contains(dep)) {
							this.incrementDependencyInHolders(dep, scope, finalP);
						}
					});
				}
				p++;
			}
		}

		return result;
	}

	@SuppressWarnings("javadoc")
	public AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> contributePrimitiveAggregationRetrievalFromParentPlan(
																									  ExecutionPlan parentPlan,
																									  CancellableCountedCompleter<?>[] parents,
																									  IScopeLocation scope,
																									  IScopeLocation prefetchLocation,
																									  Collection<? extends IMeasureMember> measures,
																									  Collection<? extends IAnalysisAggregationProcedure<?>> aggregationProcedures,
																									  Map<? extends IAnalysisAggregationProcedure<?>, ? extends Map<String, ? extends DatabasePrefetchRequest>> externalRequests,
																									  boolean cacheResult) {

		final IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> mergersP = createPrimitiveResultsMerger(parents, parentPlan, measures, scope);
		// The right-side mergers, indexed by this plan's partitions, become parents; the requested
		// measures double as dependencies, and this plan's own partitioning is used.
		final APrimitiveRetrievalMerger[] parentMergers = mergersP.getRight();

		// the requested measures are also used as dependencies
		final AggregatesRetrievalCreator.PlanningResult<IPrimitiveRetrieval> underlingResult = this.contributePrimitiveAggregationRetrieval(parentMergers, scope, prefetchLocation,
				measures, aggregationProcedures, externalRequests, partitioning, measures, cacheResult);

		// also return the mergers created for the partitions of the requested plan
		return new AggregatesRetrievalCreator.PlanningResult<>(underlingResult, mergersP.getLeft());
	}

	public void contributeEmptyRetrieval(CancellableCountedCompleter<?>[] parents, IScopeLocation scope, Collection<? extends IMeasureMember> measures, Collection<? extends IMeasureMember> dependencies) {
		// Plans a location whose retrievals do no work, so parents still get a child per
		// partition.
		final int locId = this.mapScopeLocation(scope);
		assert locId >= 0;

		this.materializeResultHolder(locId);

		IPrimitiveRetrieval[] retrievals;
		final IColumn<IPrimitiveRetrieval[]> primitiveColumn = this.primitiveRetrievals;
		// A reused row is expected to hold only no-op retrievals, which the assertion below checks
		// per entry.
		if (locId < primitiveColumn.getCapacity() && (retrievals = primitiveColumn.read(locId)) != null) {
			// if an empty results exists, check that it is empty and reuse it
			for (IPrimitiveRetrieval retrieval : retrievals) {
				assert retrieval instanceof NoOpPrimitiveAggregatesRetrieval;
			}

			this.addParentToExistingRetrievals(retrievals, parents, measures);
		} else {
			// A new row needs one parent slot per partition of this plan.
			assert parents.length == this.getMaxNumPartitions();
			// Starting from an all-null array, the helper fills entries so partitions with a
			// parent get a no-op retrieval at the stored scope.
			retrievals = AggregatesRetrievalCreator.replaceNullsWithNoOpRetrievals(
					parents, this.scopeLocations.read(locId),
					new IPrimitiveRetrieval[parents.length], this);
			primitiveColumn.ensureCapacity(locId + 1);
			primitiveColumn.write(locId, retrievals);
		}

		if (measures != null && !measures.isEmpty()) {
			for (int p = 0; p < retrievals.length; p++) {
				IPrimitiveRetrieval retr = retrievals[p];
				if (retr != null) {
					retr.addMeasures(measures);
					// increment counters on the result holder on all dependencies we need to keep
					int finalP = p;
					dependencies.forEach(dep -> {
						if (retr.getMeasures().contains(dep)) {
							this.incrementDependencyInHolders(dep, scope, finalP);
						}
					});
				}
			}
		}
	}

	public void getRetrievals(final ILocation location, final Collection<? extends IMeasureMember> measures, final Set<IAggregatesRetrieval> retrievals) {
		// An unmapped location only logs at fine level and adds nothing to the set.
		final int locId = this.getLocationId(location);
		if (locId == -1) {
			LOGGER.fine(() -> "No retrieval matching the pair (location, measures) = (" + location + ", " + measures + "). The given location has never been mapped in this plan.");
		} else {
			IPrimitiveRetrieval[] primitiveRetrievals = this.getPrimitiveRetrievals(locId);
			IPrimitiveRetrieval primitiveRetr = null;
			// Only the partition-0 retrieval is used; for primitive measures it is the same
			// retrieval for all of them, so the set keeps one copy.
			if (primitiveRetrievals != null && primitiveRetrievals.length > 0) {
				primitiveRetr = primitiveRetrievals[0];
			}

			for (IMeasureMember measure : measures) {
				IAggregatesRetrieval retr = null;
				// Post-processed measures are looked up in their own column; an unmapped measure
				// or an unwritten row adds nothing.
				if (measure instanceof IPostProcessedMeasure) {
					final IColumn<IPostProcessedRetrieval[]> ppColumn = this.getPostProcessedRetrievalsColumn((IPostProcessedMeasure)measure);
					if (ppColumn != null && locId < ppColumn.getCapacity()) {
						final IPostProcessedRetrieval[] retrs = ppColumn.read(locId);
						if (retrs != null && 0 < retrs.length) {
							retr = retrs[0];
						}
					}
				} else {
					retr = primitiveRetr;
				}
				if (retr != null) {
					// Adding to a set means a retrieval serving several requested measures appears
					// once.
					retrievals.add(retr);
				}
			}
		}
	}

	protected IPair<APrimitiveRetrievalMerger[], APrimitiveRetrievalMerger[]> createPrimitiveResultsMerger(CancellableCountedCompleter<?>[] parents,
																										   ExecutionPlan requestedPlan,
																										   Collection<? extends IMeasureMember> measures,
																										   IScopeLocation location) {
		// One merger per requested partition that has a parent; requested partitions without a
		// parent keep a null merger.
		final APrimitiveRetrievalMerger[] mergersAsReq = new APrimitiveRetrievalMerger[requestedPlan.getMaxNumPartitions()];
		final int numP = requestedPlan.getMaxNumPartitions();
		for (int p = 0; p < numP; p++) {
			if (parents[p] != null) {
				mergersAsReq[p] = new APrimitiveRetrievalMerger.PrimitiveResultsMerger(parents[p], requestedPlan, location, p, this, retriever.getHierarchicalMapping());
			}
		}

		final IPartitioningSnapshot reqPartitioning = requestedPlan.partitioning;
		final IPartitioningSnapshot finerPartitioning = this.partitioning;
		final APrimitiveRetrievalMerger[] mergersAsFiner = new APrimitiveRetrievalMerger[this.getMaxNumPartitions()];
		final int maxP = this.getMaxNumPartitions();
		for (int finerPart = 0; finerPart < maxP; finerPart++) {
			// Maps this plan's partition to the requested plan's partition through the two
			// algorithms and the retriever's identity mapping of partitioning fields.
			final int reqPart = reqPartitioning.getAlgorithm().getPartitionId(finerPartitioning.getAlgorithm(), this.retriever.getPartitioningFieldsIdentityMapping(), finerPart);

			// A result at or beyond the requested partition count has no requested counterpart, so
			// a dedicated merger rooted at the parents' root is created and kept for executeAll to
			// start.
			if (reqPart >= requestedPlan.getMaxNumPartitions()) {
				final APrimitiveRetrievalMerger merger = new APrimitiveRetrievalMerger.NoCorrespondingPartitionPrimitiveResultsMerger(this.findRootParent(parents), requestedPlan, location, measures, reqPart, this, retriever.getHierarchicalMapping());
				mergersAsFiner[finerPart] = merger;
				this.noCorrespondingPartitionMergers.add(merger);
			} else {
				final APrimitiveRetrievalMerger merger = mergersAsReq[reqPart];
				mergersAsFiner[finerPart] = merger;
				// Several finer partitions may share one requested merger; if finer partitions 0
				// and 2 both map to requested partition 0, they both point at mergersAsReq[0],
				// which is marked used.
				merger.isUsed = true;
			}
		}

		// Left is indexed by the requested plan's partitions, right by this plan's partitions.
		return new Pair<>(mergersAsReq, mergersAsFiner);
	}

	protected CancellableCountedCompleter<?> findRootParent(CancellableCountedCompleter<?>[] parents) {
		// Returns the root parent of the first non-null parent, or null when every entry is null.
		for (CancellableCountedCompleter<?> parent : parents) {
			if (parent != null) {
				return AAggregatesRetrieval.findRootParent(parent);
			}
		}

		return null;
	}

	protected IPair<APostProcessedRetrievalMerger[], APostProcessedRetrievalMerger[]> createPostProcessedResultsMerger(
			CancellableCountedCompleter<?>[] parents,
																													   ExecutionPlan requestedPlan,
																													   IScopeLocation location,
																													   IPostProcessedMeasure measure,
																													   IPostProcessor postProcessor) {
		// Same two-sided construction as createPrimitiveResultsMerger, with mergers that carry the
		// measure and its post-processor.
		final APostProcessedRetrievalMerger.PostProcessedResultsMerger[] mergersAsReq = new APostProcessedRetrievalMerger.PostProcessedResultsMerger[requestedPlan.getMaxNumPartitions()];
		final int numP = requestedPlan.getMaxNumPartitions();

		for (int p = 0; p < numP; p++) {
			if (parents[p] != null) {
				mergersAsReq[p] = new APostProcessedRetrievalMerger.PostProcessedResultsMerger(parents[p], location, requestedPlan, p, this, measure, postProcessor);
			}
		}

		final IPartitioningSnapshot reqPartitioning = requestedPlan.partitioning;
		final IPartitioningSnapshot finerPartitioning = this.partitioning;
		final APostProcessedRetrievalMerger[] mergersAsFiner = new APostProcessedRetrievalMerger.PostProcessedResultsMerger[this.getMaxNumPartitions()];
		final int maxP = this.getMaxNumPartitions();
		for (int finerPart = 0; finerPart < maxP; finerPart++) {
			// The same partition mapping as for primitives decides which requested merger each
			// finer partition feeds.
			final int reqPart = reqPartitioning.getAlgorithm().getPartitionId(finerPartitioning.getAlgorithm(), this.retriever.getPartitioningFieldsIdentityMapping(), finerPart);

			// Out-of-range partitions get a merger with no requested counterpart, which is also
			// started by executeAll.
			if (reqPart >= requestedPlan.getMaxNumPartitions()) {
				final APostProcessedRetrievalMerger merger = new APostProcessedRetrievalMerger.NoCorrespondingPartitionPostProcessedResultsMerger(this.findRootParent(parents), location, requestedPlan, reqPart, this, measure, postProcessor);
				mergersAsFiner[finerPart] = merger;
				this.noCorrespondingPartitionMergers.add(merger);
			} else {
				final APostProcessedRetrievalMerger.PostProcessedResultsMerger merger = mergersAsReq[reqPart];
				mergersAsFiner[finerPart] = merger;
				merger.isUsed = true;
			}
		}

		return new Pair<>(mergersAsReq, mergersAsFiner);
	}

	protected IInternalAggregatesRetrievalResult mergePrimitiveResults(List<? extends IInternalAggregatesRetrievalResult> resultsToMerge) {
		// Needs at least two inputs; empty ones are skipped.
		final int numResults = resultsToMerge.size();

		assert numResults > 1;
		IInternalAggregatesRetrievalResult result = null;

		for (IInternalAggregatesRetrievalResult retrieval : resultsToMerge) {
			if (!retrieval.isEmpty()) {
				if (result == null) {
					// The first non-empty result is cloned with clonePrimitives, and each later
					// non-empty result is aggregated into that clone; if all are empty the method
					// returns null.
					result = retrieval.clonePrimitives();
				} else {
					result.mergePrimitiveResultsByAggregating(retrieval);
				}
			}
		}

		return result;
	}

	@Override
	public String toString() {
		// Includes the rendered partitioning, partition count, filter and measures provider.
		return getClass().getSimpleName() +
				"{" +
				"partitioning=[" + printPartitioning() + "]" +
				", getMaxNumPartitions()=" + getMaxNumPartitions() +
				", filter=" + filter +
				", measuresProvider=" + measuresProvider +
				'}';
	}

	/**
	 * Prints the plan's summary line followed by one line per location that has both a scope and a
	 * result holder.
	 */
	public static String printResultHolders(ExecutionPlan executionPlan) {
		StringBuilder sb = new StringBuilder();
		sb.append(executionPlan.toString()).append(System.lineSeparator());
		executionPlan.appendPrintableResultHolders(sb);
		sb.append(System.lineSeparator());
		return sb.toString();
	}

	public void appendPrintableResultHolders(StringBuilder sb) {
		// Walks the scope column's rows and prints only rows where both the holder and the scope
		// are set.
		for (int i = 0; i < scopeLocations.getCapacity(); i++) {
			if (resultHolders.read(i) != null && scopeLocations.read(i) != null) {
				sb.append(scopeLocations.read(i)).append(": ").append(resultHolders.read(i)).append(System.lineSeparator());
			}
		}
	}

	/**
	 * Being static and synchronized, all calls lock the ExecutionPlan class, so merges of any
	 * plans run one at a time.
	 */
	protected synchronized static void mergeHolder(
			Set<IMeasureMember> measures, IScopeLocation location,
			ExecutionPlan executionPlan, int partition,
			ExecutionPlan subPlan, Integer subPlanPartition) {

		// Both partitions must be inside their plan's range; out-of-range calls leave both holders
		// unchanged.
		if (partition < executionPlan.getMaxNumPartitions()
				&& subPlanPartition < subPlan.getMaxNumPartitions()) {
			final Map<IMeasureMember, AtomicInteger> holderEntry = executionPlan.getResultHolder(location).usages[partition];
			final Map<IMeasureMember, AtomicInteger> subHolderEntry = subPlan.getResultHolder(location).usages[subPlanPartition];
			// For each measure, the sub plan's counter replaces the plan's own, so later
			// increments or decrements through either plan hit one shared counter.
			for (final IMeasureMember measure : measures) {
				// we check if there is a planned decrement
				if (holderEntry.get(measure) != null) {
					// The plan's pending count is carried over; for example a plan count of 2 and
					// a sub plan count of 1 leave the shared counter at 3.
					int usageCountInPlan = holderEntry.get(measure).get();
					// The sub plan must already have a counter for the measure, and it is expected
					// to be positive before the add.
					int previousCountInSubPlan = subHolderEntry.get(measure).getAndAdd(usageCountInPlan);
					assert previousCountInSubPlan > 0;
				}

				// the plan now shares the usage counter of the sub plan
				holderEntry.put(measure, subHolderEntry.get(measure));
			}
		}
	}
}
