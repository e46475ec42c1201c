package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.util.Properties;

/**
 * Base of the agents whose state changes atomically. Each change of state runs the matching
 * <code>doXxx</code> method while the agent is {@link IAgent.State#TRANSIENT}; when that method
 * fails, the agent goes back to its previous state.
 * <ul>
 * <li>{@link #init(Properties)}: {@link IAgent.State#NONE} to {@link IAgent.State#INIT}</li>
 * <li>{@link #start()}: {@link IAgent.State#INIT} to {@link IAgent.State#STARTED}, then {@link #afterStart()}</li>
 * <li>{@link #pause()}: {@link IAgent.State#STARTED} to {@link IAgent.State#PAUSED}</li>
 * <li>{@link #resume()}: {@link IAgent.State#PAUSED} to {@link IAgent.State#STARTED}</li>
 * <li>{@link #stop()}: {@link IAgent.State#INIT}, {@link IAgent.State#STARTED} or {@link IAgent.State#PAUSED} to {@link IAgent.State#STOPPED}</li>
 * </ul>
 */
public abstract class AAtomicAgent implements IAgent {

	/** The state of the agent */
	protected final AgentState state = new AgentState();

	/** The properties given at the initialization */
	protected Properties properties;

	@Override
	public State getStatus() {
		return state.getState();
	}

	@Override
	public Properties getProperties() {
		return properties;
	}

	@Override
	public void init(Properties properties) throws AgentException {
		state.transitionState((from, to) -> {
			this.properties = properties;
			doInit(from, properties);
		}, State.INIT, State.NONE);
	}

	@Override
	public void start() throws AgentException {
		state.transitionState((from, to) -> doStart(from), State.STARTED, State.INIT);
		afterStart();
	}

	@Override
	public void pause() throws AgentException {
		state.transitionState((from, to) -> doPause(from), State.PAUSED, State.STARTED);
	}

	@Override
	public void resume() throws AgentException {
		state.transitionState((from, to) -> doResume(from), State.STARTED, State.PAUSED);
	}

	@Override
	public void stop() throws AgentException {
		state.transitionState((from, to) -> doStop(from), State.STOPPED, State.INIT, State.STARTED, State.PAUSED);
	}

	/**
	 * Initializes the agent.
	 *
	 * @param previousState The state before the initialization
	 * @param properties The properties of the agent
	 * @throws AgentException if the initialization fails
	 */
	protected abstract void doInit(State previousState, Properties properties) throws AgentException;

	/**
	 * Starts the agent.
	 *
	 * @param previousState The state before the start
	 * @throws AgentException if the start fails
	 */
	protected abstract void doStart(State previousState) throws AgentException;

	/**
	 * Called once the agent is {@link IAgent.State#STARTED}. Does nothing by default.
	 */
	protected void afterStart() {
		// Nothing by default
	}

	/**
	 * Pauses the agent.
	 *
	 * @param previousState The state before the pause
	 * @throws AgentException if the pause fails
	 */
	protected abstract void doPause(State previousState) throws AgentException;

	/**
	 * Resumes the agent.
	 *
	 * @param previousState The state before the resume
	 * @throws AgentException if the resume fails
	 */
	protected abstract void doResume(State previousState) throws AgentException;

	/**
	 * Stops the agent.
	 *
	 * @param previousState The state before the stop
	 * @throws AgentException if the stop fails
	 */
	protected abstract void doStop(State previousState) throws AgentException;

	@Override
	public String toString() {
		return getType() + " [" + state + "]";
	}

}
