package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

/**
 * Immutable {@link IAggregatesRetrievalDescription}: measures to retrieve on a location, under a
 * filter. Two definitions are equal when they have the same location, filter and set of measures.
 */
public class AggregatesRetrievalDefinition implements IAggregatesRetrievalDescription {

	private static final long serialVersionUID = 1L;

	/** The location. */
	protected final ILocation location;
	/** The filter. */
	protected final ICubeFilter filter;
	/** The measures. */
	protected final Set<IMeasureMember> measures;

	/**
	 * @param location the location
	 * @param filter the filter
	 * @param measures the measures
	 */
	public AggregatesRetrievalDefinition(ILocation location, ICubeFilter filter, Collection<? extends IMeasureMember> measures) {
		this.location = location;
		this.filter = filter;
		this.measures = Collections.unmodifiableSet(new LinkedHashSet<>(measures));
	}

	/**
	 * @param location the location
	 * @param filter the filter
	 * @param measure the measure
	 */
	public AggregatesRetrievalDefinition(ILocation location, ICubeFilter filter, IMeasureMember measure) {
		this(location, filter, Collections.singleton(measure));
	}

	@Override
	public ILocation getLocation() {
		return location;
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return measures;
	}

	@Override
	public ICubeFilter getFilter() {
		return filter;
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, filter, measures);
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (!(obj instanceof AggregatesRetrievalDefinition)) {
			return false;
		}
		final AggregatesRetrievalDefinition other = (AggregatesRetrievalDefinition) obj;
		return Objects.equals(location, other.location)
				&& Objects.equals(filter, other.filter)
				&& measures.equals(other.measures);
	}

	@Override
	public String toString() {
		return "AggregatesRetrievalDefinition [location=" + location + ", measures=" + measures + ", filter=" + filter + "]";
	}

}
