package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.Collection;

/**
 * Hold the locations and measures of an aggregate retrieval.
 */
public interface IAggregatesRetrievalDescription {

	/**
	 * Together these describe one retrieval: the measures computed at the location under the
	 * filter.
	 */
	ILocation getLocation();

	Collection<? extends IMeasureMember> getMeasures();

	ICubeFilter getFilter();
}
