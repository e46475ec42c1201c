package com.ixdaro.health.monitor;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Dispatches the {@link IHealthEvent health events} to the registered {@link IHealthEventHandler
 * handlers}.
 */
public interface IHealthEventDispatcher {

	/** The registered handlers, in their order of registration */
	List<IHealthEventHandler> HANDLERS = new CopyOnWriteArrayList<>();

	/**
	 * Registers a handler: it receives all the events dispatched from now on.
	 *
	 * @param handler The handler
	 */
	static void addEventHandler(IHealthEventHandler handler) {
		HANDLERS.add(handler);
	}

	/**
	 * Unregisters a handler.
	 *
	 * @param handler The handler
	 */
	static void removeEventHandler(IHealthEventHandler handler) {
		HANDLERS.remove(handler);
	}

	/**
	 * Hands an event to each registered handler. A handler that fails is logged and does not stop
	 * the others, nor the operation that raised the event.
	 *
	 * @param event The event
	 */
	static void onEvent(IHealthEvent event) {
		for (final IHealthEventHandler handler : HANDLERS) {
			try {
				event.accept(handler);
			} catch (RuntimeException e) {
				Logger.getLogger(IHealthEventDispatcher.class.getName()).log(Level.WARNING,
						"The health event handler " + handler + " failed to handle " + event, e);
			}
		}
	}

}
