package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithId;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.fwk.query.IContinuousQuery;

/**
 * Default {@link IVersionedContinuousQueryUpdate}, identified by the id of its event.
 *
 * @param <R> the type of the results
 */
public class VersionedContinuousQueryUpdate<R> implements IVersionedContinuousQueryUpdate<R>, IContinuousQueryUpdateWithId {

	/** The version of the pivot. */
	protected final IActivePivotVersion pivot;
	/** The version of the database. */
	protected final IDatabaseVersion database;
	/** The continuous query. */
	protected final IContinuousQuery<R, ?> continuousQuery;
	/** The event that caused the update. */
	protected final Object event;
	/** The id of the event. */
	protected final long eventId;
	/** The added results. */
	protected final R added;
	/** The removed results. */
	protected final R removed;
	/** The updated results. */
	protected final R updated;

	/**
	 * @param pivot the version of the pivot
	 * @param database the version of the database
	 * @param continuousQuery the continuous query
	 * @param event the event that caused the update
	 * @param eventId the id of the event
	 * @param added the added results, may be {@code null}
	 * @param removed the removed results, may be {@code null}
	 * @param updated the updated results, may be {@code null}
	 */
	public VersionedContinuousQueryUpdate(
			final IActivePivotVersion pivot,
			final IDatabaseVersion database,
			final IContinuousQuery<R, ?> continuousQuery,
			final Object event,
			final long eventId,
			final R added,
			final R removed,
			final R updated) {
		this.pivot = pivot;
		this.database = database;
		this.continuousQuery = continuousQuery;
		this.event = event;
		this.eventId = eventId;
		this.added = added;
		this.removed = removed;
		this.updated = updated;
	}

	@Override
	public IActivePivotVersion getVersion() {
		return pivot;
	}

	@Override
	public IDatabaseVersion getDatabaseVersion() {
		return database;
	}

	@Override
	public IContinuousQuery<R, ?> getContinuousQuery() {
		return continuousQuery;
	}

	@Override
	public Object getEvent() {
		return event;
	}

	@Override
	public long getEventId() {
		return eventId;
	}

	@Override
	public R getAdded() {
		return added;
	}

	@Override
	public R getRemoved() {
		return removed;
	}

	@Override
	public R getUpdated() {
		return updated;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[query=" + (continuousQuery == null ? null : continuousQuery.getName())
				+ ", eventId=" + eventId + ", epoch=" + (pivot == null ? null : pivot.getEpochId()) + "]";
	}

}
