package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.Bitmap;
import com.selsaren.dic.IDictionary;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousHandlerInfo;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.aggregates.IRegisteredGetAggregatesContinuousQuery;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextGroupMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContextNodeStatistics;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.ContinuousQueryNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.CrossedContextContinuousHandlerMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.GetAggregatesContinuousQueryMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitor;
import com.syvirel.biz.pivot.query.monitoring.impl.HandlerNodeMonitorsGrouper;
import com.syvirel.biz.pivot.query.monitoring.impl.ProcessingStepTiming;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.impl.Property;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.impl.SimpleCallOperationInfo;

import gnu.trove.TIntCollection;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TIntIntHashMap;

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
import java.util.concurrent.ConcurrentMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Node in the continuous query engine execution tree that represents a specific {@link IContextSnapshot context}.
 *
 **/
public class ContextNode<EventT> implements IMonitoredComponent {
    /** Class logger */
    private static final Logger LOGGER = Logger.getLogger(ContextNode.class.getName());

    /** The context associated to this node.*/
    protected final IContextSnapshot context;

    /** The branch associated to this node. */
    protected final String branch;

    /**
     * Index of the different {@link IAggregatesContinuousHandlerInfo} registered in this node.
     * <p>Entries are indexed by entry index, and counted as we only need to know when no entry references a specific handler.
     * <p>Not thread safe.
     */
    protected final Map<IAggregatesContinuousHandlerInfo, TIntIntHashMap> handlersIndexation = new HashMap<>();

    /**
     * Used to know exactly which handler handles each entry.
     */
    protected final ConcurrentMap<Integer, IAggregatesContinuousHandlerInfo> entriesHandlers = new ConcurrentHashMap<>();

    /**
     * Index of the different {@link IGetAggregatesContinuousQuery} registered in this node.
     * <p>Entries of each query are kept in a bitmap of entry indexes.
     * <p>Not thread safe.
     */
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> cQueriesIndexation = new HashMap<>();

    /**
     * Monitors used for the active handlers in this node.
     * <p>Monitors are indexed by handler.
     *
     * <p>This object is copied into each {@link Snapshot} of this node.
     */
    protected final Map<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> handlerMonitors = new HashMap<>();

    /**
     * Monitors used for the getAggregates continuous queries registered in this node.
     * <p>Monitors are indexed by query name.
     *
     * <p>This object is copied into each {@link Snapshot} of this node.
     */
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final Map<String, ContinuousQueryNodeMonitor> cQueryMonitors = new HashMap<>();

    /** Statistics activity mechanism for this node */
    protected final ContextNodeStatistics statistics;

    /** Monitoring for the context-group tied to this node */
    protected final ContextGroupMonitor contextGroupMonitor;

    /** Grouper managing the handler node monitors linked to the node */
    protected final HandlerNodeMonitorsGrouper handlerMonitorsGrouper;

    /** Grouper managing the query node monitors linked to the node */
    @DeprecatedApi(forRemoval = "6.1.0", rationale = "Use a compliant name")
    protected final ContinuousQueryNodeMonitorsGrouper cQueryMonitorsGrouper;

    /** Parent node in the execution tree */
    protected final StreamNode<EventT> parentStream;

    /** Operations instances */
    protected static final List<IOperationInfo> availableOperations;

    static {
        List<IOperationInfo> _availableOperations = new ArrayList<>();

        // report all statistics of the context node
        _availableOperations.add(new SimpleCallOperationInfo(
                "report", "Report all statistics of the context node", String.class));

        // A single unmodifiable list is shared by all nodes and returned as is by
        // getAvailableOperations.
        availableOperations = Collections.unmodifiableList(_availableOperations);
    }

    /**
     * Constructor
     *
     * @param context the context to intercept
     * @param streamNode the node this context node will feed
     * @param contextGroupMonitoring the monitor of the context group tied to this node
     */
    protected ContextNode(IContextSnapshot context, StreamNode<EventT> streamNode,
                          ContextGroupMonitor contextGroupMonitoring) {
        this.context = context;
        // The branch name is resolved once from the context and kept for the node's lifetime.
        this.branch = IBranch.getFromContext(context).getName();
        this.parentStream = streamNode;
        this.contextGroupMonitor = contextGroupMonitoring;

        // This overridable hook runs from the constructor, so an override runs before subclass
        // fields are initialised and must not rely on them.
        this.statistics = createContextNodeStatistics();
        // The groupers receive this node before the constructor has finished.
        this.handlerMonitorsGrouper = new HandlerNodeMonitorsGrouper(this);
        this.cQueryMonitorsGrouper = new ContinuousQueryNodeMonitorsGrouper(this);

        // A new node starts with statistics enabled when its parent stream's statistics already
        // are.
        if(streamNode.getStatistics().isEnabled()) {
            statistics.enableAll();
        }
    }

    /**
     * Create and return the {@link ContextNodeStatistics} associated to this {@link ContextNode} when
     * this object is instantiated.
     *
     * @return a new {@link ContextNodeStatistics} object
     */
    protected ContextNodeStatistics createContextNodeStatistics() {
        return new ContextNodeStatistics();
    }

    @Override
    public List<IProperty> getAvailableAttributes() {
        // The second name of each property matches a getter of this class without its "get"
        // prefix, so keep them in step when renaming a getter.
        return Arrays.asList(new IProperty[] {new Property("Nb of Continuous Queries", "NbOfContinuousQueries"),
                new Property("Nb of Registered Handlers", "NbOfRegisteredHandlers"),
                new Property("Context Values", "ContextValues"),
                new Property("Branch", "Branch")
        });
    }

    /**
     * Returns the number of continuous queries with impact on this context node.
     *
     * @return the number of queries registered in this node
     */
    public int getNbOfContinuousQueries() {
        // Counts queries with at least one entry indexed in this node.
        return cQueriesIndexation.size();
    }

    /**
     * Returns the number of handlers registered in this node.
     *
     * @return the number of registered handlers
     */
    public int getNbOfRegisteredHandlers() {
        // Counts handlers with at least one entry reference left.
        return handlersIndexation.size();
    }

    /**
     * Returns the registered handler in this node.
     * @return the handlers currently registered in this node
     */
    public Set<IAggregatesContinuousHandlerInfo> getRegisteredHandlers() {
        // This is the live key view of the index, so it changes with register and unregister, and
        // removing through it removes handlers from the index.
        return handlersIndexation.keySet();
    }

    /**
     * Returns the name of the pivot branch associated to this node.
     *
     * @return the name of the pivot branch
     */
    public String getBranch() {
        return branch;
    }

    /**
     * returns the {@link ContextGroupMonitor} associated to this node.
     * @return the {@link ContextGroupMonitor} associated to this node
     */
    public ContextGroupMonitor getContextGroupMonitoring() {
        return contextGroupMonitor;
    }

    /**
     * Returns the linked {@link IContextSnapshot}'s values as a string array.
     *
     * @return the {@link IContextSnapshot}'s values
     */
    public String[] getContextValues() {
        return ContextUtils.contextValuesToStrings(context.getContextValues());
    }

    @Override
    public List<IOperationInfo> getAvailableOperations() {
        return availableOperations;
    }

    @Override
    public ContextNodeStatistics getStatistics() {
        return statistics;
    }

    @Override
    public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
        // A LinkedHashMap keeps the "By handler" child listed before "By GAQ".
        Map<String, IMonitoredComponent> children = new LinkedHashMap<>();
        children.put("By handler", handlerMonitorsGrouper);
        children.put("By GAQ", cQueryMonitorsGrouper);
        return children;
    }

    /**
     * Returns the handler monitor for an handler based on its IAggregatesContinuousHandlerInfo.
     * @param handlerInfo the info used to build the {@link IAggregatesContinuousHandlerInfo} to lookup
     * @return the {@link HandlerNodeMonitor} corresponding to these info, if registered, null otherwise
     */
    public HandlerNodeMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
        return handlerMonitors.get(handlerInfo);
    }

    /**
     * Returns the handler associated to an entry inside this {@link ContextNode}.
     *
     * @param entryIdx the index of the entry investigated
     * @return the handler working on the given entry
     */
    public IAggregatesContinuousHandlerInfo getHandlerInfo(int entryIdx) {
        // The result is null for an entry with no registered handler. When several handlers were
        // registered on one entry, only the last one is returned.
        return entriesHandlers.get(entryIdx);
    }

    /**
     * Returns the entry registered targeted by a specific {@link IAggregatesContinuousHandlerInfo}.
     *
     * @param info the info related to the handler.
     * @return the index of entries targeted by this handler
     */
    public int[] getHandlerEntries(IAggregatesContinuousHandlerInfo info) {
        // The handler must be registered in this node; otherwise get returns null and keys()
        // throws. The array holds entry indexes only, not their counts.
        return handlersIndexation.get(info).keys();
    }

    /**
     * Returns a map containing:
     * <ul>
     *     <li>A key, the name associated to the continuous query that has a query node monitor
     *     <li>A value, the query node monitor based on the key
     * </ul>
     *
     * @return the map mentioned above built on the monitors of this context node
     */
    public Map<String, ContinuousQueryNodeMonitor> getContinuousGAQMonitors() {
        // This returns the node's own map, not a copy, and it is not thread safe.
        return cQueryMonitors;
    }

    /**
     * Returns the active registry for the execution tree the context node is in.
     * @return the active registry for the execution tree the context node is in
     */
    public ContinuousQueryRegistry getRegistry() {
        return parentStream.getRegistry();
    }

    /**
     * Returns the active query engine the node is in.
     * @return the query engine tied to this node
     */
    public AAggregatesContinuousQueryEngine getQueryEngine() {
        return parentStream.getQueryEngine();
    }

    /**
     * Registers an handler.
     *
     * @param handler the handler to register
     * @param registeredQuery the query the handler is registered for
     * @param idx the entry on which the handler is registered
     */
    protected void register(IAggregatesContinuousHandlerInfo handler,
                            IRegisteredGetAggregatesContinuousQuery registeredQuery,
                            int idx) {
        // The start time is taken before indexing, so the recorded registration time covers
        // indexing and the context-group notification.
        long startTime = System.nanoTime();

        indexHandler(handler, idx);
        indexQuery(registeredQuery, idx);

        // The context group is notified of every registration, whether or not statistics are
        // enabled.
        contextGroupMonitor.onRegistrationFinished(parentStream.getStream().getType());

        if(statistics.isEnabled()) {
            statistics.endRegistrationWithStartTime(startTime);
            // This lookup is non-null only because indexQuery above has already created the
            // monitor for this query name, so indexing must come before recording statistics.
            cQueryMonitors.get(registeredQuery.getContinuousQuery().getName()).recordRegistration(statistics);
        }
    }

    /**
     * Unregisters a query.
     *
     * @param registeredQuery the query to unregister
     * @param handlersRestriction restriction of handlers in which the registered query has impact
     * @return true if the context node should be closed as there are no references left on it
     */
    protected boolean unregister(IRegisteredGetAggregatesContinuousQuery registeredQuery,
                                 Set<IAggregatesContinuousHandlerInfo> handlersRestriction) {
        long startTime = System.nanoTime();

        IBitmap cQueryEntries = cQueriesIndexation.remove(registeredQuery);

        //Removing the query
        String queryName = registeredQuery.getContinuousQuery().getName();
        cQueryMonitors.remove(queryName);

        //If the cQueryIndex is empty, we can remove the node
        if(cQueriesIndexation.isEmpty()) {
            // With no query left, every entry reference is gone, so the handler counts are cleared
            // at once instead of being decremented entry by entry.
            for(IAggregatesContinuousHandlerInfo handler : handlerMonitors.keySet()) {
                // Unregister the node monitor from the cross context monitor
                parentStream.getHandlerMonitor(handler)
                        .unregisterHandlerNode(contextGroupMonitor.getContextGroupId());
            }
            handlersIndexation.clear();
            handlerMonitors.clear();
        } else if (cQueryEntries != null){
            // Only handlers in the restriction lose references, so the restriction must cover
            // every handler the query was registered with, or their counts stay above zero.
            for(IAggregatesContinuousHandlerInfo handler : handlersRestriction) {
                if(removeEntriesReferences(handler, cQueryEntries)) {
                    handlersIndexation.remove(handler);
                    handlerMonitors.remove(handler);

                    // Unregister the node monitor from the cross context monitor
                    parentStream.getHandlerMonitor(handler)
                            .unregisterHandlerNode(contextGroupMonitor.getContextGroupId());
                }
            }
        }

        String parentStreamType = parentStream.getStream().getType();
        contextGroupMonitor.getContinuousGAQMonitor(queryName).unregisterContinuousQueryNode(parentStreamType);
        contextGroupMonitor.onUnregistrationFinished(parentStreamType);

        if(statistics.isEnabled()) {
            statistics.endUnregistrationWithStartTime(startTime);
        }

        // True means no query references this node any more, and the caller should close it.
        return cQueriesIndexation.isEmpty();
    }

    /**
     * Removes the references to entries in an handlersIndexation.
     * @param handler the handler key in the index
     * @param entries the entries whose references are removed
     * @return True if the index should be disposed (no references left to entry idx), false otherwise.
     */
    private boolean removeEntriesReferences(IAggregatesContinuousHandlerInfo handler, IBitmap entries) {
        // Each handler keeps a count of references per entry, and this drops one reference for
        // every entry set in the query's bitmap. For example, if entry 7 was registered twice for
        // this handler (count 2), removing one query's bitmap containing 7 leaves a count of 1.
        TIntIntHashMap references = handlersIndexation.get(handler);

        entries.forEachBit(new IMatchProcedure() {

            @Override
            public boolean match(int row) {
                int nbOfReferences = references.get(row);
                // Trove returns its no-entry value (0 by default) for an absent entry, so the
                // count drops to -1 here and the remove is a no-op rather than storing a negative
                // count.
                if (--nbOfReferences <= 0) {
                    references.remove(row);
                } else {
                    references.put(row, nbOfReferences);
                }
                return true;
            }
        });

        // An empty map means no entry references this handler any more, so the caller drops the
        // handler's index and monitor.
        return references.isEmpty();
    }

    /**
     * Indexes an {@link IAggregatesContinuousHandlerInfo} to trace the entries it is impacting.
     *
     * @param handler the info used to uniquely identify a handler
     * @param idx the entry it is impacting
     */
    private void indexHandler(IAggregatesContinuousHandlerInfo handler, int idx) {
        TIntIntHashMap references = handlersIndexation.get(handler);

        if(references == null) {
            references = new TIntIntHashMap();
            handlersIndexation.put(handler, references);

            CrossedContextContinuousHandlerMonitor crossedContextHandlerMonitor = parentStream.getHandlerMonitor(handler);
            HandlerNodeMonitor handlerMonitor = new HandlerNodeMonitor(handler, this, crossedContextHandlerMonitor);
            handlerMonitors.put(handler, handlerMonitor);

            // Register the node monitor into the cross context monitor
            crossedContextHandlerMonitor.registerHandlerNode(contextGroupMonitor.getContextGroupId(), handlerMonitor);
        }

        // Adds 1 to an existing count or stores 1 for a new entry, so registering the same handler
        // twice on one entry gives a count of 2.
        references.adjustOrPutValue(idx, 1, 1);
        // Only the last handler registered for an entry is kept here, and the counts above do not
        // change this mapping.
        entriesHandlers.put(idx, handler);
    }

    /**
     * Indexes an {@link IRegisteredGetAggregatesContinuousQuery} to trace the entries it is impacting.
     *
     * @param registeredQuery the query used to identify
     * @param idx the entry it is impacting
     */
    private void indexQuery(IRegisteredGetAggregatesContinuousQuery registeredQuery, int idx) {
        IBitmap bitmap = cQueriesIndexation.get(registeredQuery);

        if(bitmap == null) {
            bitmap = new Bitmap();
            cQueriesIndexation.put(registeredQuery, bitmap);

            IGetAggregatesContinuousQuery cQuery = registeredQuery.getContinuousQuery();

            GetAggregatesContinuousQueryMonitor crossedStreamQueryMonitor = contextGroupMonitor.getContinuousGAQMonitor(cQuery.getName());
            ContinuousQueryNodeMonitor continuousQueryNodeMonitor = new ContinuousQueryNodeMonitor(cQuery, this, crossedStreamQueryMonitor);
            cQueryMonitors.put(cQuery.getName(), continuousQueryNodeMonitor);

            // Register the continuous query node in the cross stream monitor
            crossedStreamQueryMonitor.registerContinuousQueryNode(parentStream.getStream().getType(), continuousQueryNodeMonitor);
        }

        bitmap.set(idx);
    }

    /**
     * Gets a ContinuousQueryNodeMonitor by its name or null if no such monitor exists.
     *
     * @param queryName the name of the continuous query
     * @return the matching monitor, or null
     */
    public ContinuousQueryNodeMonitor getContinuousQueryMonitor(String queryName) {
        return cQueryMonitors.get(queryName);
    }

    /**
     * Returns the type of the stream linked to this node.
     *
     * @return the type of the stream linked to this node
     */
    public String getStreamType() {
        return parentStream.getStream().getType();
    }

    /**
     * Reports statistics from {@link #contextGroupMonitor}
     * and from the {@link ContinuousQueryNodeMonitor} of this node.
     *
     * @return the report as a string
     */
    public String report() {
        StringBuilder sb = new StringBuilder();

        sb.append(String.format("%s: %s\n", "Context group id", contextGroupMonitor.getContextGroupId()))
                .append("\n")
                .append(String.format("%s: %s\n", "Context values", contextValuesAsString()))
                .append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()))
                .append(String.format("%s: %d ms\n", "Events - latest (ms)", statistics.getLatestEventDuration()))
                .append(String.format("%s: %d ms\n", "Events - avg (ms)", statistics.getAvgEventDuration()))
                .append(String.format("%s: %d ms\n", "Events - max (ms)", statistics.getMaxEventDuration()))
                .append("-----------------------------------------------\n")
                .append(cQueryMonitorsGrouper.getTopK(5, ProcessingStepTiming.EVENT));

        return sb.toString();
    }

    /**
     * Report only a portion of the statistics provided by {@link #report()}.
     *
     * @param sb the string builder to insert the content into.
     */
    public void reportLastEventStatistics(StringBuilder sb) {
        sb.append(String.format("%s: %s\n", "Context group id", contextGroupMonitor.getContextGroupId()))
                .append(String.format("%s: %s\n", "Context values", contextValuesAsString()))
                .append(String.format("%s: %s\n", "Events - Count since statistics enabled", statistics.getEventCount()));
    }

    /**
     * Returns a human-readable string-representation
     * of the {@link IContextSnapshot context values} embedded in {@link #context}.
     *
     * @return the string-representation
     */
    protected String contextValuesAsString() {
        // The leading newline puts the values on the lines after the "Context values" label, with
        // one tab-indented value per line.
        StringBuilder sb = new StringBuilder("\n");

        String indentation = "\t";
        for(String context : getContextValues()) {
            sb.append(indentation).append(context).append("\n");
        }

        return sb.toString();
    }

    /**
     * Generates a {@link ContextNode.Snapshot Snapshot} that will be used to process a new event through the execution tree.
     *
     * @param pivotVersion the version this node process
     * @param event the event to process
     * @param entries the {@link IDictionary<AggregatesEntry>} holding the entries for this pivot version
     * @return the new snapshot
     */
    protected ContextNode<EventT>.Snapshot snapshot(IActivePivotVersion pivotVersion, EventT event, IDictionary<AggregatesEntry> entries) {
        // The snapshot is an inner instance tied to this node. It reads the node's context,
        // statistics and context-group monitor directly rather than copies of them.
        return new Snapshot(pivotVersion, event, entries) ;
    }

    @Override
    public String toString() {
        return "ContextNode [context=" + context + ", branch=" + branch + ", parentStream=" + parentStream + "]";
    }

    /**
     * Snapshot of the {@link ContextNode} to be used to process an event.
     *
     */
    public class Snapshot {

        /** Event processed by this snapshot */
        protected final EventT event;
        /** Entries at this pivot version */
        protected final IDictionary<AggregatesEntry> entries;

        /**
         * Index of the different {@link IAggregatesContinuousHandlerInfo} registered in this node.
         * <p>Handlers are mapped to their entry indexes.
         * <p>Copied out of the node's index during the construction.
         */
        protected final Map<IAggregatesContinuousHandlerInfo, TIntCollection> snapshotHandlersIndexation;

        /**
         * Index of the different {@link IGetAggregatesContinuousQuery} registered in this node.
         * <p>Queries are mapped to their entry indexes.
         * <p>Copied out of the node's index during the construction.
         *
         */
        protected final Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> snapshotQueriesIndexation;

        /**
         * Measures providers specifically created for queries having additional measures.
         * The key is the registered query and the value is the measures provider.
         */
        protected final Map<IRegisteredGetAggregatesContinuousQuery, IMeasuresProvider> querySpecificMeasuresProviders;

        /**
         * Monitors of the different {@link IGetAggregatesContinuousQuery} registered in this node.
         * <p>Monitors are indexed by query name.
         * <p>Copied out of the node's monitors during the construction.
         */
        protected final Map<String, ContinuousQueryNodeMonitor> snapshotContinuousQueryMonitors;

        /**
         * Monitors of the different {@link IAggregatesContinuousHandlerInfo} registered in this node.
         * <p>Monitors are indexed by handler info.
         * <p>Copied out of the node's monitors during the construction.
         */
        protected final Map<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> snapshotHandlerMonitors;

        /**
         * Constructor
         *
         * @param pivotVersion the version this node is created from
         * @param event the event to process
         * @param entries the {@link IDictionary<AggregatesEntry>} holding the entries for the processed pivot version
         */
        protected Snapshot(IActivePivotVersion pivotVersion,
                           EventT event,
                           IDictionary<AggregatesEntry> entries) {
            this.event = event;
            this.entries = entries;

            // These maps are plain HashMaps that the node documents as not thread safe, so a
            // snapshot must not be built while register or unregister runs on the same node.
            Map<IAggregatesContinuousHandlerInfo, TIntIntHashMap> handlersIndexation = ContextNode.this.handlersIndexation;
            snapshotHandlersIndexation = new HashMap<>(handlersIndexation.size());
            handlersIndexation.forEach((handler, index) -> {
                // Only the entry indexes are copied and the reference counts are dropped. Because
                // the list is a new object, later registrations on the node do not change this
                // snapshot.
                TIntCollection aggregateEntryIndexes = new TIntArrayList(index.keys());

                snapshotHandlersIndexation.put(handler, aggregateEntryIndexes);
            });

            final long pivotVersionId = pivotVersion.getEpochId();
            Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> nodeQueriesIndexation = ContextNode.this.cQueriesIndexation;
            snapshotQueriesIndexation = new HashMap<>(nodeQueriesIndexation.size());
            querySpecificMeasuresProviders = new HashMap<>(nodeQueriesIndexation.size());
            nodeQueriesIndexation.forEach((query, bitmap) -> {
                // A query registered on a later pivot version than the one being processed is left
                // out. It gets no index copy and no measures provider, so lookups for it return
                // null.
                long registrationEpochId = query.getRegistrationVersionId();

                // The handler index above is copied without this filter, so it can still list
                // entries that only a skipped query references.
                if (registrationEpochId > pivotVersionId) {
                    // This query should not be taken into account now as it was registered on a later version.
                    if (LOGGER.isLoggable(Level.FINE)) {
                        LOGGER.fine("Ignoring the query " + query.getContinuousQuery().getName() +
                                " that was registered on a later pivot version" +
                                " (current snapshot on version " + pivotVersionId +
                                ", query registered on version " + registrationEpochId + ")");
                    }

                    return;
                }

                // The clone keeps later bits set on the node's bitmap out of this snapshot.
                IBitmap indexCopy = bitmap.clone();
                snapshotQueriesIndexation.put(query, indexCopy);

                Collection<IMeasureMemberDescription> additionalMeasures = query.getContinuousQuery().getUnderlyingQuery()
                        .getAdditionalMeasures();
                // A measures provider is only obtained for queries with additional measures. For
                // every other query, getMeasuresProvider returns null.
                if (additionalMeasures != null && !additionalMeasures.isEmpty()) {
                    IMeasuresProvider measuresProvider = pivotVersion.getOrCreateMeasuresProvider(query);
                    querySpecificMeasuresProviders.put(query, measuresProvider);
                }
            });

            Map<String, ContinuousQueryNodeMonitor> nodeQueryMonitors = ContextNode.this.cQueryMonitors;
            snapshotContinuousQueryMonitors = new HashMap<>(nodeQueryMonitors.size());
            // The map is new but the monitors are the node's own instances, so anything recorded
            // through the snapshot lands in the node's monitors. Unregistering a query after this
            // point does not remove its monitor from the snapshot.
            nodeQueryMonitors.forEach((name, monitor) -> snapshotContinuousQueryMonitors.put(name, monitor));

            Map<IAggregatesContinuousHandlerInfo, HandlerNodeMonitor> handlerMonitors = ContextNode.this.handlerMonitors;
            snapshotHandlerMonitors = new HashMap<>(handlerMonitors.size());
            // This is a shallow copy like the query monitors above, so the handler monitors are
            // shared with the node.
            handlerMonitors.forEach((handlerInfo, handlermonitor) -> snapshotHandlerMonitors.put(handlerInfo, handlermonitor));
        }

        /**
         * Returns the linked {@link IContextSnapshot}.
         * @return the {@link IContextSnapshot}
         */
        public IContextSnapshot getContext(){
            return context;
        }

        /**
         * Returns the linked {@link ContextNodeStatistics}.
         * @return the {@link ContextNodeStatistics}
         */
        public ContextNodeStatistics getStatistics() {
            return statistics;
        }

        /**
         * returns the {@link ContextGroupMonitor} associated to this node or to this node's snapshot.
         * @return the {@link ContextGroupMonitor} associated to this node
         */
        public ContextGroupMonitor getContextGroupMonitor() {
            return contextGroupMonitor;
        }

        /**
         * Returns the {@link AggregatesEntry} located at the given index.
         * @param entryId the index of the entry
         * @return the {@link AggregatesEntry} corresponding to the given index
         */
        public AggregatesEntry getEntry(int entryId) {
            // Reads from the dictionary of the pivot version the snapshot was built for, not from
            // the node's current state.
            return entries.read(entryId);
        }

        /**
         * Handlers indexation in a snapshot at a specific point in time.
         * @return the handlers indexation
         */
        public Map<IAggregatesContinuousHandlerInfo, TIntCollection> getHandlersIndexation() {
            return snapshotHandlersIndexation;
        }

        /**
         * Gets the map containing for each registered query of this snapshot the entry indexes on which it holds.
         * @return a map indexing queries on their entry index
         */
        public Map<IRegisteredGetAggregatesContinuousQuery, IBitmap> getQueriesIndexation() {
            return snapshotQueriesIndexation;
        }

        /**
         * Retrieves the measures provider for the provided registered query if it was created.
         *
         * @param registeredQuery The registered query.
         * @return The measures provider associated to the provided query.
         */
        public IMeasuresProvider getMeasuresProvider(IRegisteredGetAggregatesContinuousQuery registeredQuery) {
            return querySpecificMeasuresProviders.get(registeredQuery);
        }

        /**
         * Returns the handler monitor for a set of data
         * @param handlerInfo the info used to build the {@link IAggregatesContinuousHandlerInfo} to lookup
         * @return the handlerMonitor matching the given info
         */
        public HandlerNodeMonitor getHandlerMonitor(IAggregatesContinuousHandlerInfo handlerInfo) {
            return snapshotHandlerMonitors.get(handlerInfo);
        }

        /**
         * Returns the continuous query monitor linked to a continuous query's name.
         *
         * @param queryName the name of the continuous query
         * @return the {@link ContinuousQueryNodeMonitor}
         */
        public ContinuousQueryNodeMonitor getContinuousQueryMonitor(String queryName) {
            return snapshotContinuousQueryMonitors.get(queryName);
        }

        /**
         * Returns the type of the stream linked to this node.
         *
         * @return the type of the stream linked to this node
         */
        public String getStreamType() {
            // The stream type is read live from the parent stream, not captured when the snapshot
            // is built.
            return ContextNode.this.getStreamType();
        }

        @Override
        public String toString() {
            return "Snapshot [event=" + event + ", contextNode=" + ContextNode.this + "]";
        }
    }
}
