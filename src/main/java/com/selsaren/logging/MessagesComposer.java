package com.selsaren.logging;

import com.ixdaro.annotations.InternalApi;

import java.util.logging.Logger;

/**
 * Messages of the composer: the registry of plugins and the factories of typed values.
 */
@InternalApi(since = "6.0.5")
public class MessagesComposer {

	/**
	 * @param clazz A class
	 * @return The logger of the class, named after its fully qualified name
	 */
	public static Logger getLogger(Class<?> clazz) {
		return Logger.getLogger(clazz.getName());
	}

}
