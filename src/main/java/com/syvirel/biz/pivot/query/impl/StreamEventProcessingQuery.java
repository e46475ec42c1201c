package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.query.impl.AAsyncAttachedQuery;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.impl.NotificationTaskCreator;
import com.syvirel.biz.pivot.query.aggregates.impl.StreamNode;
import com.syvirel.fwk.query.IQuery;

import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;

/**
 * {@link IQuery} to process a given aggregate table snapshot, which computes the aggregates impacts and the updated query results. */
public class StreamEventProcessingQuery<E> implements IQuery<List<NotificationTaskCreator<E>>> {
	private static final long serialVersionUID = 60000L;

	/** Plugin type of this query */
	public static final String PLUGIN_TYPE = "STREAM_EVENT_PROCESSING";

	/** The database version to use */
	protected IDatabaseVersion databaseVersion;
	/** The DS snapshot to process */
	protected StreamNode<E>.Snapshot snapshot;
	/** The stream event */
	protected E event;
	/** The id of the event */
	protected long eventId;

	/**
	 * Leaves every field unset. databaseVersion is otherwise only filled in by the attached query.
	 */
	public StreamEventProcessingQuery() {
	}

	/**
	 * Constructor.
	 * 
	 * @param snapshot
	 *            the DS snapshot to process
	 */
	public StreamEventProcessingQuery(StreamNode<E>.Snapshot snapshot, E event, long eventId) {
		this.snapshot = snapshot;
		this.event = event;
		this.eventId = eventId;
	}

	@Override
	public String getType() {
		return PLUGIN_TYPE;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + ": stream=" + this.snapshot.getStreamType() + ", event=" + this.event;
	}

	/**
	 * @return the stream event to process
	 */
	public E getEvent() {
		return event;
	}

	/**
	 * @return the stream event id
	 */
	public long getEventId() {
		return eventId;
	}

	public IDatabaseVersion getDatabaseVersion() {
		return databaseVersion;
	}

	public void setDatabaseVersion(IDatabaseVersion databaseVersion) {
		this.databaseVersion = databaseVersion;
	}

	/**
	 * Stream processing {@link IAttachedQuery}.
	 *
	 * @param <E> the type of stream event
	 */
	public static class StreamEventProcessingAttachedQuery<E> extends AAsyncAttachedQuery<List<NotificationTaskCreator<E>>, StreamEventProcessingQuery<E>> {

		/** The top level query id. */
		protected final long queryId;

		/**
		 * Constructor.
		 * 
		 * @param originatingQuery the originating query.
		 * @param pivotVersion the pivot version.
		 */
		public StreamEventProcessingAttachedQuery(StreamEventProcessingQuery<E> originatingQuery, IActivePivotVersion pivotVersion) {
			super(originatingQuery, pivotVersion);
			// Requires an IQueryCache in the session context. Its "qfs.topLevelQuery" entry must
			// be a non-null Long, or unboxing throws.
			IQueryCache queryCache = session.getContext().get(IQueryCache.class);
			// Changes the originating query, so it uses the database version of the cache.
			originatingQuery.setDatabaseVersion(queryCache.getDatabaseVersion());
			this.queryId = (Long) queryCache.get("qfs.topLevelQuery");
		}

		@Override
		public String getType() {
			return PLUGIN_TYPE;
		}

		public long getQueryId() {
			return queryId;
		}

		@Override
		public Future<List<NotificationTaskCreator<E>>> executeAsync(final CountedCompleter<?> parent) {
			final NotificationTaskFuture<E> future = createNotificationTaskFuture(parent);
			// Attached to parent before compute, so the parent tracks it from the start.
			CancellableCountedCompleterWithChildren.addChild(parent, future);
			// Called directly, so the work starts on the calling thread instead of being forked.
			future.compute();
			return future;
		}

		/**
		 * @return a new notification task future for this attached query.
		 */
		protected NotificationTaskFuture<E> createNotificationTaskFuture(final CountedCompleter<?> parent) {
			return new NotificationTaskFuture<>(parent, this);
		}
	}
}
