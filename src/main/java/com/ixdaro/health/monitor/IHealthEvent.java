package com.ixdaro.health.monitor;

import java.util.Set;
import java.util.logging.Level;

/**
 * An event about the health of the application (a slow query, a committed transaction...), that
 * the {@link IHealthEventDispatcher} hands to the registered {@link IHealthEventHandler handlers}.
 */
public interface IHealthEvent {

	/**
	 * @return The tags that describe the kind of the event, such as "query" or "transaction"
	 */
	Set<String> getTags();

	/**
	 * @return The severity of the event
	 */
	Level getLevel();

	/**
	 * Hands this event to the method of the handler dedicated to its kind, or to
	 * {@link IHealthEventHandler#onUnknownEvent(IHealthEvent)}.
	 *
	 * @param handler The handler
	 */
	void accept(IHealthEventHandler handler);

}
