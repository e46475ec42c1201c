package com.selsaren.concurrent.cancellable;

/**
 * A task that can be cancelled through its {@link IInterruptor}.
 */
public interface ICancellableTask {

	/**
	 * @return the interruptor that cancels this task
	 */
	IInterruptor getInterruptor();

}
