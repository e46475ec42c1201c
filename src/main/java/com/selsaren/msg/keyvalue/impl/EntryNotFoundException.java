package com.selsaren.msg.keyvalue.impl;

/**
 * Thrown when an entry of a key-value store is not found.
 */
public class EntryNotFoundException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 *
	 * @param message the description of the missing entry
	 */
	public EntryNotFoundException(final String message) {
		super(message);
	}

}
