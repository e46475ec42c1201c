package com.syvirel.fwk.impl;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The state of an agent, changed atomically: during a transition the state is
 * {@link IAgent.State#TRANSIENT}, so that a single transition runs at a time.
 */
public class AgentState {

	/**
	 * The action run by a transition.
	 */
	@FunctionalInterface
	public interface ITransitionAction {

		/**
		 * @param from The state before the transition
		 * @param to The state after the transition
		 * @throws AgentException if the transition fails: the state goes back to <code>from</code>
		 */
		void execute(IAgent.State from, IAgent.State to) throws AgentException;
	}

	/** The current state */
	protected final AtomicReference<IAgent.State> state;

	/**
	 * Creates a state at {@link IAgent.State#NONE}.
	 */
	public AgentState() {
		this(IAgent.State.NONE);
	}

	/**
	 * @param initial The initial state
	 */
	public AgentState(IAgent.State initial) {
		this.state = new AtomicReference<>(initial);
	}

	/**
	 * @return The current state
	 */
	public IAgent.State getState() {
		return state.get();
	}

	/**
	 * Changes the state to a target state, running an action during the transition.
	 *
	 * @param action The action of the transition
	 * @param target The state after the transition
	 * @param expected The states from which the transition is allowed
	 * @throws AgentException if the current state is not one of the expected states, or if the action fails
	 */
	public void transitionState(ITransitionAction action, IAgent.State target, IAgent.State... expected) throws AgentException {
		IAgent.State from;
		do {
			from = state.get();
			if (!isOneOf(from, expected)) {
				throw new AgentException("Illegal transition of the agent from the state {0} to the state {1}, expected one of {2}.",
						from, target, Arrays.toString(expected));
			}
		} while (!state.compareAndSet(from, IAgent.State.TRANSIENT));

		boolean done = false;
		try {
			action.execute(from, target);
			done = true;
		} finally {
			state.set(done ? target : from);
		}
	}

	/**
	 * Asserts that the current state is one of the expected states.
	 *
	 * @param expected The expected states
	 * @throws AgentException if the current state is none of them
	 */
	public void assertState(IAgent.State... expected) throws AgentException {
		final IAgent.State current = state.get();
		if (!isOneOf(current, expected)) {
			throw new AgentException("Agent illegal state : {0}, expected one of {1}.", current, Arrays.toString(expected));
		}
	}

	/**
	 * @return <code>true</code> if the state is one of the given states
	 */
	private static boolean isOneOf(IAgent.State state, IAgent.State[] states) {
		for (final IAgent.State s : states) {
			if (s == state) {
				return true;
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return String.valueOf(state.get());
	}

}
