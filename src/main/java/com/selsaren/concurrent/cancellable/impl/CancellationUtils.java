package com.selsaren.concurrent.cancellable.impl;

import com.selsaren.concurrent.cancellable.ICancellableTask;
import com.selsaren.concurrent.cancellable.IInterruptor;

import java.util.concurrent.CancellationException;

/**
 * Keeps the {@link ICancellableTask} running on the current thread, so that code deep in a task can
 * check whether the task was cancelled.
 */
public class CancellationUtils {

	/** The task running on each thread. */
	private static final ThreadLocal<ICancellableTask> CURRENT_TASK = new ThreadLocal<>();

	private CancellationUtils() {}

	/**
	 * @return the task running on the current thread, or {@code null}
	 */
	public static ICancellableTask getCurrentTask() {
		return CURRENT_TASK.get();
	}

	/**
	 * Sets the task running on the current thread.
	 *
	 * @param task the task, or {@code null} if none runs
	 */
	public static void setCurrentTask(final ICancellableTask task) {
		if (task == null) {
			CURRENT_TASK.remove();
		} else {
			CURRENT_TASK.set(task);
		}
	}

	/**
	 * @return the interruptor of the task running on the current thread, or an interruptor that is
	 *         never interrupted if no task runs
	 */
	public static IInterruptor getCurrentInterruptor() {
		final ICancellableTask task = CURRENT_TASK.get();
		final IInterruptor interruptor = task == null ? null : task.getInterruptor();
		return interruptor != null ? interruptor : new ExceptionInterruptor();
	}

	/**
	 * @throws CancellationException if the task running on the current thread was cancelled
	 */
	public static void checkCurrentInterruption() throws CancellationException {
		final ICancellableTask task = CURRENT_TASK.get();
		if (task != null && task.getInterruptor() != null) {
			task.getInterruptor().checkInterruption();
		}
	}

}
