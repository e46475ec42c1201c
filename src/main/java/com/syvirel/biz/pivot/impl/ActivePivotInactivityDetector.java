package com.syvirel.biz.pivot.impl;

import com.ixdaro.time.ITimeSupplier;
import com.ixdaro.time.impl.SystemTimeSupplier;
import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.IActivePivotManager;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Detects when an {@link IActivePivotManager} is inactive.
 * This class is a Runnable meant to be periodically executed. If the time elapsed since the last activity on all
 * pivot instances is higher than a delay defined by user, then a callback will be notified. The user can perform
 * manager destruction in the callback.
 */
public class ActivePivotInactivityDetector implements Runnable {

	/** Logger */
	private static final Logger LOGGER = MessagesCore.getLogger(ActivePivotInactivityDetector.class);

	/**
	 * The pivot instances used to check inactivity.
	 */
	protected final Collection<? extends IMultiVersionActivePivot> monitoredPivots;

	/**
	 * The delay in milliseconds after wich the manager is considered inactive.
	 */
	protected final long delayMs;

	/**
	 * The callback to be invoked each time an inactive state is detected.
	 */
	protected final Runnable inactivityCallback;
	
	/** the time provider */
	protected final ITimeSupplier clock;

	/**
	 * An approximate value of the time of the last call from outside, according to the clock.
	 * An exact correspondance to the real time is not needed.
	 */
	protected volatile long lastActivityTimeMs;

	/**
	 * Creates a detector of an {@link IActivePivotManager} inactivity.
	 *
	 * @param monitoredPivots the pivot instances to monitor
	 * @param delay the delay after which the manager is considered inactive if there was no transaction or query
	 * @param delayUnit the delay's unit
	 * @param inactivityCallback the callback to invoke when inactivity is detected
	 * @param clock for measuring delay
	 */
	public ActivePivotInactivityDetector(final Collection<? extends IMultiVersionActivePivot> monitoredPivots,
			final long delay,
			final TimeUnit delayUnit,
			final Runnable inactivityCallback,
			final ITimeSupplier clock) {
		this.clock = Objects.requireNonNull(clock, "TimeSupplier argument 'clock' should not be null in ActivePivotInactivityDetector constructor.");
		// The inactivity delay counts from construction. With an empty collection or pivots
		// reporting older times, the first callback fires once delayMs has elapsed since creation.
		this.lastActivityTimeMs = this.clock.currentTimeMillis();
		this.monitoredPivots = monitoredPivots;
		// TimeUnit.toMillis saturates at Long.MAX_VALUE on overflow. A delay of zero fires on any
		// positive inactivity.
		this.delayMs = delayUnit.toMillis(delay);
		this.inactivityCallback = inactivityCallback;
	}

	/**
	 * Creates a detector of an {@link IActivePivotManager} inactivity.
	 *
	 * @param manager the manager whose all pivot instances will be monitored
	 * @param delay the delay after which the manager is considered inactive if there was no transaction or query
	 * @param delayUnit the delay's unit
	 * @param inactivityCallback the callback to invoke when inactivity is detected
	 */
	public ActivePivotInactivityDetector(final IActivePivotManager manager,
			long delay,
			TimeUnit delayUnit,
			Runnable inactivityCallback) {
		this(manager.getActivePivots().values(), delay, delayUnit, inactivityCallback, SystemTimeSupplier.INSTANCE);
	}

	/**
	 * Called internally, check the last activity time and invoke the callback if the delay is longer than expected.
	 */
	@Override
	public void run() {
		// Determine the last activation time seen on all instances
		long currentLastActivityTime = getLastActivityTime();
		// The stored time only moves forward. Older pivot times, including -1 for an empty
		// collection, never rewind it.
		long lastActivityTimeMs = this.lastActivityTimeMs;
		if (currentLastActivityTime > lastActivityTimeMs) {
			this.lastActivityTimeMs = currentLastActivityTime;
			lastActivityTimeMs = currentLastActivityTime;
		}

		// Compute the inactivity time
		long inactivityTime = this.clock.currentTimeMillis() - lastActivityTimeMs;

		// Fire the callback if the delay has been exceeded
		if (inactivityTime > this.delayMs) {
			// The test is strictly greater. With last activity 10000, clock 70000 and delay 60000,
			// inactivity is 60000 and only the info branch runs. The time is not reset after
			// firing, so the callback repeats on every run until new activity is seen.
			LOGGER.severe("The ActivePivot manager has been inactive for " + inactivityTime + "ms (delay=" + this.delayMs
					+ "ms). Invoking the callback!");
			// Everything is caught so a failing callback never escapes run. A scheduled executor
			// would suppress later runs after an exception.
			try {
				this.inactivityCallback.run();
			} catch (Throwable t) {
				// Handle unexpected exceptions
				LOGGER.log(Level.INFO, "Unexpected exception when invoking the user callback", t);
			}
		} else {
			LOGGER.info("The ActivePivot manager has been inactive for " + inactivityTime + "ms (delay=" + this.delayMs + "ms).");
		}
	}

	/**
	 * Determines the last time an activation has been triggered.
	 *
	 * @return the last time an activation has been done on all monitored active pivots, or -1 if there is no pivot.
	 */
	protected long getLastActivityTime() {
		// -1 is only a sentinel. The first pivot's time is always taken, even a negative one, and
		// then only later times replace it.
		long lastTime = -1;
		for (IMultiVersionActivePivot pivot : this.monitoredPivots) {
			long pivotLastTime = pivot.getLastActivityTime();
			// Keep the most recent activity time
			if (lastTime == -1 || pivotLastTime > lastTime)
				lastTime = pivotLastTime;
		}
		return lastTime;
	}
}
