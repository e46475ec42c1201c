package com.selsaren.graph.impl;

/**
 * Thrown when the visit of a graph fails: a visitor failed, or the graph has a cycle.
 */
public class VisitException extends Exception {

	/** Serial version UID */
	private static final long serialVersionUID = -3095262617240531840L;

	/**
	 * @param message The message of the exception
	 */
	public VisitException(String message) {
		super(message);
	}

	/**
	 * @param message The message of the exception
	 * @param cause The cause of the exception
	 */
	public VisitException(String message, Throwable cause) {
		super(message, cause);
	}

}
