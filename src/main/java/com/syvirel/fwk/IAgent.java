package com.syvirel.fwk;

import java.util.Properties;

/**
 * An agent has a life cycle: it is initialized, started, possibly paused and resumed, then stopped.
 */
public interface IAgent {

	/** The states of an agent */
	public enum State {
		/** Created, not initialized yet */
		NONE,
		/** Initialized */
		INIT,
		/** Started */
		STARTED,
		/** Paused */
		PAUSED,
		/** Stopped */
		STOPPED,
		/** Changing from a state to another */
		TRANSIENT
	}

	/**
	 * @return The type of the agent
	 */
	public String getType();

	/**
	 * @return The current state of the agent
	 */
	public State getStatus();

	/**
	 * @return The properties given to the agent at its initialization
	 */
	public Properties getProperties();

	/**
	 * Initializes the agent.
	 *
	 * @param properties The properties of the agent, may be <code>null</code>
	 * @throws AgentException if the agent cannot be initialized
	 */
	public void init(Properties properties) throws AgentException;

	/**
	 * Starts the agent.
	 *
	 * @throws AgentException if the agent cannot be started
	 */
	public void start() throws AgentException;

	/**
	 * Pauses the agent.
	 *
	 * @throws AgentException if the agent cannot be paused
	 */
	public void pause() throws AgentException;

	/**
	 * Resumes the paused agent.
	 *
	 * @throws AgentException if the agent cannot be resumed
	 */
	public void resume() throws AgentException;

	/**
	 * Stops the agent.
	 *
	 * @throws AgentException if the agent cannot be stopped
	 */
	public void stop() throws AgentException;

}
