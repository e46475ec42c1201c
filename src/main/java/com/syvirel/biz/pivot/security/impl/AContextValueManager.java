/*
 * Keeps per-session context snapshots for each cube and purges them once they sit unused for
 * longer than a configured lifetime. Snapshots live in a two-level concurrent map, cube id to
 * session id to a timestamped snapshot, which setSessionContextValues writes and
 * getSessionContextValues reads. Each read or write refreshes the snapshot's timestamp. A Timer,
 * started by the constructor and stopped by shutdown, runs SetRemoverTask periodically to drop
 * snapshots whose age exceeds the lifetime. dropElement edits the MDX context of every session
 * snapshot of one cube.
 */
package com.syvirel.biz.pivot.security.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.IMdxContext;
import com.syvirel.biz.pivot.context.impl.ContextUtils;
import com.syvirel.biz.pivot.context.impl.MdxContextUtil;
import com.syvirel.biz.pivot.context.impl.TimeStampedContextSnapshot;
import com.syvirel.biz.pivot.security.IContextValueManager;

import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Abstration for the context value manager. The manager is responsible for
 * storing session information, and maintain a coherence between the server
 * topology and the node state.
 */
public abstract class AContextValueManager implements IContextValueManager {


	private static final long DEFAULT_TIMER_PERIOD = 60L;
	private static final long DEFAULT_VALUE_LIFETIME = 600L;

	private static final Logger logger = MessagesCore.getLogger(AContextValueManager.class);

	/**
	 * Outer key is the cube id and inner key the session id; the inner maps are concurrent too
	 * because the purge task iterates and removes from them while requests write.
	 */
	protected final ConcurrentMap<String, Map<String, TimeStampedContextSnapshot>> sessionContextValues = new ConcurrentHashMap<>();
	protected final long timerPeriod;
	protected final long setLifeTime;
	/**
	 * new Timer() starts a non-daemon thread, so shutdown must be called for that thread to stop.
	 */
	protected final Timer scheduler = new Timer();

	/**
	 * Default constructor.
	 */
	protected AContextValueManager() {
		// Default purge period is 60 seconds; the lifetime comes from a property, falling back to
		// 600 seconds.
		this(DEFAULT_TIMER_PERIOD, getDefaultValueLifetime());
	}

	/**
	 * Constructor.
	 *
	 * @param timerPeriod
	 *            Purge period in seconds
	 * @param setLifeTime
	 *            Context value life time in seconds
	 */
	protected AContextValueManager(final long timerPeriod, final long setLifeTime) {
		super();
		this.timerPeriod = timerPeriod;
		this.setLifeTime = setLifeTime;

		// The Timer starts during construction, so the purge task can run before a subclass
		// constructor has finished.
		startScheduler(timerPeriod);
	}

	private static long getDefaultValueLifetime() {
		final long valueLifetime = PropertyRegistry
				.getLong(IxdaRoProperty.CONTEXT_VALUE_MANAGER_VALUE_LIFETIME_PROPERTY, DEFAULT_VALUE_LIFETIME);
		// Zero is accepted and makes every snapshot older than zero milliseconds eligible on the
		// next purge run.
		if (valueLifetime < 0) {
			throw new IllegalStateException("Context value lifetime must not be negative");
		}
		return valueLifetime;
	}

	/**
	 * Starts the scheduler.
	 *
	 * @param timerPeriod
	 *            Purge period in seconds
	 */
	public void startScheduler(final long timerPeriod) {
		// First run after 10 seconds, then with a fixed delay of timerPeriod seconds, e.g. 60
		// gives 60000 ms between runs; each call adds one more task to the same timer, and calling
		// it after shutdown throws IllegalStateException.
		scheduler.schedule(new SetRemoverTask(), 10L, TimeUnit.SECONDS.toMillis(timerPeriod));
	}

	@Override
	public TimeStampedContextSnapshot getSessionContextValues(final String sessionId, final String pivotId,
			final long timestamp) {
		final Map<String, TimeStampedContextSnapshot> pivotContextValues = sessionContextValues.get(pivotId);

		// No snapshot exists for a cube that was never written, and a null session id is never
		// looked up.
		if (pivotContextValues == null || sessionId == null) {
			return null;
		}

		final TimeStampedContextSnapshot sessionCV = pivotContextValues.get(sessionId);
		if (sessionCV != null) {
			// Reading counts as activity: refreshing the timestamp keeps a session in use from
			// being purged.
			sessionCV.setTimeStamp(timestamp);
		}

		return sessionCV;
	}

	@Override
	public void setSessionContextValues(final String sessionId, final String pivotId,
			final IContextValue contextValue) {
		// Create the snapshot
		final long timeStamp = System.currentTimeMillis();

		Map<String, TimeStampedContextSnapshot> currentContext = sessionContextValues.get(pivotId);
		if (currentContext == null) {
			// The plain get is the common path; computeIfAbsent ensures concurrent first writers
			// for a cube end up sharing a single inner map.
			currentContext = sessionContextValues.computeIfAbsent(pivotId, id -> new ConcurrentHashMap<>());
		}

		// Retrieve previous cube session and extend them
		IContextSnapshot sessionCV = currentContext.get(sessionId);

		// if not existing create one
		if (sessionCV == null) {
			// A fresh snapshot gives the merge below a source even for a session's first value.
			sessionCV = new TimeStampedContextSnapshot();
		}

		final Map<Class<? extends IContextValue>, IContextValue> map = new ConcurrentHashMap<>();
		// The new value is keyed by its context interface, so merging with the existing values
		// combines it with any value of the same interface.
		map.put(contextValue.getContextInterface(), contextValue);
		final Map<Class<? extends IContextValue>, IContextValue> result =
				ContextUtils.mergeIntersectable(map, sessionCV.getContextValues());

		// The merged result replaces the previous snapshot with a new one stamped now rather than
		// mutating it in place.
		currentContext.put(sessionId, new TimeStampedContextSnapshot(result, timeStamp));
	}

	/**
	 * Task responsible for removing context value for a given set lifetime
	 */
	class SetRemoverTask extends TimerTask {

		@Override
		public void run() {
			final long currentTime = System.currentTimeMillis();
			for (final Map<String, TimeStampedContextSnapshot> entry : sessionContextValues.values()) {
				final Iterator<Map.Entry<String, TimeStampedContextSnapshot>> it = entry.entrySet().iterator();
				while (it.hasNext()) {
					final Map.Entry<String, TimeStampedContextSnapshot> value = it.next();
					// timestamps are in milliseconds, the lifetime in seconds
					if (currentTime - value.getValue()
							.getTimeStamp() > setLifeTime * 1000) {
						logger.log(Level.INFO, "Removed  snapshot " + value.getValue().toString()
								+ " beacause it is too old " + (currentTime - value.getValue().getTimeStamp()));
						// Removing through the iterator is what lets the entry be deleted while
						// the inner map is being walked.
						it.remove();
					}
				}

			}
		}
	}

	@Override
	public void dropElement(final String pivotId, final String elementName, final String type) {
		final Map<String, TimeStampedContextSnapshot> pivotContextValues = sessionContextValues.get(pivotId);
		if (pivotContextValues == null) {
			// A cube with no session map at all is treated as an error, not as nothing to drop.
			throw new IxdaRoRuntimeException(type + " " + elementName + " should have existed in " + pivotId);
		} else {
			for (final IContextSnapshot snapshot : pivotContextValues.values()) {
				final IMdxContext mdxContext = snapshot.get(IMdxContext.class);
				// The type match ignores case, so "MEMBER" also selects calculated members; any
				// other value, including null, is handled as a named set.
				if ("member".equalsIgnoreCase(type)) {
					if (!MdxContextUtil.removeCalculatedMember(mdxContext, elementName)) {
						// The throw ends the loop, so sessions already visited keep the removal
						// while later ones are left untouched.
						throw new IxdaRoRuntimeException("Unknown calculated member: " + elementName);
					}
				} else {
					if (!MdxContextUtil.removeNamedSet(mdxContext, elementName)) {
						throw new IxdaRoRuntimeException("Unknown named set: " + elementName);
					}
				}
			}
		}
	}

	/**
	 * Shutdowns the context value manager.
	 */
	public void shutdown() {
		// Cancelling the timer stops future purge runs and ends its thread; the stored snapshots
		// are left in place.
		this.scheduler.cancel();
	}
}
