package com.syvirel.biz.pivot.query.impl;

import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.IActivePivotContinuousQuery;
import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;
import com.syvirel.fwk.query.IContinuousQueryListener;
import com.syvirel.fwk.query.IContinuousQueryUpdate;
import com.syvirel.fwk.query.IQuery;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Base of the continuous queries of a pivot. The user context of the registering thread is kept
 * at construction, and set again whenever the query is computed. The query is registered in its
 * engine when it starts, and unregistered when it stops.
 *
 * @param <R> the type of the results
 * @param <U> the type of the updates
 */
public abstract class AActivePivotContinuousQuery<R, U extends IContinuousQueryUpdate<R>>
		implements IActivePivotContinuousQuery<R, U> {

	/** The property telling whether results are pushed, {@code true} by default. */
	public static final String PUSH_PROPERTY = "push";

	/** The name of the query. */
	protected final String name;
	/** The query kept up to date. */
	protected final IQuery<R> query;
	/** The pivot. */
	protected final IMultiVersionActivePivot pivot;
	/** The user context of the query. */
	protected final IContextSnapshot contextsSnapshot;
	/** The listeners. */
	protected final List<IContinuousQueryListener<R, U>> listeners = new CopyOnWriteArrayList<>();
	/** The user context replaced while the query is computed, on each thread. */
	protected final ThreadLocal<IContextSnapshot> replacedContexts = new ThreadLocal<>();
	/** The state of the query. */
	protected volatile IAgent.State status = IAgent.State.NONE;
	/** The properties given at initialization. */
	protected Properties properties;

	/**
	 * @param name the name of the query
	 * @param query the query kept up to date
	 * @param pivot the pivot
	 */
	protected AActivePivotContinuousQuery(String name, IQuery<R> query, IMultiVersionActivePivot pivot) {
		this.name = name;
		this.query = query;
		this.pivot = pivot;
		this.contextsSnapshot = snapshotContext(pivot, query);
	}

	/**
	 * @param pivot the pivot
	 * @param query the query
	 * @return the user context of the current thread, kept for the query
	 */
	protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot, IQuery<R> query) {
		final IActivePivotContext context = pivot.getContext();
		return context.getAllUser();
	}

	/**
	 * Sets the user context of the query on the current thread, until
	 * {@link #clearUserContexts()}.
	 */
	protected void setUpUserContexts() {
		replacedContexts.set(pivot.getContext().apply(contextsSnapshot));
	}

	/**
	 * Restores the user context replaced by {@link #setUpUserContexts()}.
	 */
	protected void clearUserContexts() {
		pivot.getContext().restore(replacedContexts.get());
		replacedContexts.remove();
	}

	/** Registers the query in its engine. */
	protected abstract void register();

	/** Unregisters the query from its engine. */
	protected abstract void unregister();

	/**
	 * Initializes the query.
	 *
	 * @param previousState the state before initialization
	 * @param properties the properties
	 * @throws AgentException if the query cannot be initialized
	 */
	protected void doInit(IAgent.State previousState, Properties properties) throws AgentException {
		this.properties = properties;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * @return the user context of the query, taken when it was created
	 */
	public IContextSnapshot getContextsSnapshot() {
		return contextsSnapshot;
	}

	@Override
	public IQuery<R> getQuery() {
		return query;
	}

	@Override
	public void addListener(IContinuousQueryListener<R, U> listener) {
		listeners.add(listener);
		listener.registration(this);
	}

	@Override
	public Collection<IContinuousQueryListener<R, U>> getListeners() {
		return Collections.unmodifiableList(listeners);
	}

	@Override
	public boolean isPushEnabled() {
		return properties == null || Boolean.parseBoolean(properties.getProperty(PUSH_PROPERTY, "true"));
	}

	@Override
	public IAgent.State getStatus() {
		return status;
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public synchronized void init(Properties properties) throws AgentException {
		if (status != IAgent.State.NONE) {
			throw new AgentException("The continuous query " + name + " is already initialized (" + status + ")");
		}
		doInit(status, properties);
		status = IAgent.State.INIT;
	}

	@Override
	public synchronized void start() throws AgentException {
		if (status != IAgent.State.INIT && status != IAgent.State.STOPPED) {
			throw new AgentException("The continuous query " + name + " cannot start from the state " + status);
		}
		register();
		status = IAgent.State.STARTED;
	}

	@Override
	public synchronized void pause() throws AgentException {
		if (status != IAgent.State.STARTED) {
			throw new AgentException("The continuous query " + name + " cannot pause from the state " + status);
		}
		unregister();
		status = IAgent.State.PAUSED;
	}

	@Override
	public synchronized void resume() throws AgentException {
		if (status != IAgent.State.PAUSED) {
			throw new AgentException("The continuous query " + name + " cannot resume from the state " + status);
		}
		register();
		status = IAgent.State.STARTED;
	}

	@Override
	public synchronized void stop() throws AgentException {
		if (status == IAgent.State.STARTED) {
			unregister();
		}
		status = IAgent.State.STOPPED;
		for (final IContinuousQueryListener<R, U> listener : listeners) {
			listener.deregistration(this);
		}
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "[" + name + ", " + query + ", " + status + "]";
	}

}
