package com.syvirel.biz.pivot.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.aggregates.impl.ContextNode;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountedCompleter;

/**
 * Processes an event of a stream in each context of the stream, and gives the notification tasks
 * of the continuous queries once all the contexts are processed.
 *
 * @param <E> the type of the event
 */
public class NotificationTaskFuture<E> extends CancellableCountedCompleterWithChildren<List<NotificationTaskCreator<E>>> {

	private static final long serialVersionUID = 1L;

	/** The query processing the event. */
	protected final StreamEventProcessingQuery.StreamEventProcessingAttachedQuery<E> attachedQuery;
	/** The notification tasks created in the contexts. */
	protected final ConcurrentLinkedQueue<NotificationTaskCreator<E>> results = new ConcurrentLinkedQueue<>();
	/** The notification tasks, once all the contexts are processed. */
	protected volatile List<NotificationTaskCreator<E>> result;

	/**
	 * @param parent the parent task
	 * @param attachedQuery the query processing the event
	 */
	public NotificationTaskFuture(CountedCompleter<?> parent, StreamEventProcessingQuery.StreamEventProcessingAttachedQuery<E> attachedQuery) {
		super(parent);
		this.attachedQuery = attachedQuery;
	}

	@Override
	protected void computeSafely() {
		final StreamEventProcessingQuery<E> query = attachedQuery.getOriginatingQuery();
		final IActivePivotVersion pivotVersion = attachedQuery.getSession();
		for (final ContextNode<E>.Snapshot contextSnapshot : query.snapshot.getContextSnapshots()) {
			addToPendingCount(1);
			new SnapshotProcessingTask<>(this, results, pivotVersion, contextSnapshot, query.getEvent(),
					query.getEventId(), query.getDatabaseVersion(), attachedQuery.getQueryId()).fork();
		}
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) {
		this.result = new ArrayList<>(results);
		// Not being the root of its completers, this task is not marked done by the completion: mark it, so that get() returns
		quietlyComplete();
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// Marks this task done: get() then throws the failure through getRawResult
		return completeExceptionallyIfNeeded(ex, caller);
	}

	@Override
	public List<NotificationTaskCreator<E>> getRawResult() {
		// A failed or cancelled processing hands out no partial result
		interruptor.checkInterruption();
		return result;
	}

}
