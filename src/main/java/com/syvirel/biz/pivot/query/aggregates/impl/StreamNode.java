package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.dic.IDictionary;
import com.selsaren.logging.MessagesQueries;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IStream;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodesGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ProcessingStepTiming;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamContinuousQueryNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.StreamNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.TimingAggregationType;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;
import com.syvirel.fwk.util.MessageUtil;

import gnu.trove.iterator.TIntObjectIterator;
import gnu.trove.map.TIntObjectMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.map.hash.TIntObjectHashMap;
import gnu.trove.map.hash.TObjectIntHashMap;
import gnu.trove.procedure.TIntObjectProcedure;
import gnu.trove.procedure.TObjectIntProcedure;
import gnu.trove.procedure.TObjectProcedure;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Stream node of {@link ContinuousQueryRegistry}.
 *
 * @param <EventT> Type of events held by the streams of this folder.
 */
public class StreamNode<EventT> implements IMonitoredComponent {

	/** Class logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(StreamNode.class);

	// #########################################################################
	// ### FIELDS
	// #########################################################################
	/** Stream of events */
	protected final IStream<EventT> stream;
	/** CQR the folder is linked to */
	protected final ContinuousQueryRegistry registry;
	/** Aggregates Continuous Query Engine */
	protected final AAggregatesContinuousQueryEngine engine;

	/** Context nodes of the folder */
	protected final TIntObjectMap<ContextNode<EventT>> contextNodes = new TIntObjectHashMap<>();

	/** Map linking handler infos to their monitors */
	protected final Map<IAggregatesContinuousHandlerInfo, CrossedContextContinuousHandlerMonitor> handlerMonitors = new ConcurrentHashMap<>();
	/** Map tracking how many continuous queries require a handler. */
	protected final TObjectIntMap<IAggregatesContinuousHandlerInfo> handlerUsage = new TObjectIntHashMap<>();

	/** Map of the monitors of continuous queries registered in this stream. */
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "Use a compliant name"
	)
	protected final Map<String, ContinuousQueryNodeMonitor> cQueryMonitors = new ConcurrentHashMap<>();

	/** Statistics of the stream in the Continuous Query Registry */
	protected final StreamNodeStatistics statistics;
	/** Group of monitors of all handlers associated by this stream */
	protected final CrossedContextContinuousHandlerMonitorsGrouper handlerMonitorsGrouper;
	/** Group of monitors of all context nodes associated by this stream */
	protected final ContextNodesGrouper<EventT> contextNodesGrouper;
	/** Group of monitors of all <code>ContinuousQuery</code> associated by this stream */
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "Use a compliant name"
	)
	protected final StreamContinuousQueryNodeMonitorsGrouper cQueryNodesGrouper;

	/**
	 * Available operations
	 */
	protected static final List<IOperationInfo> availableOperations;
	static {
		// Every stream node exposes the same single "report" operation, so one list is shared and
		// made unmodifiable to keep instances from altering it.
		final List<IOperationInfo> _availableOperations = new ArrayList<>();
		_availableOperations.add(new SimpleCallOperationInfo(
				"report",
				"Report all statistics of the stream node",
				String.class));

		availableOperations = Collections.unmodifiableList(_availableOperations);
	}

	/**
	 * @param registry CQR the folder is linked to
	 * @param engine Aggregates Continuous Query Engine.
	 * @param stream Stream of events
	 */
	protected StreamNode(ContinuousQueryRegistry registry, AAggregatesContinuousQueryEngine engine, IStream<EventT> stream) {
		this.registry = registry;
		this.stream = stream;
		this.engine = engine;
		statistics = new StreamNodeStatistics();
		// The groupers get a reference to this node before the constructor returns; stream, engine
		// and statistics are already assigned by this point.
		handlerMonitorsGrouper = new CrossedContextContinuousHandlerMonitorsGrouper(this);
		contextNodesGrouper = new ContextNodesGrouper<>(this);
		cQueryNodesGrouper = new StreamContinuousQueryNodeMonitorsGrouper(this);

		// Enable statistics
		if (engine.getStatistics().isEnabled()) {
			// Statistics start enabled only when the engine's statistics are enabled at the time
			// this node is built; the constructor does not follow later changes on the engine.
			statistics.enableAll();
		}
	}

	/**
	 * @return the stream of events
	 */
	public IStream<EventT> getStream() {
		return stream;
	}

	/**
	 * @return a copy of the context nodes of the folder, keyed by "Context-" followed by the context group id
	 */
	public Map<String, ContextNode<EventT>> getContextNodes() {
		final Map<String, ContextNode<EventT>> res = new HashMap<>();
		// The context nodes live in a non-concurrent Trove map, so the copy is taken under the
		// engine's subscription read lock.
		engine.acquireReadLockSubscriptions();
		try {
			contextNodes.forEachEntry(new TIntObjectProcedure<ContextNode<EventT>>() {
				@Override
				public boolean execute(int key, ContextNode<EventT> value) {
					// Keys carry the context group id, so group 3 appears as "Context-3".
					res.put("Context-" + key, value);
					return true;
				}
			});
		} finally {
			engine.releaseReadLockSubscriptions();
		}

		return res;
	}

	/**
	 * Returns the context node with id 'contextGroupId', <code>null</code> if such a node does not exist.
	 *
	 * @param contextGroupId Identifier of the context.
	 * @return the associated context node or <code>null</code>.
	 */
	public ContextNode<EventT> getContextNode(int contextGroupId) {
		return contextNodes.get(contextGroupId);
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Arrays.asList(
				new Property("StreamType", "Stream/Type"),
				new Property("IsEnabled", "Stream/IsEnabled"),
				new Property("EventType", "eventType"),
				new Property("NbOfContextNodes"),
				new Property("NbOfContinuousHandlers"));
	}

	/**
	 * Returns the event type hold by the stream.
	 */
	public String getEventType() {
		return stream.getEventType().getName();
	}

	/**
	 * @return the number of context nodes of the stream.
	 */
	public int getNbOfContextNodes() {
		return contextNodes.size();
	}

	/**
	 * @return the number of handlers running for this stream.
	 */
	public int getNbOfContinuousHandlers() {
		// This counts handler monitors, and a monitor is dropped once its usage count reaches zero
		// in unregister, so only handlers still used by some query are counted.
		return getRegisteredHandlerInfos().size();
	}

	/**
	 * @return the infos of the handlers running in this folder.
	 */
	public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlerInfos() {
		// This returns the live key set of the concurrent map, so it changes as handlers are
		// registered and unregistered.
		return handlerMonitors.keySet();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return availableOperations;
	}

	@Override
	public StreamNodeStatistics getStatistics() {
		return statistics;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		// A LinkedHashMap keeps the children in this order: by context, by handler, by query.
		Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
		children.put("By context", contextNodesGrouper);
		children.put("By handler", handlerMonitorsGrouper);
		children.put("By GAQ", cQueryNodesGrouper);
		return children;
	}

	/**
	 * @param handlerInfo a handler info
	 * @return the monitor of the handler.
	 */
	public CrossedContextContinuousHandlerMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
		return handlerMonitors.get(handlerInfo);
	}

	// #########################################################################
	// ### CONTINUOUS QUERY REGISTRATION
	// #########################################################################
	/**
	 * Registers the registered query into the associated context node with id 'contextGroupId'.
	 * <br><i>NB: this method expects to be called only once for a continuous query and a locations map.<i/>
	 *
	 * @param registeredQuery continuous query to register
	 * @param contextGroupId Identifier of the context
	 * @param handlerInfo Handler infos
	 * @param locationEntriesIdx Entries mapped by location.
	 */
	protected void register(
			IRegisteredGetAggregatesContinuousQuery registeredQuery,
			int contextGroupId,
			IAggregatesContinuousHandlerInfo handlerInfo,
			TObjectIntHashMap<ILocation> locationEntriesIdx) {

		final long startTime = System.nanoTime();

		// This check must run before retrieveContextNode creates the node, otherwise the map is
		// never empty here. Only the first context node attaches the engine as a listener of the
		// stream.
		if (contextNodes.isEmpty()) {
			// Forward the stream events to the engine's listener
			stream.addListener(engine);
		}

		// Retrieve the context node of a context group id
		// create it if necessary !
		final ContextNode<EventT> contextNode = retrieveContextNode(contextGroupId , true);

		// Retrieve the handler monitor, create it if necessary
		getOrCreateHandlerMonitor(handlerInfo);
		// Usage goes up once per register call, whatever the number of locations. Two queries
		// using the same handler give a count of 2, and the monitor survives until both have
		// unregistered.
		handlerUsage.adjustOrPutValue(handlerInfo, 1, 1);

		// Register the continuous query using the aggregates entries
		locationEntriesIdx.forEachEntry(new TObjectIntProcedure<ILocation>() {
			@Override
			public boolean execute(ILocation location, int entryIdx) {
						// Each location contributes one aggregates entry index. An empty location
						// map registers the query on no entry, but the handler usage and the query
						// monitor are still recorded.
						contextNode.register(handlerInfo, registeredQuery, entryIdx);
				return true;
			}
		});

		// The measured time covers listener attachment, context node creation and entry
		// registration, but not the query monitor bookkeeping that follows.
		if (statistics.isEnabled()) {
			statistics.endRegistrationWithStartTime(startTime);
		}

		// Register the monitor of the continuous query
		final String cQueryName = registeredQuery.getContinuousQuery().getName();
		// Monitors are keyed by query name, so a later registration under the same name replaces
		// the earlier monitor.
		cQueryMonitors.put(cQueryName, contextNode.getContinuousQueryMonitor(cQueryName));
	}

	/**
	 * @param handlerInfo a handler info
	 * @return the monitor of the handler. Creates one if necessary.
	 */
	protected CrossedContextContinuousHandlerMonitor getOrCreateHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
		CrossedContextContinuousHandlerMonitor handlerMonitor = handlerMonitors.get(handlerInfo);
		if(null == handlerMonitor){
			handlerMonitor = new CrossedContextContinuousHandlerMonitor(handlerInfo, this);
			handlerMonitors.put(handlerInfo, handlerMonitor);
		}
		return handlerMonitor;
	}

	/**
	 * Unregister the registered query into the associated context node with id
	 * 'contextGroupId'. If the last aggregates entry of the context is removed, the context node is also removed from the folder.
	 *
	 * @param registeredQuery continuous query to unregister
	 * @param contextGroupId identifier of the context
	 * @param handlersRestriction Restriction used to fetch links.
	 */
	protected void unregister(
			IRegisteredGetAggregatesContinuousQuery registeredQuery,
			int contextGroupId,
			Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {

		final long startTime = System.nanoTime();

		// Unregistering passes create=false so it never builds a new context node.
		final ContextNode<EventT> contextNode = retrieveContextNode(contextGroupId , false);

		if(contextNode == null){
			LOGGER.log(Level.SEVERE, MessageUtil.formMessage("Continuous query {0} cannot unregister from stream {1} since it was never registered", registeredQuery.getContinuousQuery().getName(), stream.getType()));
		} else {
			// Unregister the query
			if (contextNode.unregister(registeredQuery, handlersRestriction)) {
				// Stop listening the stream when no context nodes anymore
				contextNodes.remove(contextGroupId);

				// A true result from the context node means its last entry was removed. The node
				// leaves both this map and the context group monitor, and the engine stops
				// listening once no context node remains, which mirrors register.
				engine.getContextGroupMonitor(contextGroupId).unregisterContextNode(stream.getType());
				if (contextNodes.isEmpty()) {
					stream.removeListener(engine);
				}
			}
		}

		// Unregister handler monitors when no query needs this handler
		for (final IAggregatesContinuousHandlerInfo handlerInfo : handlersRestriction){
			// This runs whether or not a context node was found. A handler missing from
			// handlerUsage reads as 0 after the no-op adjust, so its removal calls run and change
			// nothing.
			handlerUsage.adjustValue(handlerInfo, -1);
			if(handlerUsage.get(handlerInfo) == 0){
				handlerUsage.remove(handlerInfo);
				handlerMonitors.remove(handlerInfo);
			}
		}

		if (statistics.isEnabled()) {
			statistics.endUnregistrationWithStartTime(startTime);
		}

		// Unregister the continuous query monitor.
		cQueryMonitors.remove(registeredQuery.getContinuousQuery().getName());
	}

	/**
	 * Retrieve (and create if requested) the Context node with id 'contextGroupId'
	 *
	 * @param contextGroupId Identifier of the context
	 * @param create request to create a context node if necessary
	 * @return the associated context, <code>null</code> if such a node does
	 *         not exist and 'create' is false
	 */
	private ContextNode<EventT> retrieveContextNode(int contextGroupId, boolean create) {
		ContextNode<EventT> contextNode = contextNodes.get(contextGroupId);
		if (contextNode == null && create) {
			final IContextSnapshot context = registry.getContext(contextGroupId);
			final ContextGroupMonitor contextGroupMonitor = engine.getContextGroupMonitor(contextGroupId);
			contextNode = createContextNode(context, contextGroupMonitor);
			// On creation the node is registered with its context group monitor before being put
			// in the map, the reverse of the order used in unregister.
			contextGroupMonitor.registerContextNode(stream.getType(), contextNode);
			contextNodes.put(contextGroupId, contextNode);
		}
		return contextNode;
	}

	/**
	 * Creates a new <code>ContextNode</code>.
	 * @param contextSnapshot Context of the new node.
	 * @param contextGroupMonitor Monitor of the group containing this node.
	 * @return the new node.
	 */
	protected ContextNode<EventT> createContextNode(IContextSnapshot contextSnapshot, ContextGroupMonitor contextGroupMonitor) {
		return new ContextNode<>(contextSnapshot, this, contextGroupMonitor);
	}

	/**
	 * @return the registry.
	 */
	public ContinuousQueryRegistry getRegistry() {
		return registry;
	}

	/**
	 * @return the engine.
	 */
	public AAggregatesContinuousQueryEngine getQueryEngine() {
		return engine;
	}

	/**
	 * @return a String representing monitoring statistics of the component
	 */
	public String report() {
		StringBuilder sb = new StringBuilder();

		// The report lists the stream key, the event counters and timings, then the five queries
		// with the highest event-processing time.
		sb.append(String.format("%s: %s\n", "Stream plugin key", stream.getType())).append("\n")
		.append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()))
		.append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()))
		.append(String.format("%s: %d ms\n", "Events - avg (ms)", statistics.getAvgEventDuration()))
		.append(String.format("%s: %d ms\n", "Events - max (ms)", statistics.getMaxEventDuration()))
		.append("-----------------------------------------------\n")
		.append(cQueryNodesGrouper.getTopK(5, ProcessingStepTiming.EVENT));

		return sb.toString();
	}

	/**
	 * @param sb StringBuilder to write the monitoring statistics in
	 */
	public void reportLastEventStatistics(final StringBuilder sb) {
		sb.append(String.format("%s: %s\n", "Stream plugin key", stream.getType()))
		.append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()));

		// Handler monitors sit in a concurrent map and are read without a lock.
		for (CrossedContextContinuousHandlerMonitor handler : getHandlerMonitors()) {
			sb.append("-----------------------------------------------\n");
			handler.reportLastEventStatistics(sb);
		}

		// The context nodes need the subscription read lock, as in getContextNodes.
		engine.acquireReadLockSubscriptions();
		try {
			contextNodes.forEachValue(new TObjectProcedure<ContextNode<EventT>>() {
				@Override
				public boolean execute(ContextNode<EventT> context) {
					sb.append("-----------------------------------------------\n");
					context.reportLastEventStatistics(sb);
					return true;
				}
			});
		} finally {
			engine.releaseReadLockSubscriptions();
		}

		for (ContinuousQueryNodeMonitor continuousGaq : cQueryMonitors.values()) {
			sb.append("-----------------------------------------------\n").append(continuousGaq.reportLastEventStatistics());
		}
	}

	/**
	 * @return the monitors of the registered continuous queries per name.
	 */
	public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors () {
		return cQueryMonitors;
	}

	/**
	 * @return the number of registered continuous queries
	 */
	public int getNbOfContinuousQueries() {
		return cQueryMonitors.size();
	}

	/**
	 * Returns the Top-k queries based on selected statistic
	 *
	 * @param topK number of result with highest values
	 * @param aggregationType chosen statistic
	 * @param processingStepTiming which processing part of query (either query or update)
	 * @return a String representing queries and their selected statistics
	 */
	public String getTopKContinuousGAQs(int topK, TimingAggregationType aggregationType, ProcessingStepTiming processingStepTiming) {
		return cQueryNodesGrouper.getTopK(topK, aggregationType, processingStepTiming).buildOutput(2);
	}

	/**
	 * @return the monitors of the handlers.
	 */
	public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
		return handlerMonitors.values();
	}

	@Override
	public String toString() {
		return new StringBuilder().append("StreamNode [stream=").append(stream).append("]").toString();
	}

	protected Snapshot snapshot(IActivePivotVersion pivotVersion, EventT event, IDictionary<AggregatesEntry> entries) {
		return new Snapshot(pivotVersion, event, entries);
	}


	/**
	 * A snapshot captures the event, its branch and per-context snapshots. Statistics and handler
	 * monitors are read live from the enclosing node, not copied.
	 */
	public class Snapshot{
		protected final EventT event;
		protected final String eventBranch;
		protected final List<ContextNode<EventT>.Snapshot> contextSnapshots;


		/**
		 * @param pivotVersion Current state of the pivot.
		 * @param event Event.
		 * @param entries Available entries.
		 */
		protected Snapshot(IActivePivotVersion pivotVersion, EventT event, IDictionary<AggregatesEntry> entries) {

			this.event = event;
			this.eventBranch = pivotVersion.getEpoch().getBranch();

			contextSnapshots = new ArrayList<>();
			final TIntObjectIterator<ContextNode<EventT>> iterator = contextNodes.iterator();

			while(iterator.hasNext()){
				iterator.advance();
				final ContextNode<EventT> contextNode = iterator.value();
				// A null branch on either side matches everything. A node with no branch sees
				// events of every branch, and an event with no branch reaches every node.
				if(contextNode.getBranch() == null || null == eventBranch || contextNode.getBranch().equals(eventBranch)){
					final ContextNode<EventT>.Snapshot nodeSnapshot = contextNode.snapshot(pivotVersion, event, entries);
					contextSnapshots.add(nodeSnapshot);
				}
			}
		}

		public List<ContextNode<EventT>.Snapshot> getContextSnapshots() {
			return contextSnapshots;
		}

		public StreamNodeStatistics getStatistics() {
			return statistics;
		}

		public String getStreamType() {
			return stream.getType();
		}

		public Collection<CrossedContextContinuousHandlerMonitor> getHandlerMonitors() {
			return StreamNode.this.getHandlerMonitors();
		}
	}
}
