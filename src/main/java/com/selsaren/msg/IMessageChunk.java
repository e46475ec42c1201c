package com.selsaren.msg;

/**
 * A chunk of the elements of a message, appended to the message once filled.
 *
 * @param <E> the type of the elements
 */
public interface IMessageChunk<E> {

	/**
	 * Adds an element to the chunk.
	 *
	 * @param input the element
	 * @return whether the element was kept
	 */
	boolean append(E input);

}
