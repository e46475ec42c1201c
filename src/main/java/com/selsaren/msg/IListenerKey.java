package com.selsaren.msg;

/**
 * The key of a listening of a source to a channel, to stop it.
 */
public interface IListenerKey {

	/**
	 * Stops the listening.
	 */
	void stop();

}
