package com.selsaren.memory.impl;

import com.selsaren.memory.IActiveCollector;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.List;
import java.util.TreeMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Collector deferring the freeing of shared (mostly off-heap) structures until no reader can still
 * access them.
 * <p>
 * Readers surround their accesses with a fence ({@link #acquireFence()} / {@link #releaseFence(Object)}).
 * A callback {@link #register(Runnable) registered} to free a structure that was just unlinked runs
 * once every fence that was acquired before the registration has been released. Fences acquired
 * after the registration cannot reach the unlinked structure and do not delay it.
 */
public class ActiveCollector implements IActiveCollector {

	/** Logger. */
	private static final Logger LOGGER = Logger.getLogger(ActiveCollector.class.getName());

	/** The collector shared by the whole application. */
	public static final ActiveCollector INSTANCE = new ActiveCollector();

	/** A cleaner that has nothing to free. */
	public static final Runnable EMPTY_CLEANER = () -> {};

	/** The fences held by the current thread, to tell whether a read is guarded. */
	private static final ThreadLocal<int[]> HELD_FENCES = ThreadLocal.withInitial(() -> new int[1]);

	/** Logical clock, ticked at each registration. */
	protected long clock;

	/** Count of active fences by the clock value at which they were acquired. */
	protected final TreeMap<Long, Integer> activeFences = new TreeMap<>();

	/** The callbacks waiting for fences, in registration order. */
	protected final Deque<Pending> pending = new ArrayDeque<>();

	/** Whether callbacks may run; while stopped they only queue up. */
	protected boolean started = true;

	/** A callback waiting for the fences acquired before its registration. */
	protected static final class Pending {

		/** The clock value given at registration. */
		final long stamp;

		/** The callback. */
		final Runnable callback;

		Pending(final long stamp, final Runnable callback) {
			this.stamp = stamp;
			this.callback = callback;
		}
	}

	/** The token returned by {@link #acquireFence()}. */
	protected static final class Fence {

		/** The clock value when the fence was acquired. */
		final long stamp;

		/** Whether the fence was released. */
		boolean released;

		Fence(final long stamp) {
			this.stamp = stamp;
		}
	}

	@Override
	public void start() {
		final List<Runnable> ready;
		synchronized (this) {
			started = true;
			ready = pollReady();
		}
		runAll(ready);
	}

	@Override
	public void stop() {
		synchronized (this) {
			started = false;
		}
	}

	@Override
	public void register(final Runnable callback) {
		if (callback == null || callback == EMPTY_CLEANER) {
			return;
		}
		final List<Runnable> ready;
		synchronized (this) {
			pending.addLast(new Pending(++clock, callback));
			ready = pollReady();
		}
		runAll(ready);
	}

	@Override
	public Object acquireFence() {
		final Fence fence;
		synchronized (this) {
			fence = new Fence(clock);
			activeFences.merge(fence.stamp, 1, Integer::sum);
		}
		HELD_FENCES.get()[0]++;
		return fence;
	}

	@Override
	public void releaseFence(final Object fence) {
		final Fence f = (Fence) fence;
		final List<Runnable> ready;
		synchronized (this) {
			if (f.released) {
				throw new IllegalStateException("The fence was already released.");
			}
			f.released = true;
			activeFences.computeIfPresent(f.stamp, (k, count) -> count == 1 ? null : count - 1);
			ready = pollReady();
		}
		final int[] held = HELD_FENCES.get();
		if (held[0] > 0) {
			held[0]--;
		}
		runAll(ready);
	}

	/**
	 * Acquires a fence on the {@link #INSTANCE shared collector}.
	 *
	 * @return the fence, to give back to {@link #releaseFastFence(Object)}
	 */
	public static Object acquireFastFence() {
		return INSTANCE.acquireFence();
	}

	/**
	 * Releases a fence acquired by {@link #acquireFastFence()}.
	 *
	 * @param fence the fence
	 */
	public static void releaseFastFence(final Object fence) {
		INSTANCE.releaseFence(fence);
	}

	/**
	 * Marks a read of a structure that the collector may free. A read that needs fencing should run
	 * while the current thread holds a fence.
	 *
	 * @param needed whether the read structure can be freed concurrently
	 * @return {@code true} if the read is safe: no fence is needed, or the current thread holds one
	 */
	public static boolean needsFencing(final boolean needed) {
		return !needed || HELD_FENCES.get()[0] > 0;
	}

	/**
	 * Merges cleaners into one that runs them all, in order.
	 *
	 * @param cleaners the cleaners, {@code null} ones are skipped
	 * @return the merged cleaner
	 */
	public static Runnable merge(final Runnable... cleaners) {
		return merge(java.util.Arrays.asList(cleaners));
	}

	/**
	 * Merges cleaners into one that runs them all, in order.
	 *
	 * @param cleaners the cleaners, {@code null} ones are skipped
	 * @return the merged cleaner
	 */
	public static Runnable merge(final Collection<? extends Runnable> cleaners) {
		final List<Runnable> all = new ArrayList<>(cleaners.size());
		for (final Runnable cleaner : cleaners) {
			if (cleaner != null && cleaner != EMPTY_CLEANER) {
				all.add(cleaner);
			}
		}
		if (all.isEmpty()) {
			return EMPTY_CLEANER;
		} else if (all.size() == 1) {
			return all.get(0);
		}
		return () -> all.forEach(Runnable::run);
	}

	/**
	 * Removes the callbacks that no active fence can delay any more. Called under the lock.
	 *
	 * @return the callbacks to run
	 */
	protected List<Runnable> pollReady() {
		final List<Runnable> ready = new ArrayList<>();
		if (!started) {
			return ready;
		}
		// A fence acquired at clock c was acquired before every registration with a stamp > c.
		final long oldestFence = activeFences.isEmpty() ? Long.MAX_VALUE : activeFences.firstKey();
		while (!pending.isEmpty() && pending.peekFirst().stamp <= oldestFence) {
			ready.add(pending.pollFirst().callback);
		}
		return ready;
	}

	/**
	 * Runs callbacks outside of the lock. A failing callback does not prevent the others.
	 *
	 * @param callbacks the callbacks
	 */
	protected void runAll(final List<Runnable> callbacks) {
		for (final Runnable callback : callbacks) {
			try {
				callback.run();
			} catch (RuntimeException e) {
				LOGGER.log(Level.SEVERE, "A deferred cleaner failed", e);
			}
		}
	}

}
