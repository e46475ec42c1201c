package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.impl.Dictionary;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.IHeadInfo;
import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.IInternalScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.query.IQueryCache;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IImpact;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IMultiGetAggregatesNotificationContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IResettingEvent;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.aggregates.IStreamListener;
import com.syvirel.biz.pivot.query.impl.AActivePivotContinuousQuery;
import com.syvirel.biz.pivot.query.impl.StreamEventProcessingQuery;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.MultiGetAggregatesNotificationContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamNodesGrouper;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.query.QueryException;

import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Base of the {@link IAggregatesContinuousQueryEngine engines} of the GetAggregates continuous
 * queries.
 * <p>
 * A registered query is split into aggregates entries, one per location and measure, indexed in
 * the {@link ContinuousQueryRegistry} under the streams of the handlers of its measures and under
 * its context group. The events of the streams go through an {@link IEventPolicy} to
 * {@link #doOnEvent(IStream, Object, IEpoch)}, which snapshots the stream node and processes the
 * snapshot, then notifies the listeners of the impacted queries.
 */
public abstract class AAggregatesContinuousQueryEngine implements IAggregatesContinuousQueryEngine {

	/** Class logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(AAggregatesContinuousQueryEngine.class);

	/**
	 * The way an engine receives the events of its streams.
	 */
	public interface IEventPolicy {

		/**
		 * Called once, when the engine is built, before any event.
		 *
		 * @param engine the engine receiving the events
		 */
		void setEngine(AAggregatesContinuousQueryEngine engine);

		/**
		 * Consumes an event that resets the state of the listeners.
		 *
		 * @param stream the stream of the event
		 * @param event the event
		 * @param epoch the epoch of the event, may be <code>null</code>
		 * @return <code>true</code> if the engine still listens to the stream
		 */
		boolean consumeResetEvent(IStream<?> stream, IResettingEvent event, IEpoch epoch);

		/**
		 * Consumes an event.
		 *
		 * @param <EventT> the type of the event
		 * @param stream the stream of the event
		 * @param event the event
		 * @param epoch the epoch of the event, may be <code>null</code>
		 * @return <code>true</code> if the engine still listens to the stream
		 */
		<EventT> boolean consumeEvent(IStream<EventT> stream, EventT event, IEpoch epoch);
	}

	/** The pivot */
	protected final IMultiVersionActivePivot pivot;
	/** The policy receiving the events */
	protected final IEventPolicy policy;
	/** The registry of the queries */
	protected final ContinuousQueryRegistry registry;
	/** Guards the registrations; events are processed under its read lock */
	protected final ReadWriteLock subscriptionsLock = new ReentrantReadWriteLock();
	/** The aggregates entries of the registered queries */
	protected final Dictionary<AggregatesEntry> entries = new Dictionary<>();
	/** The registered GetAggregates queries */
	protected final Map<IGetAggregatesContinuousQuery, RegisteredQuery> registeredQueries = new ConcurrentHashMap<>();
	/** The registered multi-GetAggregates notification queries */
	protected final Map<IMultiGetAggregatesNotificationContinuousQuery, MultiQueryState> multiQueries = new ConcurrentHashMap<>();
	/** The handlers, by stream */
	protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersDependencies = new ConcurrentHashMap<>();
	/** The streams, by type */
	protected final Map<String, IStream<?>> streams = new ConcurrentHashMap<>();
	/** The monitors of the context groups, by id */
	protected final Map<Integer, ContextGroupMonitor> contextGroupMonitors = new ConcurrentHashMap<>();
	/** The statistics of the engine */
	protected final StreamNodeStatistics statistics = new StreamNodeStatistics("AggregatesContinuousQueryEngine");
	/** The listener of the transactions, registered while only the multi-GetAggregates queries need them */
	protected final IStreamListener multiListener = new IStreamListener() {
		@Override
		public <EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
			AAggregatesContinuousQueryEngine.this.onEvent(stream, event, epoch);
			return needListenerForTransaction();
		}
	};
	/** The ids of the processed events */
	protected final AtomicLong eventIds = new AtomicLong();

	/**
	 * @param pivot the pivot
	 * @param policy the policy receiving the events
	 */
	protected AAggregatesContinuousQueryEngine(IMultiVersionActivePivot pivot, IEventPolicy policy) {
		this.pivot = pivot;
		this.policy = policy;
		this.registry = new ContinuousQueryRegistry(this);
		policy.setEngine(this);
	}

	/**
	 * @return the registry of the queries
	 */
	public ContinuousQueryRegistry getRegistry() {
		return registry;
	}

	/**
	 * @return the listener of the transactions used while the engine itself does not listen to them
	 */
	public IStreamListener getMultiListener() {
		return multiListener;
	}

	/**
	 * @return <code>true</code> if multi-GetAggregates queries need the transaction events
	 */
	public boolean needListenerForTransaction() {
		return !multiQueries.isEmpty();
	}

	/** Takes the read lock of the subscriptions. */
	public void acquireReadLockSubscriptions() {
		subscriptionsLock.readLock().lock();
	}

	/** Releases the read lock of the subscriptions. */
	public void releaseReadLockSubscriptions() {
		subscriptionsLock.readLock().unlock();
	}

	/**
	 * @param contextGroupId the id of a context group
	 * @return the monitor of the group, created if needed
	 */
	public ContextGroupMonitor getContextGroupMonitor(int contextGroupId) {
		return contextGroupMonitors.computeIfAbsent(contextGroupId, ContextGroupMonitor::new);
	}

	// #########################################################################
	// ### EVENTS
	// #########################################################################

	@Override
	public <EventT> boolean onEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
		if (StreamEventUtil.isResetEvent(event)) {
			return policy.consumeResetEvent(stream, (IResettingEvent) event, epoch);
		}
		return policy.consumeEvent(stream, event, epoch);
	}

	/**
	 * Processes an event: notifies the multi-GetAggregates queries of a transaction, and computes
	 * the updates of the GetAggregates queries listening to the stream.
	 *
	 * @param <EventT> the type of the event
	 * @param stream the stream of the event
	 * @param event the event
	 * @param epoch the epoch of the event, may be <code>null</code>
	 * @return <code>true</code> if the engine still listens to the stream
	 */
	public <EventT> boolean doOnEvent(IStream<EventT> stream, EventT event, IEpoch epoch) {
		final long startTime = System.nanoTime();
		Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads = StreamEventUtil.getEventHeads(event);
		if (heads == null) {
			heads = pivot.getHeads();
		}
		final IActivePivotVersion version = StreamEventUtil.getEventPivotVersion(event, epoch, heads);
		if (version == null) {
			// No head on the branch of the event: nothing to update.
			return true;
		}
		if (event instanceof IActivePivotTransactionInfo && !multiQueries.isEmpty()) {
			notifyMultiQueries(version, heads, event);
		}

		final StreamNode<EventT> streamNode;
		final StreamNode<EventT>.Snapshot snapshot;
		acquireReadLockSubscriptions();
		try {
			streamNode = registry.getStreamNode(stream.getType());
			snapshot = streamNode == null || streamNode.getNbOfContextNodes() == 0 ? null
					: streamNode.snapshot(version, event, entries);
		} finally {
			releaseReadLockSubscriptions();
		}
		if (snapshot != null && !snapshot.getContextSnapshots().isEmpty()) {
			final StreamEventProcessingQuery<EventT> query = new StreamEventProcessingQuery<>(snapshot, event, eventIds.incrementAndGet());
			try {
				for (final NotificationTaskCreator<EventT> creator : version.execute(query)) {
					runNotifications(creator);
				}
			} catch (QueryException e) {
				LOGGER.log(Level.SEVERE, "Failed to process the event " + event + " of the stream " + stream.getType(), e);
			}
			if (streamNode.getStatistics().isEnabled()) {
				streamNode.getStatistics().endEventTimingWithStartTime(startTime);
			}
		}
		if (statistics.isEnabled()) {
			statistics.endEventTimingWithStartTime(startTime);
		}
		return true;
	}

	/**
	 * Runs the notifications of a creator on the current thread; a failing listener does not stop
	 * the others.
	 *
	 * @param creator the creator of the notifications
	 */
	protected void runNotifications(ANotificationTaskCreator creator) {
		for (final ForkJoinTask<Void> task : creator.createNotificationTasks()) {
			try {
				task.invoke();
			} catch (RuntimeException e) {
				LOGGER.log(Level.WARNING, "A continuous query listener failed", e);
			}
		}
	}

	/**
	 * Recomputes the multi-GetAggregates queries, and notifies those whose view changed.
	 *
	 * @param <EventT> the type of the event
	 * @param version the version of the event
	 * @param heads the heads of the event
	 * @param event the event
	 */
	protected <EventT> void notifyMultiQueries(IActivePivotVersion version,
			Map<String, ? extends IHeadInfo<? extends IActivePivotVersion>> heads, EventT event) {
		final long eventId = eventIds.incrementAndGet();
		for (final Map.Entry<IMultiGetAggregatesNotificationContinuousQuery, MultiQueryState> entry : multiQueries.entrySet()) {
			final IMultiGetAggregatesNotificationContinuousQuery query = entry.getKey();
			final MultiQueryState state = entry.getValue();
			final int[] view;
			try {
				view = query.currentView();
			} catch (QueryException e) {
				LOGGER.log(Level.WARNING, "Failed to compute the continuous query " + query.getName(), e);
				continue;
			}
			final int[] added = difference(view, state.view);
			final int[] removed = difference(state.view, view);
			state.view = view;
			if (added.length > 0 || removed.length > 0) {
				final IQueryCache cache = version.getContext() == null ? null : version.getContext().get(IQueryCache.class);
				runNotifications(new NotificationGroupTaskCreator<>(version, cache == null ? null : cache.getDatabaseVersion(), heads, query, state.monitor,
						contextOf(query), added, removed, event, eventId));
			}
		}
	}

	/**
	 * @param values some values
	 * @param others other values
	 * @return the sorted values absent from the others
	 */
	static int[] difference(int[] values, int[] others) {
		final int[] sortedOthers = others.clone();
		Arrays.sort(sortedOthers);
		return Arrays.stream(values).filter(v -> Arrays.binarySearch(sortedOthers, v) < 0).sorted().distinct().toArray();
	}

	@Override
	public void reset(boolean deleteCheckpoints) {
		// The views notified to the multi-GetAggregates queries are the only state kept between
		// events: forgetting them makes their next notification start from an empty view.
		if (deleteCheckpoints) {
			multiQueries.values().forEach(state -> state.view = new int[0]);
		}
	}

	// #########################################################################
	// ### REGISTRATIONS
	// #########################################################################

	@Override
	public void ensureStream(String streamKey) {
		streams.computeIfAbsent(streamKey, key -> {
			final IStream<?> stream = IStream.create(key, this, pivot);
			stream.enable();
			return stream;
		});
	}

	@Override
	public void registerHandlersDependencies(Map<String, Set<IAggregatesContinuousHandlerInfo>> dependencies) {
		dependencies.forEach((stream, infos) -> handlersDependencies
				.computeIfAbsent(stream, s -> ConcurrentHashMap.newKeySet()).addAll(infos));
	}

	@Override
	public void register(IGetAggregatesContinuousQuery query) {
		subscriptionsLock.writeLock().lock();
		try {
			if (registeredQueries.containsKey(query)) {
				throw new IllegalStateException("The continuous query " + query.getName() + " is already registered");
			}
			final IActivePivotVersion head = pivot.getHead();
			final RegisteredQuery registered = new RegisteredQuery(query, head.getEpochId());
			final Collection<?> additionalMeasures = query.getUnderlyingQuery().getAdditionalMeasures();
			final IMeasuresProvider measures;
			if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
				measures = head.getOrCreateMeasuresProvider(registered);
				head.getHandlerRegistry().initAdditionalHandlers(measures, this);
			} else {
				measures = head.getMeasuresProvider();
			}
			registered.contextGroupId = registry.getContextGroupId(contextOf(query));

			for (final String measureName : query.getUnderlyingQuery().getMeasureSelections()) {
				final IMeasureMember measure = measures.getMeasure(measureName);
				if (measure == null || measure.getContinuousQueryHandlerKeys() == null) {
					continue;
				}
				final TObjectIntHashMap<ILocation> locationEntries = new TObjectIntHashMap<>();
				final IRegisteredGetAggregatesContinuousQuery owner = measures.isAdditionalMeasure(measureName) ? registered : null;
				for (final ILocation location : query.getUnderlyingQuery().getLocations()) {
					locationEntries.put(location, entries.map(new AggregatesEntry(location, measureName, owner)));
				}
				for (final String handlerKey : measure.getContinuousQueryHandlerKeys()) {
					handlersDependencies.forEach((streamKey, infos) -> {
						for (final IAggregatesContinuousHandlerInfo info : infos) {
							if (info.getPluginKey().equals(handlerKey)) {
								registerOnStream(registered, streamKey, info, locationEntries);
							}
						}
					});
				}
			}
			registeredQueries.put(query, registered);
		} finally {
			subscriptionsLock.writeLock().unlock();
		}
	}

	/**
	 * Registers the entries of a measure of a query under a handler of a stream. The first
	 * registration of the handler for the query goes through the stream node; the entries of the
	 * other measures are added to its context node.
	 */
	private void registerOnStream(RegisteredQuery registered, String streamKey, IAggregatesContinuousHandlerInfo info,
			TObjectIntHashMap<ILocation> locationEntries) {
		ensureStream(streamKey);
		final StreamNode<?> streamNode = registry.getOrCreateStreamNode(streams.get(streamKey));
		final Set<IAggregatesContinuousHandlerInfo> handlers = registered.handlersByStream.computeIfAbsent(streamKey, k -> new HashSet<>());
		if (handlers.add(info)) {
			streamNode.register(registered, registered.contextGroupId, info, locationEntries);
		} else {
			final ContextNode<?> contextNode = streamNode.getContextNode(registered.contextGroupId);
			locationEntries.forEachValue(entryIdx -> {
				contextNode.register(info, registered, entryIdx);
				return true;
			});
		}
	}

	@Override
	public void unregister(IGetAggregatesContinuousQuery query) {
		subscriptionsLock.writeLock().lock();
		try {
			final RegisteredQuery registered = registeredQueries.remove(query);
			if (registered == null) {
				return;
			}
			registered.handlersByStream.forEach((streamKey, handlers) -> {
				final StreamNode<?> streamNode = registry.getStreamNode(streamKey);
				if (streamNode != null) {
					streamNode.unregister(registered, registered.contextGroupId, handlers);
				}
			});
			final Collection<?> additionalMeasures = query.getUnderlyingQuery().getAdditionalMeasures();
			if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
				pivot.getHead().unregisterMeasuresProvider(registered);
			}
		} finally {
			subscriptionsLock.writeLock().unlock();
		}
	}

	@Override
	public void register(IMultiGetAggregatesNotificationContinuousQuery query) {
		final MultiQueryState state = new MultiQueryState(new MultiGetAggregatesNotificationContinuousQueryMonitor(query));
		try {
			state.view = query.currentView();
		} catch (QueryException e) {
			LOGGER.log(Level.WARNING, "Failed to compute the continuous query " + query.getName(), e);
		}
		subscriptionsLock.writeLock().lock();
		try {
			if (multiQueries.putIfAbsent(query, state) != null) {
				throw new IllegalStateException("The continuous query " + query.getName() + " is already registered");
			}
			ensureStream(TransactionStream.PLUGIN_TYPE);
			final IStream<?> stream = streams.get(TransactionStream.PLUGIN_TYPE);
			if (stream instanceof TransactionStream) {
				((TransactionStream) stream).ensureMultiListener();
			}
		} finally {
			subscriptionsLock.writeLock().unlock();
		}
	}

	@Override
	public void unregister(IMultiGetAggregatesNotificationContinuousQuery query) {
		subscriptionsLock.writeLock().lock();
		try {
			multiQueries.remove(query);
			final IStream<?> stream = streams.get(TransactionStream.PLUGIN_TYPE);
			if (multiQueries.isEmpty() && stream instanceof TransactionStream) {
				((TransactionStream) stream).removeMultiListener();
			}
		} finally {
			subscriptionsLock.writeLock().unlock();
		}
	}

	/**
	 * @param query a continuous query
	 * @return the user context of the query
	 */
	protected IContextSnapshot contextOf(Object query) {
		if (query instanceof AActivePivotContinuousQuery) {
			return ((AActivePivotContinuousQuery<?, ?>) query).getContextsSnapshot();
		} else if (query instanceof IGetAggregatesContinuousQuery) {
			return new ContextSnapshot(((IGetAggregatesContinuousQuery) query).getUnderlyingQuery().getContextValues());
		}
		return new ContextSnapshot();
	}

	@Override
	public Map<String, IStream<?>> getStreams() {
		return Collections.unmodifiableMap(streams);
	}

	@Override
	public Collection<IRegisteredGetAggregatesContinuousQuery> getAllRegisteredQueries() {
		return new ArrayList<>(registeredQueries.values());
	}

	@Override
	public boolean isEmpty() {
		return registeredQueries.isEmpty() && multiQueries.isEmpty();
	}

	@Override
	public IVersion rebuild(CancellableCountedCompleter<?> taskGroup) {
		// The engine keeps no versioned data: the registrations follow the pivot heads.
		return pivot.getHead();
	}

	@Override
	public void close() {
		subscriptionsLock.writeLock().lock();
		try {
			registeredQueries.clear();
			multiQueries.clear();
			for (final IStream<?> stream : streams.values()) {
				if (stream.isListenerRegistered(this)) {
					stream.removeListener(this);
				}
				if (stream instanceof TransactionStream) {
					((TransactionStream) stream).removeMultiListener();
				}
				stream.disable();
			}
			streams.clear();
		} finally {
			subscriptionsLock.writeLock().unlock();
		}
	}

	// #########################################################################
	// ### MONITORING
	// #########################################################################

	@Override
	public List<IProperty> getAvailableAttributes() {
		return List.of(new Property("Type"), new Property("NbOfContinuousQueries"), new Property("NbOfMultiGetAggregatesQueries"));
	}

	/**
	 * @return the number of registered GetAggregates queries
	 */
	public int getNbOfContinuousQueries() {
		return registeredQueries.size();
	}

	/**
	 * @return the number of registered multi-GetAggregates notification queries
	 */
	public int getNbOfMultiGetAggregatesQueries() {
		return multiQueries.size();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	@Override
	public StreamNodeStatistics getStatistics() {
		return statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		final Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		children.put("By stream", new StreamNodesGrouper(this));
		final Map<String, IMonitoredComponent> groups = new HashMap<>();
		contextGroupMonitors.forEach((id, monitor) -> groups.put("Context-" + id, monitor));
		children.putAll(groups);
		multiQueries.forEach((query, state) -> children.put("Multi-" + query.getName(), state.monitor));
		return children;
	}

	// #########################################################################
	// ### NESTED TYPES
	// #########################################################################

	/**
	 * A registered GetAggregates query, with the handlers it was registered under.
	 */
	protected static class RegisteredQuery implements IRegisteredGetAggregatesContinuousQuery {

		/** The query */
		protected final IGetAggregatesContinuousQuery query;
		/** The epoch of the pivot head at the registration */
		protected final long registrationVersionId;
		/** The id of the context group of the query */
		protected int contextGroupId;
		/** The handlers the query was registered under, by stream */
		protected final Map<String, Set<IAggregatesContinuousHandlerInfo>> handlersByStream = new HashMap<>();

		/**
		 * @param query the query
		 * @param registrationVersionId the epoch of the pivot head at the registration
		 */
		protected RegisteredQuery(IGetAggregatesContinuousQuery query, long registrationVersionId) {
			this.query = query;
			this.registrationVersionId = registrationVersionId;
		}

		@Override
		public IGetAggregatesContinuousQuery getContinuousQuery() {
			return query;
		}

		@Override
		public long getRegistrationVersionId() {
			return registrationVersionId;
		}

		@Override
		public String toString() {
			return "RegisteredQuery [query=" + query.getName() + ", version=" + registrationVersionId + "]";
		}
	}

	/**
	 * The monitor and the latest notified view of a multi-GetAggregates notification query.
	 */
	protected static class MultiQueryState {

		/** The monitor of the query */
		protected final MultiGetAggregatesNotificationContinuousQueryMonitor monitor;
		/** The latest notified view */
		protected volatile int[] view = new int[0];

		/**
		 * @param monitor the monitor of the query
		 */
		protected MultiQueryState(MultiGetAggregatesNotificationContinuousQueryMonitor monitor) {
			this.monitor = monitor;
		}
	}

	/**
	 * Retrieves the aggregates of the impacted entries of an event, with the measures of the pivot
	 * version, in the context of a context node.
	 */
	public static class ContinuousAggregatesRetriever {

		/** The retriever running the retrievals */
		protected final IInternalActivePivotAggreggatesRetriever underlying;
		/** The measures retrieved */
		protected final IMeasuresProvider measuresProvider;
		/** The filter of the context */
		protected final ICubeFilter filter;

		/**
		 * @param measuresProvider the measures retrieved
		 * @param pivotVersion the version of the event
		 * @param context the context of the context node
		 * @param event the event
		 */
		public ContinuousAggregatesRetriever(IMeasuresProvider measuresProvider, IActivePivotVersion pivotVersion,
				IContextSnapshot context, Object event) {
			this((IInternalActivePivotAggreggatesRetriever) pivotVersion.createContinuousAggregatesRetriever(measuresProvider, context, event),
					measuresProvider, CubeFilter.getFromContext(context));
		}

		/**
		 * @param underlying the retriever running the retrievals
		 * @param measuresProvider the measures retrieved
		 * @param filter the filter of the context
		 */
		protected ContinuousAggregatesRetriever(IInternalActivePivotAggreggatesRetriever underlying,
				IMeasuresProvider measuresProvider, ICubeFilter filter) {
			this.underlying = underlying;
			this.measuresProvider = measuresProvider;
			this.filter = filter;
		}

		/**
		 * @return the retriever running the retrievals
		 */
		public IInternalActivePivotAggreggatesRetriever getUnderlying() {
			return underlying;
		}

		/**
		 * Plans the retrieval of the impact of an event on an entry: the original location of a
		 * full refresh, else the impacted locations.
		 *
		 * @param entry the impacted entry
		 * @param impact its impact
		 */
		public void prefetch(AggregatesEntry entry, IImpact impact) {
			final Collection<ILocation> locations = impact.isFullRefresh()
					? Collections.singleton(impact.getOriginalLocation())
					: impact.getImpact();
			if (locations == null || locations.isEmpty()) {
				return;
			}
			underlying.prefetch(measuresProvider, AggregatesRetrievalDescription.toRetrievalsDescription(
					locations, Collections.singleton(entry.getMeasure()), measuresProvider, filter));
		}

		/**
		 * @param locations the locations to read
		 * @param cubeFilter the filter of the retrieval
		 * @param measures the measures to read
		 * @return the retrieved aggregates
		 */
		public IInternalScopedAggregatesRetrievalResult getResults(Set<ILocation> locations, ICubeFilter cubeFilter, Set<String> measures) {
			return underlying.getResults(measuresProvider,
					AggregatesRetrievalDescription.toRetrievalsDescription(locations, measures, measuresProvider, cubeFilter));
		}

		/**
		 * Collects the retrievals computing some aggregates.
		 *
		 * @param locations the locations
		 * @param cubeFilter the filter of the retrieval
		 * @param measures the measures
		 * @param retrievals the set to fill
		 */
		public void getRetrievals(Set<ILocation> locations, ICubeFilter cubeFilter, Set<String> measures, Set<IAggregatesRetrieval> retrievals) {
			underlying.getRetrievals(locations, AggregatesRetrievalDescription.getMeasureMembersByName(measures, measuresProvider),
					measuresProvider, cubeFilter, retrievals);
		}
	}

	/**
	 * Retriever of the measures of a query with its own measures provider. Its retrievals are
	 * planned on the retriever of the shared measures, so that they all run together.
	 */
	public static class QuerySpecificContinuousAggregatesRetriever extends ContinuousAggregatesRetriever {

		/**
		 * @param shared the retriever of the shared measures
		 * @param measuresProvider the measures provider of the query
		 */
		public QuerySpecificContinuousAggregatesRetriever(ContinuousAggregatesRetriever shared, IMeasuresProvider measuresProvider) {
			super(shared.underlying, measuresProvider, shared.filter);
		}
	}

}
