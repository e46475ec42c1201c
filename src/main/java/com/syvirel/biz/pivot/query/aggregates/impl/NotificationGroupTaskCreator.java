/*
 * Builds one notification task for each listener of a multi-get-aggregates continuous query. When
 * it runs, each task packs the pivot, database, per-cube heads, query, event, event id and the
 * added and removed row ids into a new ContinuousQueryUpdateWithBranches and hands it to its
 * listener's viewUpdated. Every task reads the same creator fields, so all listeners receive the
 * same added and removed arrays. Each task runs under the creator's context, restores the previous
 * context afterwards, and records its publication time when the monitor's statistics are enabled.
 */
package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.ixdaro.database.api.IDatabaseVersion;
import com.selsaren.concurrent.cancellable.impl.CancellableRecursiveAction;
import com.selsaren.multiversion.IHeadInfo;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.impl.ContinuousQueryUpdateWithBranches;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryStatistics;
import com.syvirel.fwk.query.IContinuousQueryListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ForkJoinTask;

/**
 * Creator of notification task.
 * Create a task per listener.
 *
 * @param <E>
 */
public class NotificationGroupTaskCreator<E> extends ANotificationTaskCreator {

	/**
	 * This query supplies the listeners that get tasks and is also passed into every update that
	 * is built.
	 */
	@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final IMultiGetAggregatesNotificationContinuousQuery cQuery;

	/** The row ids added to the set */
	protected final int[] added;

	/** The row ids removed from the set */
	protected final int[] removed;

	/** The datastore event */
	protected final E event;

	/** The unique event id */
	protected final long eventId;
	
	/** Map of head une for each used cube */
	protected final Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads;
	
	/**
	 * This monitor may be null, and the tasks then skip recording statistics.
	 */
	protected final MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor;

	public NotificationGroupTaskCreator(
			IActivePivotVersion pivot,
			IDatabaseVersion database, 
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads, 
			IMultiGetAggregatesNotificationContinuousQuery query,
			MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor,
			IContextSnapshot contextSnapshot,
			int[] added,
			int[] removed,
			E event,
			long eventId
			) {
		// pivot and database, which compute passes into each update, are not fields of this class
		// and are reached through the superclass.
		super(pivot, database, contextSnapshot);
		this.heads = heads;
        this.cQuery = query;
        this.multiQueryMonitor = multiQueryMonitor;
        this.added = added;
        this.removed = removed;
        this.event = event;
        this.eventId = eventId;
	}

	@Override
	public List<ForkJoinTask<Void>> createNotificationTasks() {
		// A null listener list yields an empty list rather than null.
		if (cQuery.getListeners() != null) {
			List<ForkJoinTask<Void>> tasks = new ArrayList<>();

			// One task is built per listener, in listener order. No task is started here, so the
			// caller must fork or invoke them.
			for (final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener : cQuery.getListeners()){
				tasks.add(new MultiGetAggregatesNotificationContinuousQueryNotificationTask(listener, this.multiQueryMonitor));
			}

			return tasks;
		}
		return Collections.emptyList();
	}

	/**
	 * Internal class. Wrap an actual listener notification inside a Task.
	 */
	protected class MultiGetAggregatesNotificationContinuousQueryNotificationTask extends CancellableRecursiveAction {
		private static final long serialVersionUID = 1L;

		private final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener;
		
		@DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
		protected final MultiGetAggregatesNotificationContinuousQueryMonitor cQueryMonitor;

		protected MultiGetAggregatesNotificationContinuousQueryNotificationTask(
				final IContinuousQueryListener<int[], IContinuousQueryUpdateWithBranches<int[]>> listener, 
				MultiGetAggregatesNotificationContinuousQueryMonitor multiQueryMonitor) {
			this.listener = listener;
			this.cQueryMonitor = multiQueryMonitor;
		}

		@Override
		protected void compute() {
			// The start time is taken before the context is set up, so the recorded duration
			// covers the context switch as well as the listener call.
			final long startTime = System.nanoTime();
			// The previous context is kept so that the finally block can restore it even when
			// building the update or notifying the listener throws.
			IContextSnapshot previousContext = ensureContext();
			try {
				IContinuousQueryUpdateWithBranches<int[]> update = new ContinuousQueryUpdateWithBranches<int[]>(
						pivot,
						database,
						heads,
						cQuery,
						event,
						eventId,
						added,
						removed,
						null);
				this.listener.viewUpdated(update);
			} finally {
				restoreContext(previousContext);

				// This check sits in the finally block, so a duration is recorded even when the
				// listener throws.
				if (cQueryMonitor != null) {
					MultiGetAggregatesNotificationContinuousQueryStatistics statistics = cQueryMonitor.getStatistics();
					if (statistics.isEnabled()) {
						statistics
						.recordUpdatePublicationDuration(event,	System.nanoTime() - startTime);
					}
				}
			}

		}

		/**
		 * @return the continuous query monitor
		 */
		public MultiGetAggregatesNotificationContinuousQueryMonitor getMultiQueryMonitor() {
			return this.cQueryMonitor;
		}
	}
}
