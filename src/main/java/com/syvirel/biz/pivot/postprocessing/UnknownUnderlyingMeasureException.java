package com.syvirel.biz.pivot.postprocessing;

/**
 * Exception thrown if an unknown underlying measure is passed as a post-processor dependency.
 *
 */
public class UnknownUnderlyingMeasureException extends UnknownOlapElementException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public UnknownUnderlyingMeasureException() {
		super();
	}

	/**
	 * Constructor
   *
	 * @param measureName Name of the underlying measure unknown in the active pivot
	 * @param message Exception detailed message
	 */
	public UnknownUnderlyingMeasureException(String measureName, String message) {
		// The type is fixed to MEASURE here. The no-argument constructor leaves it null instead.
		super(IUnknownOlapElementException.OlapElementType.MEASURE, measureName, message);
	}
}
