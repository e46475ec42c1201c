package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.database.api.query.IStreamListViewListener;
import com.selsaren.condition.ICondition;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughHeader;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;

import java.util.List;

/**
 * Drillthrough continuous query.
 */
public interface IDrillthroughContinuousQuery extends IActivePivotContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate>, IStreamListViewListener {

	/**
	 * @return The list of headers retrieved by the holding query.
	 */
	List<IDrillthroughHeader> getHeaders();

	/**
	 * @return the condition identifying the fact (if any).
	 */
	ICondition getCondition();

	/**
	 * @return the branch the holding query is launched.
	 */
	String getBranch();
}
