package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;

/**
 * A node computing one or several measures at a given location.
 */
public abstract class ARetrievalNode extends ADependencyNode {
	/** Location on which the measure should be retrieved. */
	protected final IScopeLocation location;
	/** Filter on the subcube to retrieve */
	protected final ICubeFilter filter;

	/**
	 * Location and filter are fixed for the node's lifetime and stored as given, without null
	 * checks.
	 */
	protected ARetrievalNode(IScopeLocation location, ICubeFilter filter) {
		this.location = location;
		this.filter = filter;
	}

	public IScopeLocation getLocation() {
		return this.location;
	}

	public ICubeFilter getFilter() {
		return this.filter;
	}

	/**
	 * @return Measures to retrieve
	 */
	public abstract Collection<IMeasureMember> getMeasures();
}
