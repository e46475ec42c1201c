/*
 * A query plan for a pass that needs no aggregates, carrying only the MDX pass name. getMdxPass
 * and toString are the only members that work. Every other IQueryPlan getter throws
 * UnsupportedOperationException, including the ones that return lists, maps and counts. The plan
 * therefore has no retrievals, dependencies, filters or statistics that can be read or filled
 * through the returned collections. Callers can take only the pass name from it.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IExternalRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;

import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Empty query plan for retrieval passes that require no aggregates.
 *
 */
public class EmptyQueryPlan implements IQueryPlan {
	
	/**
	 * Explicit serial version identifier for Java serialization; changing it makes previously
	 * serialized instances fail to deserialize.
	 */
	static final long serialVersionUID = 50900L;
	
	/** MDX pass */
	protected String mdxPass;

	/**
	 * Leaves mdxPass null, so getMdxPass returns null and toString prints "Pass null has an empty
	 * Query Plan".
	 */
	public EmptyQueryPlan() {
	}

	/**
	 * Stores the pass name as given; a null argument gives the same state as the no-arg
	 * constructor.
	 */
	public EmptyQueryPlan(String mdxPass) {
		super();
		this.mdxPass = mdxPass;
	}

	/**
	 * @return the pivotType
	 */
	@Override
	public String getPivotType() {
		// The exception carries no message; every identity getter (pivot type, id, epoch, branch)
		// behaves this way.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the pivotId
	 */
	@Override
	public String getPivotId() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the epoch
	 */
	@Override
	public String getEpoch() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the branch
	 */
	@Override
	public String getBranch() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getRetrieverType()
	 */
	@Override
	public String getRetrieverType() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Set<String> getPartialProviders() {
		// Collection getters throw instead of returning empty collections, so nothing can be added
		// to this plan through them.
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the clusterMemberId
	 */
	@Override
	public String getClusterMemberId() {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * @return the mdxPass
	 */
	@Override
	public String getMdxPass() {
		// The only getter that returns stored state: the constructor argument, or null after the
		// no-arg constructor.
		return mdxPass;
	}
	
	@Override
	public boolean getIsContinuous() {
		// No default false or 0 is returned for primitive settings; the call throws, so no setting
		// can be read from an empty plan.
		throw new UnsupportedOperationException();
	}
	
	@Override
	public int getRangeSharing() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getMissedPrefetchBehavior() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String getAggregatesCache() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getGlobalTimings()
	 */
	@Override
	public Map<GlobalTimings, Long> getGlobalTimings() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public Map<String, String> getContextValues() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getRetrievals()
	 */
	@Override
	public List<IAggregateRetrievalInfo> getRetrievals() {
		// Iterating the retrievals of an empty plan fails rather than yielding zero items, so
		// callers must tell empty plans apart first.
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getDependencies()
	 */
	@Override
	public Map<Integer, Set<Integer>> getDependencies() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getExternalRetrievals()
	 */
	@Override
	public List<IExternalRetrievalInfo> getExternalRetrievals() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getExternalDependencies()
	 */
	@Override
	public Map<Integer, Set<Integer>> getExternalDependencies() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getMeasures()
	 */
	@Override
	public Set<String> getMeasures() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getTotalRetrievals()
	 */
	@Override
	public int getTotalRetrievals() {
		// Counts throw as well instead of reporting 0 retrievals.
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getResultSizeByPartitioning()
	 */
	@Override
	public Map<String, Integer> getResultSizeByPartitioning() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getRetrievalsCountByPartitioning()
	 */
	@Override
	public Map<String, Integer> getRetrievalsCountByPartitioning() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getRetrievalsCountByType()
	 */
	@Override
	public Map<String, Integer> getRetrievalsCountByType() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getTotalExternalResultSize()
	 */
	@Override
	public int getTotalExternalResultSize() {
		throw new UnsupportedOperationException();
	}
	
	/* (non-Javadoc)
	 * @see com.syvirel.biz.pivot.query.aggregates.IQueryPlan#getQueryFilters()
	 */
	@Override
	public List<ICubeFilter> getQueryFilters() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public String toString() {
		// String concatenation renders the pass directly, e.g. new EmptyQueryPlan("p1") prints
		// "Pass p1 has an empty Query Plan".
		return "Pass " + this.mdxPass + " has an empty Query Plan";
	}

}
