package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IAsOfEpoch;
import com.syvirel.biz.pivot.definitions.IPluginDefinition;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughContinuousQueryEngine;
import com.syvirel.biz.pivot.query.aggregates.impl.DrillthroughContinuousQueryEngine;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.query.UnsupportedQueryException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Class responsible of managing continuous queries.
 * 
 */
public class ContinuousQueryManager {
	private static final Logger LOGGER = MessagesCore.getLogger(ContinuousQueryManager.class);

	/**
	 * The associated pivot
	 */
	private final MultiVersionActivePivot multiVersionPivot;

	/**
	 * The schema selection session of the Pivot instance
	 */
	private final IActivePivotSchemaSelectionSession schemaSelectionSession;

	/**
	 * The aggregates continuous query engine, that computes aggregates queries
	 */
	private final IAggregatesContinuousQueryEngine aggregatesQueryEngine;

	/**
	 * The drillthrough continuous query engine, that computes drillthrough queries
	 */
	private final IDrillthroughContinuousQueryEngine drillthroughQueryEngine;

	/**
	 * Map of the current continuous queries, by name.
	 */
	private final Map<String, IContinuousQuery<?, ?>> subscriptions;

	/**
	 * Read/Write lock to manage concurrent modification of subscriptions without
	 * synchronizing methods of this class.
	 */
	private final ReadWriteLock subscriptionsRWlock;

	/**
	 * The set of query types supported by the pivot.
	 */
	private final Set<String> supportedQueries;

	/**
	 * Create a new {@link ContinuousQueryManager}.
	 * 
	 * @param multiVersionPivot the pivot
	 * @param schemaSelectionSession the schema selection session
	 * @param description the metadata of the pivot
	 */
	public ContinuousQueryManager(final MultiVersionActivePivot multiVersionPivot,
			final IActivePivotSchemaSelectionSession schemaSelectionSession,
			final PivotMetadata description) {
		this.multiVersionPivot = multiVersionPivot;
		this.subscriptionsRWlock = new ReentrantReadWriteLock();
		this.subscriptions = new HashMap<>();
		this.schemaSelectionSession = schemaSelectionSession;
		this.supportedQueries = multiVersionPivot.getSupportedQueries();
		
		// Create the continuous query engines.
		final IPluginDefinition cqeDef = description.getDescription().getAggregatesContinuousQueryEngine();
		this.aggregatesQueryEngine = IAggregatesContinuousQueryEngine.create(cqeDef.getPluginKey(), this.multiVersionPivot);
		this.drillthroughQueryEngine = createDrillthroughContinuousQueryEngine(this.multiVersionPivot);
	}

	/**
	 * Create a drillthrough continuous query engine from the given parameter.
	 * 
	 * @param mvPivot the pivot
	 * @return the engine
	 */
	protected IDrillthroughContinuousQueryEngine createDrillthroughContinuousQueryEngine(final MultiVersionActivePivot mvPivot) {
		return new DrillthroughContinuousQueryEngine(mvPivot.getSelectionSession());
	}

	/**
	 * Registers a continuous query. The continuous query might then be
	 * automatically updated when pushing new data in real-time mode.
	 *
	 * @param <ResultT> The type of the continuous query results
	 * @param <UpdateT> The type of the continuous query updates
	 * @param queryName The unique name used to identify the query (between all
	 *            queries registered on the {@link IQueryRunner}).
	 * @param query the query to register.
	 * @param queryProperties The properties of the query.
	 * @param listeners The list of listeners to register to the query when it is
	 *            started and initialized within this method.
	 * @param context The context to set to the query.
	 * @return The query that is registered.
	 * @throws UnsupportedQueryException Some queries may not be supported and thus
	 *             throw an exception.
	 * @throws QueryException If a query with the same name is already registered
	 *             or if an exception occurs during the query initialization.
	 */
	@SuppressWarnings("unchecked")
	// The cast is necessarily consistent
	protected <ResultT, UpdateT extends IContinuousQueryUpdate<ResultT>>
	IContinuousQuery<ResultT, UpdateT> registerContinuousQuery(
			final String queryName,
			final IQuery<ResultT> query,
			final Properties queryProperties,
			final Collection<? extends IContinuousQueryListener<ResultT, UpdateT>> listeners,
			final IActivePivotContext context) throws UnsupportedQueryException, QueryException {
		// Validation runs before the write lock is taken. A null name or query, an unsupported
		// type or an "As of epoch" context fails without blocking readers. context must not be
		// null, since it is read unconditionally.
		this.ensureQueryIsValidAndSupported(queryName, query, context);		

		// The write lock is held from the duplicate check through the put. Two registrations under
		// the same name therefore cannot both pass the check.
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			// Registers the new query
			if (this.subscriptions.containsKey(queryName)) {
				// A duplicate name is rejected and the query already registered under it is left
				// untouched.
				throw new QueryException(query, "The continuous query with the name {0} is already registered.", new Object[]{queryName});
			}

			final IContinuousQuery<ResultT, UpdateT> continuousQuery;
			// The type must pass two checks: it must be in supportedQueries, and it must have an
			// IContinuousQuery extended plugin value registered for it.
			if(Registry.getExtendedPlugin(IContinuousQuery.class).isValid(query.getType())) {
				continuousQuery = (IContinuousQuery<ResultT, UpdateT>) Registry.getExtendedPluginValue(IContinuousQuery.class, query.getType())
						.create(queryName, query, this.multiVersionPivot, this.schemaSelectionSession);
			} else {
				throw new UnsupportedQueryException(query, "The continuous query of type {0} is not implemented. You must register the corresponding extended plugin value of interface: {1}.",
						query.getType(), IContinuousQuery.class.getName());
			}

			// Register listeners
			if(listeners != null) {
				// Listeners are attached before init and start run. A null collection means no
				// listeners.
				for (final IContinuousQueryListener<ResultT, UpdateT> listener : listeners) {
					continuousQuery.addListener(listener);
				}
			}

			// Any exception from init or start is wrapped in a QueryException. The map is not
			// updated in that case, so the name stays free for another registration.
			try {
				// Initialize query
				continuousQuery.init(queryProperties);
				continuousQuery.start();				
			} catch (final Exception ex) {
				throw new QueryException(query, ex, "Unable to register the continuous query {0} because an exception was raised.", new Object[]{queryName});
			}

			// The query is put in the map only once it has started successfully.
			this.subscriptions.put(queryName, continuousQuery);
			return continuousQuery;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Ensures the query and its parameters are valid and supported
	 * 
	 * @param <ResultT> the result type of the query
	 * @param queryName the name of the continuous query
	 * @param query the continuous query to ensure
	 * @param context the context associated with the query
	 */
	private <ResultT> void ensureQueryIsValidAndSupported(
			final String queryName,
			final IQuery<ResultT> query,
			final IActivePivotContext context) throws QueryException {
		// Both name and query must be non-null, because the name is the map key and the query type
		// is read just below.
		if(null == queryName || query == null) {
			throw new NullPointerException("Impossible to register the continuous query because the given name/query is null.");
		}

		if(!supportedQueries.contains(query.getType())) {
			throw new UnsupportedQueryException(query, "WRONG QUERY: The query of type {0} is unsupported. Queries supported are contained in: {1}.", query.getType(), this.supportedQueries);
		}
		// Continuous queries are only allowed in real time
		final IAsOfEpoch asOfEpoch = context.get(IAsOfEpoch.class);
		// Continuous queries are real-time only, so any IAsOfEpoch value in the context is
		// refused.
		if(null != asOfEpoch) {
			throw new QueryException(query, "Cannot register a continuous query when \"As of epoch\" context value is set. You must either remove it or not execute the query in real time : {0}.", asOfEpoch);
		}
	}

	/**
	 * Returns the unique names of active registered aggregated queries.
	 *
	 * @return the (possibly empty) unmodifiable set of active registered aggregated
	 *         queries.
	 */
	protected Set<String> registeredContinuousQueryNames() {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			// The keys are copied under the read lock, so callers can iterate after it is
			// released. Later registrations do not appear in the copy.
			final Set<String> copy = new HashSet<>(this.subscriptions.keySet());
			return Collections.unmodifiableSet(copy);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Returns the active continuous query that has been registered using its
	 * name.
	 *
	 * @param queryName The name of the continuous query to retrieve.
	 * @return the continuous query. <code>null</code> if no query could be
	 *         found.
	 */
	protected IContinuousQuery<?, ?> getContinuousQuery(final String queryName) {
		final Lock lock = this.subscriptionsRWlock.readLock();
		lock.lock();
		try {
			// Returns null when no query is registered under that name.
			return this.subscriptions.get(queryName);
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Cancels the existing subscription to the continuous query identified by the
	 * given name.
	 *
	 * @see ContinuousQueryManager#registerContinuousQuery(String, IQuery,
	 *      Properties, Collection, IActivePivotContext) to subscribe to a
	 *      continuous query.
	 *
	 * @param name The name of the continuous query to unregistered
	 */
	@SuppressWarnings("boxing")
	protected void unregisterContinuousQuery(final String name) {		
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			// The entry is removed before stopping. If stop throws, the exception is only logged,
			// and the name is already free for reuse. An unknown name does nothing.
			final IContinuousQuery<?, ?> cQuery = this.subscriptions.remove(name);
			if(cQuery != null) {
				final IAgent.State status = cQuery.getStatus();
				// Only STARTED or PAUSED queries are stopped. Queries in any other state are just
				// dropped from the map.
				if(status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
					cQuery.stop();
				}
			}
		} catch (final AgentException e) {
			LOGGER.log(Level.SEVERE, MessageUtil.formMessage("An exception has been raised when stoping the continuous query {0}.", name), e);
		} finally {
			lock.unlock();
		}
	}

	/** Unregister all the continuous queries and stop them. */
	@SuppressWarnings("boxing")
	protected void unregisterAllContinuousQueries() {
		final Lock lock = this.subscriptionsRWlock.writeLock();
		lock.lock();
		try {
			for (final IContinuousQuery<?, ?> cQuery : this.subscriptions.values()) {
				// Each stop has its own try, so one failing query does not prevent the others from
				// being stopped.
				try {
					if(cQuery != null) {
						final IAgent.State status = cQuery.getStatus();
						if(status == IAgent.State.STARTED || status == IAgent.State.PAUSED) {
							cQuery.stop();
						}
					}
				} catch (final AgentException e) {
					LOGGER.log(Level.SEVERE, MessageUtil.formMessage("An exception has been raised when stoping the continuous query {0}.", cQuery.getName()), e);
				}
			}
			// All entries are cleared, including those whose stop failed.
			this.subscriptions.clear();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * Stop the {@link ContinuousQueryManager}.
	 */
	protected void stop() {
		// Queries are stopped before the aggregates engine is closed.
		this.unregisterAllContinuousQueries();
		this.aggregatesQueryEngine.close();
	}

	/**
	 * @return The {@link #multiVersionPivot}
	 */
	MultiVersionActivePivot getMultiVersionPivot() {
		return multiVersionPivot;
	}
	
	/**
	 * @return The {@link #schemaSelectionSession}
	 */
	IActivePivotSchemaSelectionSession getSchemaSelectionSession() {
		return schemaSelectionSession;
	}
	
	/**
	 * @return The {@link #aggregatesQueryEngine}
	 */
	IAggregatesContinuousQueryEngine getAggregatesQueryEngine() {
		return aggregatesQueryEngine;
	}
	
	/**
	 * @return The {@link #drillthroughQueryEngine}
	 */
	IDrillthroughContinuousQueryEngine getDrillthroughQueryEngine() {
		return drillthroughQueryEngine;
	}
	
	/**
	 * @return The {@link #subscriptions}
	 */
	Map<String, IContinuousQuery<?, ?>> getSubscriptions() {
		// Returns the live map, not a copy. Callers should hold subscriptionsRWlock while using
		// it.
		return subscriptions;
	}

	/**
	 * @return The {@link #subscriptionsRWlock}
	 */
	ReadWriteLock getSubscriptionsRWlock() {
		return subscriptionsRWlock;
	}
	
	/**
	 * @return The {@link #supportedQueries}
	 */
	Set<String> getSupportedQueries() {
		return supportedQueries;
	}
	
}
