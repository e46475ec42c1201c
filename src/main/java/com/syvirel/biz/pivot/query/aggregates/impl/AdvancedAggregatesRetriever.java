/*
 * Gives a post-processor read access to the underlying aggregates of its retrieval and write
 * access to a result writer made by that retrieval. Reads are served from what the retrieval
 * prefetched; whatever was missing goes through onMissedPrefetch, which throws, logs or ignores
 * it, and is then retrieved on the fly. The single-location overloads all funnel into the variant
 * taking location, measures and filter, filling in the retrieval's own location and filter when
 * they are not given. Every writing method forwards unchanged to the one writer created in the
 * constructor, which the caller completes through getWriter once the post-processor is done.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IMultiSourceAggregationFunction;
import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICellTransformProcedure;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ITransformProcedure;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;
import com.syvirel.biz.pivot.query.aggregates.IAdvancedAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.InefficientPrefetchException;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.PostProcessedAggregatesRetrieval;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.logging.Logger;

/**
 * The {@link IAdvancedAggregatesRetriever} given to a post-processor evaluated by a
 * {@link PostProcessedAggregatesRetrieval}: it reads the underlying aggregates the retrieval
 * prefetched, and writes the results of the post-processor through the writer of the retrieval.
 * <p>
 * Underlying aggregates that were not prefetched are retrieved on the fly, after a warning or an
 * {@link InefficientPrefetchException} as the missed prefetch behavior of the retrieval says.
 */
public class AdvancedAggregatesRetriever implements IAdvancedAggregatesRetriever {

	/**
	 * Used only to log a missed prefetch under the WARN behavior.
	 */
	private static final Logger LOGGER = MessagesQueries.getLogger(AdvancedAggregatesRetriever.class);

	/** The retrieval evaluating the post-processor. */
	protected final PostProcessedAggregatesRetrieval retrieval;
	/** The measures of the query. */
	protected final IMeasuresProvider measuresProvider;
	/** The writer of the results. */
	protected final ICompletablePostProcessedRetrievalResultWriter writer;

	/**
	 * @param retrieval the retrieval evaluating the post-processor
	 * @param measuresProvider the measures of the query
	 */
	public AdvancedAggregatesRetriever(PostProcessedAggregatesRetrieval retrieval, IMeasuresProvider measuresProvider) {
		this.retrieval = retrieval;
		this.measuresProvider = measuresProvider;
		// The writer is created once here and shared by every writing method and by getWriter, so
		// all results of the post-processor land in the same writer.
		this.writer = retrieval.createPostProcessedResultWriter();
	}

	/**
	 * @return the writer of the results, to complete once the post-processor is evaluated
	 */
	public ICompletablePostProcessedRetrievalResultWriter getWriter() {
		return writer;
	}

	/**
	 * Applies the missed prefetch behavior of the retrieval to retrievals that were not prefetched.
	 *
	 * @param missing what was not prefetched
	 * @throws InefficientPrefetchException if the behavior is to throw
	 */
	protected void onMissedPrefetch(final Collection<?> missing) {
		// An empty collection means everything was prefetched, so the behavior is not applied and
		// no message is built.
		if (missing.isEmpty()) {
			return;
		}
		final String message = "The post-processor " + retrieval.getMeasure().getName() + " on " + retrieval.getLocation()
				+ " reads aggregates that were not prefetched: " + missing;
		final IMissedPrefetchBehavior.Behavior behavior = retrieval.getMissedPrefetchBehavior();
		// A behavior other than THROW or WARN lets the miss pass silently. In every case that does
		// not throw, the calling method goes on to retrieve the missing part.
		if (behavior == IMissedPrefetchBehavior.Behavior.THROW) {
			throw new InefficientPrefetchException(message);
		} else if (behavior == IMissedPrefetchBehavior.Behavior.WARN) {
			LOGGER.warning(message);
		}
	}

	@Override
	public IScopedAggregatesRetrievalResult retrieveAggregates(Collection<? extends IPrefetchRequest<?>> requests) {
		final List<IAggregatesRetrievalDescription> missing = new ArrayList<>();
		// getUnderlyingResults fills the list with the descriptions it could not serve from the
		// prefetched results.
		final ScopedAggregatesRetrievalResult result = retrieval.getUnderlyingResults(requests, missing);
		if (!missing.isEmpty()) {
			// The behavior is applied before anything is retrieved, so under THROW no on-the-fly
			// retrieval happens.
			onMissedPrefetch(missing);
			// The missing retrievals are performed into the same scoped result, so one result
			// covers both the prefetched and the missing requests.
			retrieval.performMissingRetrievals(result, missing);
		}
		return result;
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(IPrefetchRequest<?> request) {
		// The request's own filter is used, not the retrieval's.
		return retrieveAggregates(request.getLocation(), request.getMeasures(), request.getFilter());
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final Collection<? extends IMeasureMember> measures) {
		return retrieveAggregates(location, measures, retrieval.getFilter());
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final ILocation location,
			final Collection<? extends IMeasureMember> measures, final ICubeFilter filter) {
		// The measures become a set inside the definition, so a measure named twice is retrieved
		// once.
		final IAggregatesRetrievalDescription description = new AggregatesRetrievalDefinition(location, filter, measures);
		final List<IMeasureMember> missing = new ArrayList<>();
		// Here the list collects missing measures, not descriptions: the measures of this
		// description that the prefetched result lacks.
		final IAggregatesRetrievalResult result = retrieval.getUnderlyingResult(description, missing);
		if (missing.isEmpty()) {
			return result;
		}
		onMissedPrefetch(missing);
		// Retrieve everything on the fly
		final List<IAggregatesRetrievalDescription> missingRetrievals = new ArrayList<>(Collections.singletonList(description));
		// Asking for no requests yields an empty scoped result to fill; a fresh list is passed
		// because nothing can be missing from an empty request.
		final ScopedAggregatesRetrievalResult scoped = retrieval.getUnderlyingResults(Collections.emptyList(), new ArrayList<>());
		retrieval.performMissingRetrievals(scoped, missingRetrievals);
		// The answer is read back from the filled result at the same location and filter the
		// description was built with.
		return scoped.getResult(location, filter);
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final String... measures) {
		// The argument order changes to reach the overload that takes the filter before the
		// measure names.
		return retrieveAggregates(location, retrieval.getFilter(), measures);
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final ICubeFilter filter, final String... measures) {
		final List<IMeasureMember> members = new ArrayList<>(measures.length);
		for (final String measure : measures) {
			// Names are resolved in order, and the first unknown one throws before any retrieval
			// starts.
			members.add(getMeasure(measure));
		}
		return retrieveAggregates(location, members, filter);
	}

	@Override
	public IAggregatesRetrievalResult retrieveAggregates(final String measure) {
		// Reads one measure at the retrieval's own location and under its own filter.
		return retrieveAggregates(retrieval.getLocation(), Arrays.asList(getMeasure(measure)), retrieval.getFilter());
	}

	@Override
	@SuppressWarnings("unchecked")
	public <CONTEXT> Collection<? extends IPrefetchRequest<CONTEXT>> getPrefechRequests(final String absoluteName) {
		// The retrieval returns the requests under the given name without their context type; the
		// cast is not checked, so the element type is the one the caller asks for.
		return (Collection<? extends IPrefetchRequest<CONTEXT>>) retrieval.getPrefetchRequests(absoluteName);
	}

	@Override
	public IMeasureMember getMeasure(String measureName) {
		final IMeasureMember measure = measuresProvider.getMeasure(measureName);
		// A null from the provider becomes an IllegalArgumentException naming the measure, so
		// callers never get a null member.
		if (measure == null) {
			throw new IllegalArgumentException("Unknown measure " + measureName);
		}
		return measure;
	}

	@Override
	public IScopeLocation getScope() {
		// Scope, capacity and points come from the writer, so this object holds no result state of
		// its own.
		return writer.getScope();
	}

	@Override
	public int getCapacity() {
		return writer.getCapacity();
	}

	@Override
	public int ensureCapacity(int minCapacity) {
		// The writer decides how much capacity it actually reserves; its answer is returned
		// unchanged.
		return writer.ensureCapacity(minCapacity);
	}

	@Override
	public int addPoint(ILocation location) {
		// The row returned is the writer's row, which getPoint reads back.
		return writer.addPoint(location);
	}

	@Override
	public IPointLocationReader getPoint(int row) {
		return writer.getPoint(row);
	}

	@Override
	public void write(ILocation location, Object value) {
		writer.write(location, value);
	}

	@Override
	public IMeasureMember getWritingMeasure() {
		return writer.getWritingMeasure();
	}

	@Override
	public void contribute(IIterableAggregatesRetrievalResult result) {
		// Contributions go straight to the writer; nothing is buffered or checked here.
		writer.contribute(result);
	}

	@Override
	public void contributeAll(List<? extends IIterableAggregatesRetrievalResult> dbRetrievalResults) {
		writer.contributeAll(dbRetrievalResults);
	}

	@Override
	public void transformAndContribute(IIterableAggregatesRetrievalResult result, int[] measureIds, ITransformProcedure transformProcedure) {
		writer.transformAndContribute(result, measureIds, transformProcedure);
	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result, int[] measureIds,
			IAggregationFunction aggregationFunction, ITransformProcedure transformProcedure) {
		// Both reduceAndContribute overloads delegate to the writer's overload with the same
		// parameter types.
		writer.reduceAndContribute(result, measureIds, aggregationFunction, transformProcedure);
	}

	@Override
	public void reduceAndContribute(IIterableAggregatesRetrievalResult result, int[] underlyingMeasureIds,
			IMultiSourceAggregationFunction aggregationFunction, int[] contributionMeasureIds) {
		writer.reduceAndContribute(result, underlyingMeasureIds, aggregationFunction, contributionMeasureIds);
	}

	@Override
	public void mapReduceTransformAndContribute(IIterableAggregatesRetrievalResult result, int[] operandMeasureIds,
			IAggregationFunction aggregationFunction, ITransformProcedure importProcedure, ICellTransformProcedure exportProcedure) {
		// The import and export procedures are handed over untouched; the writer decides when each
		// runs.
		writer.mapReduceTransformAndContribute(result, operandMeasureIds, aggregationFunction, importProcedure, exportProcedure);
	}

	@Override
	public void aggregateAndContribute(IAggregationFunction aggregationFunction, int underlyingMeasureIds,
			List<? extends IIterableAggregatesRetrievalResult> results) {
		// The single-source overload takes one measure id, while the multi-source one below takes
		// an array.
		writer.aggregateAndContribute(aggregationFunction, underlyingMeasureIds, results);
	}

	@Override
	public void aggregateAndContribute(IMultiSourceAggregationFunction aggregationFunction, int[] measureIds,
			List<? extends IIterableAggregatesRetrievalResult> results) {
		writer.aggregateAndContribute(aggregationFunction, measureIds, results);
	}

	@Override
	public IArrayCursor createArrayCursor() {
		// The cursor is created by the writer, so it works on the writer's storage.
		return writer.createArrayCursor();
	}

	@Override
	public void write(int position, Object value) {
		// Position-based writes also go to the writer, so positions are those of the writer's
		// storage.
		writer.write(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		writer.writeBoolean(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		writer.writeInt(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		writer.writeLong(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		writer.writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		writer.writeFloat(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		// Like the write methods, the add methods only delegate, so any change to how values are
		// stored belongs in the writer.
		writer.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		writer.addInt(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		writer.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		writer.addFloat(position, addedValue);
	}

}
