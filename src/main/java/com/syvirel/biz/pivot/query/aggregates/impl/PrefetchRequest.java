package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * Default {@link IPrefetchRequest} implementation.
 */
public class PrefetchRequest<CONTEXT> extends AggregatesRetrievalDescription implements IPrefetchRequest<CONTEXT> {

	/** The user context */
	protected final CONTEXT context;
	
	/** Constructor */
	public PrefetchRequest() {
		// The no-arg constructor leaves the context null, so getContext returns null.
		context = null;
	}

	/**
	 * Constructor with multiple measures
	 * @param location the location
	 * @param filter a filter
	 * @param measures a set of measures
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures) {

		this(location, filter, measures, null);
	}

	/**
	 * Constructor with multiple measures and a user-specific context 
	 * @param location the location
	 * @param filter a filter
	 * @param measures a set of measures
	 * @param context a user-specific context 
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final Collection<? extends IMeasureMember> measures,
			final CONTEXT context) {
		super(location, filter, measures);

		this.context = context;
	}

	/**
	 * Constructor with a single measure
	 * @param location the location
	 * @param filter a filter
	 * @param measure a measure
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final IMeasureMember measure) {

		// The single measure is wrapped in a one-element immutable set.
		this(location, filter, Collections.singleton(measure), null);
	}


	/**
	 * Constructor with a single measure and a user-specific context
	 * @param location the location
	 * @param filter a filter
	 * @param measure a measure
	 * @param context a user-specific context 
	 */
	public PrefetchRequest(
			final ILocation location,
			final ICubeFilter filter,
			final IMeasureMember measure,
			final CONTEXT context) {
		this(location, filter, Collections.singleton(measure), context);
	}

	
	/**
	 * @return the context
	 */
	@Override
	public CONTEXT getContext() {
		return context;
	}



	/**
	 * Transforms a collection of locations and a collection of measure names along with an {@link IMeasuresProvider} 
	 * and an {@link ICubeFilter} into a set of prefetch requests.
	 *
	 * @param locations the locations to prefetch
	 * @param measureNames the names of the measures to prefetch
	 * @param measuresProvider the provider used to resolve the measures
	 * @param cubeFilter the filter of the requests
	 * @return one prefetch request per location, or an empty set when no measure name is given
	 */
	public static Collection<? extends IPrefetchRequest<Void>> toPrefetchRequests(Collection<? extends ILocation> locations,
			Collection<String> measureNames,
			IMeasuresProvider measuresProvider,
			ICubeFilter cubeFilter) {
		Set<IMeasureMember> measureMembers = getMeasureMembersByName(measureNames, measuresProvider);

		// With no measure names the result is empty, even when locations are given.
		if (measureNames.isEmpty()) {
			return Collections.emptySet();
		}
		// An empty locations collection also yields an empty set.
		Set<IPrefetchRequest<Void>> prefetchRequests = new HashSet<>();
		for (ILocation location : locations) {
			// Every request shares the same resolved measure set and the same filter, and has no
			// user context.
			prefetchRequests.add(new PrefetchRequest<Void>(location, cubeFilter, measureMembers));
		}
		return prefetchRequests;
	}
}
