package com.syvirel.biz.pivot.query;

import com.syvirel.fwk.IPair;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import java.util.List;

/**
 * An update of a drillthrough continuous query: the rows added, removed and updated by a
 * transaction.
 */
public interface IDrillthroughUpdate extends IContinuousQueryUpdate<List<IDrillthroughRow>> {

	/**
	 * @return the epoch of the transaction
	 */
	long getEpochId();

	/**
	 * @return the continuous query
	 */
	IContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate> getContinuousQuery();

	/**
	 * @return the event that caused the update, may be {@code null}
	 */
	Object getEvent();

	/**
	 * @return the added rows
	 */
	List<IDrillthroughRow> getAdded();

	/**
	 * @return the removed rows
	 */
	List<IDrillthroughRow> getRemoved();

	/**
	 * @return the old (left) and new (right) values of the updated rows
	 */
	IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUpdated();

	/**
	 * @return whether the update replaces all the rows
	 */
	boolean isFullRefresh();

}
