/*
 * Turns one change to a registered aggregates continuous query into one fork-join task per
 * listener. The creator holds everything the tasks share: the pivot and database versions, the
 * context snapshot, the added, removed and refreshed cell sets, the event and its id. Each inner
 * task reads these through the enclosing instance and wraps them in a versioned update for its own
 * listener. A task first installs the snapshot context, then builds and delivers the update. It
 * then restores the previous context and records the publication time when statistics are enabled.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabaseVersion;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.impl.VersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeStatistics;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinTask;

/**
 * {@link ANotificationTaskCreator} implementation for {@link IGetAggregatesContinuousQuery}.
 *
 * @param <E> the type of the event
 */
public class NotificationTaskCreator<E> extends ANotificationTaskCreator {

	/** Registered query metadata */
	protected final IRegisteredGetAggregatesContinuousQuery registeredQuery;

	/** Added cells */
	protected final ICellSet added;

	/** Removed cells */
	protected final ICellSet removed;

	/** Refreshed cells */
	protected final ICellSet refreshed;

	/** E event */
	protected final E event;

	/** E event ID */
	protected final long eventId;

	/** The continuous query's statistics */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
	protected final ContinuousQueryNodeMonitor cQueryNodeMonitor;

	/**
	 * Constructor.
	 */
	public NotificationTaskCreator(IActivePivotVersion pivot,
			IDatabaseVersion database,
			IRegisteredGetAggregatesContinuousQuery registeredQuery,
			ContinuousQueryNodeMonitor nodeMonitor,
			IContextSnapshot contextSnapshot,
			ICellSet added,
			ICellSet removed,
			ICellSet refreshed,
			E event,
			long eventId) {
		super(pivot, database, contextSnapshot);

		// All tasks built by this creator receive these same cell set and event references, so
		// each listener is handed identical data.
		this.registeredQuery = registeredQuery;
		this.cQueryNodeMonitor = nodeMonitor;
		this.added = added;
		this.removed = removed;
		this.refreshed = refreshed;
		this.event = event;
		this.eventId = eventId;
	}

	@Override
	public List<ForkJoinTask<Void>> createNotificationTasks() {
		final IGetAggregatesContinuousQuery cQuery = this.registeredQuery
				.getContinuousQuery();
		// A null listener collection yields an empty list rather than an exception, so callers can
		// always iterate the result.
		if (cQuery.getListeners() != null) {
			final List<ForkJoinTask<Void>> tasks = new ArrayList<ForkJoinTask<Void>>();
			for (final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener : cQuery.getListeners()) {
				// The tasks are only built here, not forked; running them, in parallel or not, is
				// up to whoever receives the list.
				tasks.add(new GetAggregatesContinuousQueryNotificationTask(
						listener,
						this.cQueryNodeMonitor));
			}
			return tasks;
		} else {
			return Collections.emptyList();
		}
	}

	/**
	 * Task notifying a single listener, so that listeners can be called in parallel.
	 */
	protected class GetAggregatesContinuousQueryNotificationTask extends CancellableRecursiveAction {

		private static final long serialVersionUID = 1L;
		/** Listener to notify */
		private final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener;
		/** The continuous query's statistics */
		@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
		protected final ContinuousQueryNodeMonitor cQueryMonitor;

		private GetAggregatesContinuousQueryNotificationTask(
				final IContinuousQueryListener<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>> listener,
				final ContinuousQueryNodeMonitor nodeMonitor) {
			this.listener = listener;
			this.cQueryMonitor = nodeMonitor;
		}

		@Override
		protected void compute() {
			// Timing starts before the context switch, so the recorded duration covers context
			// setup, building the update and the listener call.
			long startTime = System.nanoTime();
			final IContextSnapshot previousContext = NotificationTaskCreator.this
					.ensureContext();
			try {
				// The query put in the update comes from the monitor when one is given, and
				// otherwise from the registered query.
				final IVersionedContinuousQueryUpdate<ICellSet> update = new VersionedContinuousQueryUpdate<>(
						NotificationTaskCreator.this.pivot,
						NotificationTaskCreator.this.database,
						this.cQueryMonitor != null
								? this.cQueryMonitor.getQuery()
								: NotificationTaskCreator.this.registeredQuery.getContinuousQuery(),
						NotificationTaskCreator.this.event,
						NotificationTaskCreator.this.eventId,
						NotificationTaskCreator.this.added,
						NotificationTaskCreator.this.removed,
						NotificationTaskCreator.this.refreshed);

				this.listener.viewUpdated(update);
			} finally {
				// This runs in finally, so the worker thread gets its previous context back even
				// when the listener throws. The publication time is then recorded in that case
				// too.
				NotificationTaskCreator.this.restoreContext(previousContext);
				if (this.cQueryMonitor != null) {
					final ContinuousQueryNodeStatistics statistics = this.cQueryMonitor.getStatistics();
					// With statistics disabled, no duration is recorded, although the start time
					// was still measured.
					if (statistics.isEnabled()) {
						statistics.recordUpdatePublication(System.nanoTime() - startTime);
					}
				}
			}
		}

		protected ContinuousQueryNodeMonitor getContinuousQueryMonitor() {
			return cQueryMonitor;
		}
	}
}
