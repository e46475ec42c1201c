package com.ixdaro.health.monitor;

/**
 * Handles the {@link IHealthEvent health events}. The extensions of this interface declare a
 * method for each kind of event that they handle.
 */
public interface IHealthEventHandler {

	/**
	 * Handles an event that this handler has no dedicated method for.
	 *
	 * @param e The event
	 */
	void onUnknownEvent(IHealthEvent e);

}
