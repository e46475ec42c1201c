/*
 * Drives a recording agent through the life cycle of AAtomicAgent and checks the states it passes
 * through. Each hook logs the state it came from, and some also log the status seen while they
 * run. The tests check the legal sequence from init to stop, and that illegal calls throw
 * AgentException and leave the state as it was. They also check that a failed start restores the
 * previous state and skips afterStart, and they check the message AgentState gives.
 */
package com.syvirel.fwk.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syvirel.fwk.AgentException;
import com.syvirel.fwk.IAgent.State;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.junit.jupiter.api.Test;

/**
 * Tests the state transitions of {@link AAtomicAgent}.
 */
public class AAtomicAgentTest {

	/** Agent recording its steps, whose start fails on demand. */
	static class RecordingAgent extends AAtomicAgent {

		/** The steps, with the state seen while each ran */
		final List<String> steps = new ArrayList<>();

		/** Whether doStart fails */
		boolean failStart;

		@Override
		public String getType() {
			return "Recording";
		}

		@Override
		protected void doInit(State previousState, Properties properties) {
			// getStatus inside a hook shows the transition state, TRANSIENT, and not the target
			// state.
			steps.add("init from " + previousState + " in " + getStatus());
		}

		@Override
		protected void doStart(State previousState) throws AgentException {
			// The exception is thrown before anything is logged, so a failed start leaves no step.
			if (failStart) {
				throw new AgentException("start failed");
			}
			steps.add("start from " + previousState + " in " + getStatus());
		}

		@Override
		protected void afterStart() {
			// afterStart runs once the state is STARTED, whereas doStart still sees TRANSIENT.
			steps.add("afterStart in " + getStatus());
		}

		@Override
		protected void doPause(State previousState) {
			steps.add("pause from " + previousState);
		}

		@Override
		protected void doResume(State previousState) {
			steps.add("resume from " + previousState);
		}

		@Override
		protected void doStop(State previousState) {
			steps.add("stop from " + previousState);
		}
	}

	@Test
	public void testLifeCycle() throws AgentException {
		final RecordingAgent agent = new RecordingAgent();
		final Properties props = new Properties();
		agent.init(props);
		agent.start();
		agent.pause();
		agent.resume();
		agent.stop();
		assertEquals(State.STOPPED, agent.getStatus());
		// The properties passed to init are the ones getProperties returns.
		assertEquals(props, agent.getProperties());
		// Resume starts from PAUSED, and stop starts from STARTED, the state resume went back to.
		assertEquals(List.of(
				"init from NONE in TRANSIENT",
				"start from INIT in TRANSIENT",
				"afterStart in STARTED",
				"pause from STARTED",
				"resume from PAUSED",
				"stop from STARTED"), agent.steps);
	}

	@Test
	public void testIllegalTransitionsLeaveTheState() throws AgentException {
		final RecordingAgent agent = new RecordingAgent();
		// From NONE, neither start nor pause is accepted.
		assertThrows(AgentException.class, agent::start);
		assertThrows(AgentException.class, agent::pause);
		assertEquals(State.NONE, agent.getStatus());

		// init accepts null properties.
		agent.init(null);
		assertThrows(AgentException.class, () -> agent.init(null));
		// resume needs a paused agent, and an agent in INIT has never been paused.
		assertThrows(AgentException.class, agent::resume);
		assertEquals(State.INIT, agent.getStatus());

		// stop is accepted directly from INIT.
		agent.stop();
		// Once STOPPED, both stop and start are refused.
		assertThrows(AgentException.class, agent::stop);
		assertThrows(AgentException.class, agent::start);
		assertEquals(State.STOPPED, agent.getStatus());
	}

	@Test
	public void testFailedStartGoesBackToThePreviousState() throws AgentException {
		final RecordingAgent agent = new RecordingAgent();
		agent.init(null);
		agent.failStart = true;
		// The exception thrown by doStart reaches the caller with its message unchanged.
		final AgentException e = assertThrows(AgentException.class, agent::start);
		assertEquals("start failed", e.getMessage());
		// The failed start puts the agent back in INIT, so a retry is possible.
		assertEquals(State.INIT, agent.getStatus());
		// afterStart only follows a successful start
		assertEquals(List.of("init from NONE in TRANSIENT"), agent.steps);

		agent.failStart = false;
		agent.start();
		assertEquals(State.STARTED, agent.getStatus());
	}

	@Test
	public void testAssertState() throws AgentException {
		final AgentState state = new AgentState(State.INIT);
		// assertState passes when the current state is one of those given.
		state.assertState(State.INIT, State.STARTED);
		final AgentException e = assertThrows(AgentException.class, () -> state.assertState(State.STARTED));
		// The message names the current state, then lists the expected states in brackets.
		assertEquals("Agent illegal state : INIT, expected one of [STARTED].", e.getMessage());
	}

}
