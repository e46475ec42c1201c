package com.selsaren.util.impl;

import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.util.InterruptedTaskException;

/**
 * Checks, in long loops, whether the current work was cancelled.
 */
public class InterruptionUtil {

	private InterruptionUtil() {}

	/**
	 * Checks the interruption of the current task and of the current thread.
	 *
	 * @throws java.util.concurrent.CancellationException if the current task was cancelled
	 * @throws InterruptedTaskException if the current thread was interrupted
	 */
	public static void checkInterruption() {
		CancellationUtils.checkCurrentInterruption();
		if (Thread.currentThread().isInterrupted()) {
			throw new InterruptedTaskException(new InterruptedException("The thread was interrupted"));
		}
	}

}
