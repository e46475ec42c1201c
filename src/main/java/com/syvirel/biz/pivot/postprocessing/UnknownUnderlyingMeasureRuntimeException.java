package com.syvirel.biz.pivot.postprocessing;

/**
 * Runtime exception thrown during the execution of a post-processor if an unknown underlying
 * measure is passed as a dependency.
 *
 */
public class UnknownUnderlyingMeasureRuntimeException extends UnknownOlapElementRuntimeException {

	/** Serial UID */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor
	 */
	public UnknownUnderlyingMeasureRuntimeException() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param measureName Name of the underlying measure unknown in the active pivot
	 * @param message Exception detailed message
	 */
	public UnknownUnderlyingMeasureRuntimeException(String measureName, String message) {
		// The type is fixed to MEASURE here. The no-argument constructor leaves both type and name
		// null.
		super(IUnknownOlapElementException.OlapElementType.MEASURE, measureName, message);
	}
}
