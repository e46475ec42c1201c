package com.ixdaro.health.monitor;

import java.util.Set;
import java.util.logging.Level;

/**
 * Decides, from the tags of a {@link IHealthEvent}, the level at which it is logged.
 */
public interface ITagAcceptor {

	/**
	 * @param tags The tags of an event
	 * @return The level at which the event is logged, or <code>null</code> if the acceptor has no
	 *         rule for these tags
	 */
	Level getLevel(Set<String> tags);

}
