package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;

import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * Creator for {@link ForkJoinTask} which perform a locations expansion and notify measures of the impact.
 *
 *
 */
public abstract class ANotificationTaskCreator {

	/** The pivot */
	protected final IActivePivotVersion pivot;

	/** The database */
	protected final IDatabaseVersion database;

	/** The context */
	protected final IContextSnapshot contextSnapshot;

	/** @return a list of fork join task that should be executed */
	public abstract List<ForkJoinTask<Void>> createNotificationTasks();

	/**
	 * Apply the context and return the previous one
	 *
	 * @return the previous context
	 */
	protected IContextSnapshot ensureContext() {
		// The returned snapshot must be passed to restoreContext, normally in a finally block.
		// Otherwise the pivot keeps this creator's context after the task ends.
		return pivot.getContext().apply(contextSnapshot);
	}

	/**
	 * Restore the context
	 */
	protected void restoreContext(IContextSnapshot contextToRestore) {
		// Expects the snapshot that ensureContext returned.
		pivot.getContext().restore(contextToRestore);
	}

	/**
	 * Constructor
	 *
	 * @param pivot
	 *            the active pivot
	 */
	public ANotificationTaskCreator(IActivePivotVersion pivot, IDatabaseVersion database,
			IContextSnapshot contextSnapshot) {
		this.pivot = pivot;
		this.database = database;
		this.contextSnapshot = contextSnapshot;
	}

}
