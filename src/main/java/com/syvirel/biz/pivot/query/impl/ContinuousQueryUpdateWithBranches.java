package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.fwk.query.IContinuousQuery;

import java.util.Map;

/**
 * Implementation of an update for an {@link IContinuousQueryUpdateWithBranches}.
 *
 * @see IContinuousQueryUpdateWithBranches
 * @see IActivePivotVersion
 *
 * @param <R> leaves type
 */
public class ContinuousQueryUpdateWithBranches<R> extends VersionedContinuousQueryUpdate<R> implements IContinuousQueryUpdateWithBranches<R> {

	/** The heads of the datastore corresponding to moments when this update was done. */
	protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;

	/**
	 * Constructor.
	 *
	 * @param pivot      The {@link IActivePivotVersion} being queried
	 * @param database     The {@link IDatabaseVersion} being queried
	 * @param heads      The heads, by branch
	 * @param cq         The {@link IContinuousQuery} this update belongs to
	 * @param event      The events that triggered the query update. Can be <code>null</code> if
	 *                   the update took place just after the query registration.
	 * @param eventId    The event identifier
	 * @param addedRows  The leaves added, null if none.
	 * @param removedRows The leaves removed, null if none.
	 * @param updatedRows The leaves refreshed, null if none.
	 */
	public ContinuousQueryUpdateWithBranches(
			final IActivePivotVersion pivot,
			final IDatabaseVersion database,
			final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads,
			final IContinuousQuery<R,?> cq,
			final Object event,
			final long eventId,
			final R addedRows,
			final R removedRows,
			final R updatedRows) {
		// The superclass takes the leaves; a null added, removed or updated argument means none.
		super(pivot, database, cq, event, eventId, addedRows, removedRows, updatedRows);
		// The map is kept by reference as given, so later changes to the caller's map show through
		// here.
		this.heads = heads;
	}

	@Override
	public Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> getHeads() {
		// Returns the stored map itself, keyed by branch, not a copy.
		return this.heads;
	}

}
