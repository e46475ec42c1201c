package com.syvirel.biz.pivot.cellset;

import com.syvirel.biz.pivot.query.aggregates.IQueryPlan;

import java.util.List;

/**
 * Interface for objects that contain query plans.
 * 
 * 
 */
public interface IWithQueryPlans {
	/**
	 * @return the query plans that were executed to compute this object
	 */
	List<IQueryPlan> getQueryPlans();
}
