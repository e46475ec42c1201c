package com.syvirel.biz.pivot.query.aggregates;

import com.ixdaro.fwk.IxdaRoRuntimeException;

/**
 * Exception thrown when everything is ready to be prefetched but heavy lifting is needed to compute the expected
 * result.
 *
 *
 */
public class InefficientPrefetchException extends IxdaRoRuntimeException {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public InefficientPrefetchException() {
	}

	/**
	 * Constructor
	 *
	 * @param message
	 */
	public InefficientPrefetchException(String message) {
		// Use the message to say which prefetch needed heavy computation; this signals a costly
		// prefetch rather than a failed one.
		super(message);
	}

	/**
	 * Constructor
	 *
	 * @param cause
	 */
	public InefficientPrefetchException(Throwable cause) {
		// Keeps the underlying cause so callers can see why the prefetch was judged too costly.
		super(cause);
	}

	/**
	 * Constructor
	 *
	 * @param message
	 * @param cause
	 */
	public InefficientPrefetchException(String message, Throwable cause) {
		super(message, cause);
	}

}
