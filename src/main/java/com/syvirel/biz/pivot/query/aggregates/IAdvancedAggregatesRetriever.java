package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IPostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;

import java.util.Collection;

/**
 * Advanced API for aggregates retrieval.
 *
 */
public interface IAdvancedAggregatesRetriever extends IPostProcessedRetrievalResultWriter {

	/**
	 * Performs an aggregate retrieval for the given prefetch requests, and returns the result.
	 *
	 * @param requests the requests to perform
	 * @return the results of the retrieval
	 */
	IScopedAggregatesRetrievalResult retrieveAggregates(Collection<? extends IPrefetchRequest<?>> requests);

	/**
	 * Same behavior as {@link IAdvancedAggregatesRetriever#retrieveAggregates(Collection)}.
	 *
	 * @param request the request to run.
	 * @return the result of the retrieval
	 */
	IAggregatesRetrievalResult retrieveAggregates(IPrefetchRequest<?> request);

	/**
	 * Get the aggregates for a single location.
	 *
	 * @param location coordinates
	 * @param measures measures to return
	 * @return values
	 */
	IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final Collection<? extends IMeasureMember> measures);

	/**
	 * Same behavior as {@link IAdvancedAggregatesRetriever#retrieveAggregates(ILocation location,Collection<? extends IMeasureMember> measures)} but with filter.
	 *
	 * @param location the location of the request
	 * @param filter filter to apply for the request
	 * @param measures the measures to retrieve
	 * @return the aggregates based on the location, filter and measures
	 */
	IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final Collection<? extends IMeasureMember> measures, final ICubeFilter filter);

	/**
	 * Get the aggregates for a single location.
	 *
	 * @param location coordinates
	 * @param measures measures to return
	 * @return values
	 */
	IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final String... measures);

	/**
	 * Same behavior as {@link IAdvancedAggregatesRetriever#retrieveAggregates(ILocation location, String...measures)} but with filter.
	 *
	 * @param location the location of the request
	 * @param filter filter to apply for the request
	 * @param measures the measures to retrieve
	 * @return the aggregates based on the location, filter and measures
	 */
	IAggregatesRetrievalResult retrieveAggregates(final ILocation location, final ICubeFilter filter, final String... measures);

	/**
	 * Fast shortcut for retrieveAggregates(ILocation, measure), with ILocation set to "all".
	 *
	 * @param measure unique name identifying a measure
	 * @return a single aggregated value for "all"
	 */
	IAggregatesRetrievalResult retrieveAggregates(final String measure);

	/**
	 * Returns the prefetch requests associated with the given name.
	 */
    <CONTEXT> Collection<? extends IPrefetchRequest<CONTEXT>> getPrefechRequests(final String absoluteName);

	/**
	 * Returns an {@link IMeasureMember} version of the provided measure name.
	 *
	 * @param measureName the name of the measure
	 * @return the corresponding {@link IMeasureMember}
	 */
	IMeasureMember getMeasure(String measureName);
}
