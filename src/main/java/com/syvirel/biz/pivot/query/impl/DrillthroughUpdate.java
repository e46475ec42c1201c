package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.query.IDrillthroughUpdate;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.query.IContinuousQuery;
import java.util.List;

/**
 * Default {@link IDrillthroughUpdate}.
 */
public class DrillthroughUpdate implements IDrillthroughUpdate {

	/** The epoch of the transaction. */
	protected final long epochId;
	/** The continuous query. */
	protected final IContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate> continuousQuery;
	/** The event that caused the update. */
	protected final Object event;
	/** The added rows. */
	protected final List<IDrillthroughRow> added;
	/** The removed rows. */
	protected final List<IDrillthroughRow> removed;
	/** The old and new values of the updated rows. */
	protected final IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated;
	/** Whether the update replaces all the rows. */
	protected final boolean fullRefresh;

	/**
	 * @param epochId the epoch of the transaction
	 * @param continuousQuery the continuous query
	 * @param event the event that caused the update, may be {@code null}
	 * @param added the added rows
	 * @param removed the removed rows
	 * @param updated the old (left) and new (right) values of the updated rows
	 * @param fullRefresh whether the update replaces all the rows
	 */
	public DrillthroughUpdate(
			final long epochId,
			final IContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate> continuousQuery,
			final Object event,
			final List<IDrillthroughRow> added,
			final List<IDrillthroughRow> removed,
			final IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> updated,
			final boolean fullRefresh) {
		this.epochId = epochId;
		this.continuousQuery = continuousQuery;
		this.event = event;
		this.added = added;
		this.removed = removed;
		this.updated = updated;
		this.fullRefresh = fullRefresh;
	}

	@Override
	public long getEpochId() {
		return epochId;
	}

	@Override
	public IContinuousQuery<List<IDrillthroughRow>, IDrillthroughUpdate> getContinuousQuery() {
		return continuousQuery;
	}

	@Override
	public Object getEvent() {
		return event;
	}

	@Override
	public List<IDrillthroughRow> getAdded() {
		return added;
	}

	@Override
	public List<IDrillthroughRow> getRemoved() {
		return removed;
	}

	@Override
	public IPair<List<IDrillthroughRow>, List<IDrillthroughRow>> getUpdated() {
		return updated;
	}

	@Override
	public boolean isFullRefresh() {
		return fullRefresh;
	}

	@Override
	public String toString() {
		return "DrillthroughUpdate [epochId=" + epochId + ", added=" + (added == null ? 0 : added.size())
				+ ", removed=" + (removed == null ? 0 : removed.size()) + ", fullRefresh=" + fullRefresh + "]";
	}

}
