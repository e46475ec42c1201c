package com.selsaren.util.timing.impl;

import com.selsaren.util.timing.ITimer;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Registry of named timers, organized as a tree (a timer may be the child of another) and printed
 * by {@link #toString()}. Each timer measures independently in each thread.
 */
public class StopWatch {

	/** The shared instance. */
	private static final StopWatch INSTANCE = new StopWatch();

	/** The timers by name. */
	protected final Map<String, Timer> timers = new ConcurrentHashMap<>();

	/** The parent of each child timer. */
	protected final Map<String, String> parents = new ConcurrentHashMap<>();

	/** The legends of the timers. */
	protected final Map<String, String> legends = new ConcurrentHashMap<>();

	/** The timers whose total is the sum of their children rather than their own measures. */
	protected final Set<String> pureSums = ConcurrentHashMap.newKeySet();

	/**
	 * Returns the shared stop watch.
	 *
	 * @return the stop watch
	 */
	public static StopWatch get() {
		return INSTANCE;
	}

	/**
	 * Returns a timer, created if needed.
	 *
	 * @param name the timer name
	 * @return the timer
	 */
	public ITimer getTimer(final String name) {
		return timers.computeIfAbsent(name, Timer::new);
	}

	/**
	 * Starts a timer in the current thread.
	 *
	 * @param name the timer name
	 */
	public void start(final String name) {
		getTimer(name).start();
	}

	/**
	 * Stops a timer in the current thread.
	 *
	 * @param name the timer name
	 */
	public void stop(final String name) {
		getTimer(name).stop();
	}

	/**
	 * Declares a timer as the child of another.
	 *
	 * @param child the child timer
	 * @param parent the parent timer
	 */
	public void setChild(final String child, final String parent) {
		getTimer(child);
		getTimer(parent);
		parents.put(child, parent);
	}

	/**
	 * Sets the legend printed with a timer.
	 *
	 * @param name the timer name
	 * @param legend the legend
	 */
	public void setLegend(final String name, final String legend) {
		legends.put(name, legend);
	}

	/**
	 * Makes the total of a timer the sum of the totals of its children.
	 *
	 * @param name the timer name
	 */
	public void setPureSum(final String name) {
		getTimer(name);
		pureSums.add(name);
	}

	/**
	 * Returns the total of a timer, in nanoseconds.
	 *
	 * @param name the timer name
	 * @return the total
	 */
	public long getTotalTime(final String name) {
		if (pureSums.contains(name)) {
			long total = 0L;
			for (final Map.Entry<String, String> e : parents.entrySet()) {
				if (e.getValue().equals(name)) {
					total += getTotalTime(e.getKey());
				}
			}
			return total;
		}
		return getTimer(name).getCumulatedDuration();
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder();
		final Set<String> roots = new LinkedHashSet<>(timers.keySet());
		roots.removeAll(parents.keySet());
		roots.forEach(root -> print(sb, root, 0));
		return sb.toString();
	}

	private void print(final StringBuilder sb, final String name, final int depth) {
		sb.append("  ".repeat(depth)).append(name).append(": ").append(getTotalTime(name) / 1_000_000L).append(" ms (")
				.append(timers.get(name).getCount()).append(')');
		final String legend = legends.get(name);
		if (legend != null) {
			sb.append(" - ").append(legend);
		}
		sb.append('\n');
		parents.forEach((child, parent) -> {
			if (parent.equals(name)) {
				print(sb, child, depth + 1);
			}
		});
	}

	/** A timer measuring per thread. */
	protected static class Timer implements ITimer {

		/** The timer name. */
		protected final String name;

		/** The start of the current measure of each thread. */
		protected final ThreadLocal<long[]> starts = ThreadLocal.withInitial(() -> new long[] { Long.MIN_VALUE });

		/** The total time. */
		protected final AtomicLong total = new AtomicLong();

		/** The number of measures. */
		protected final AtomicLong count = new AtomicLong();

		Timer(final String name) {
			this.name = name;
		}

		@Override
		public void start() {
			starts.get()[0] = System.nanoTime();
		}

		@Override
		public void stop() {
			final long[] start = starts.get();
			if (start[0] != Long.MIN_VALUE) {
				total.addAndGet(System.nanoTime() - start[0]);
				count.incrementAndGet();
				start[0] = Long.MIN_VALUE;
			}
		}

		@Override
		public long getCumulatedDuration() {
			return total.get();
		}

		@Override
		public void clearAccumulated() {
			total.set(0L);
			count.set(0L);
		}

		/**
		 * Returns the number of measures.
		 *
		 * @return the count
		 */
		public long getCount() {
			return count.get();
		}

		@Override
		public String toString() {
			return name + ": " + total.get() + " ns";
		}
	}

}
