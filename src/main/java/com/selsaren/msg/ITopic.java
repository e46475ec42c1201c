package com.selsaren.msg;

/**
 * A topic of a source: a named flow of messages.
 */
public interface ITopic {

	/**
	 * @return the name of the topic
	 */
	String getName();

}
