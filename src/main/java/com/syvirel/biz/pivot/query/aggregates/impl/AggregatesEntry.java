package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import java.util.Objects;

/**
 * An aggregate a continuous query watches: a measure on a location, for a registered query.
 */
public class AggregatesEntry {

	/** The location. */
	protected final ILocation location;
	/** The measure. */
	protected final String measure;
	/** The query watching the aggregate. */
	protected final IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery;

	/**
	 * @param location the location
	 * @param measure the measure
	 * @param registeredContinuousQuery the query watching the aggregate
	 */
	public AggregatesEntry(ILocation location, String measure, IRegisteredGetAggregatesContinuousQuery registeredContinuousQuery) {
		this.location = location;
		this.measure = measure;
		this.registeredContinuousQuery = registeredContinuousQuery;
	}

	/**
	 * @return the location
	 */
	public ILocation getLocation() {
		return location;
	}

	/**
	 * @return the measure
	 */
	public String getMeasure() {
		return measure;
	}

	/**
	 * @return the query watching the aggregate
	 */
	public IRegisteredGetAggregatesContinuousQuery getRegisteredContinuousQuery() {
		return registeredContinuousQuery;
	}

	@Override
	public int hashCode() {
		return Objects.hash(location, measure, registeredContinuousQuery);
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof AggregatesEntry)) {
			return false;
		}
		final AggregatesEntry other = (AggregatesEntry) obj;
		return Objects.equals(location, other.location) && Objects.equals(measure, other.measure)
				&& Objects.equals(registeredContinuousQuery, other.registeredContinuousQuery);
	}

	@Override
	public String toString() {
		return "AggregatesEntry [location=" + location + ", measure=" + measure + "]";
	}

}
