/*
 * Describes a retrieval of aggregates for one or several measures at a scope location under a cube
 * filter, keeping all three through the superclass constructors. getLocation hands the stored
 * location back typed as IScopeLocation, so callers reach its cleansed location, point and pattern
 * without casting.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;

/**
 * Implementation of {@link IScopedAggregatesRetrievalDescription}.
 * @see IScopedAggregatesRetrievalDescription
 *
 */
public class ScopedAggregatesRetrievalDescription extends AggregatesRetrievalDescription implements IScopedAggregatesRetrievalDescription {

	/**
	 * Default Constructor for {@link java.io.Externalizable}.
	 */
	public ScopedAggregatesRetrievalDescription() {
		
	}
	
	/** Constructor for several measures. */
	public ScopedAggregatesRetrievalDescription(IScopeLocation location, ICubeFilter filter, Collection<? extends IMeasureMember> measures) {
		// The scope location goes up as the plain location of the superclass, which getLocation
		// later narrows back.
		super(location, filter, measures);
	}
	
	/** Constructor for a single measure. */
	public ScopedAggregatesRetrievalDescription(IScopeLocation location, ICubeFilter filter, IMeasureMember measure) {
		super(location, filter, measure);
	}

	@Override
	public IScopeLocation getLocation() {
		// The cast holds for instances built by the two constructors above, since both accept only
		// an IScopeLocation.
		return (IScopeLocation) super.getLocation();
	}
	
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		throw new UnsupportedOperationException("TODO");
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		throw new UnsupportedOperationException("TODO");
	}

}
