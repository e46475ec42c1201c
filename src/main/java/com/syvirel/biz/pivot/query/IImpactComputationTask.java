package com.syvirel.biz.pivot.query;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import java.util.Map;
import java.util.concurrent.CountedCompleter;

/**
 * The computation, by a continuous handler, of the impacts of an event on locations.
 */
public interface IImpactComputationTask {

	/**
	 * Starts the computation under a parent task.
	 *
	 * @param parent the parent task, completed once the impacts are computed
	 * @param context the context the computation runs in
	 */
	void executeAsync(CountedCompleter<?> parent, IContext context);

	/**
	 * @return the impact on each location, once the computation is done
	 */
	Map<ILocation, IImpact> getResult();

	/**
	 * @return the handler computing the impacts
	 */
	IAggregatesContinuousHandlerInfo getHandlerInfo();

}
