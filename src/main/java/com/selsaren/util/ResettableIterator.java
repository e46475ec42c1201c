package com.selsaren.util;

import java.util.Iterator;

/**
 * An iterator that can start over from its first element.
 *
 * @param <T> the type of the elements
 */
public interface ResettableIterator<T> extends Iterator<T> {

	/** Moves the iterator back before its first element. */
	void reset();

}
