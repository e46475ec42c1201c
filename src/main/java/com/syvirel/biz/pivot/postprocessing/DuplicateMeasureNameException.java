package com.syvirel.biz.pivot.postprocessing;

/**
 * Exception thrown when a {@link IPostProcessor} attempts to set a
 * post-processed measure name that already exists.
 * 
 */
public class DuplicateMeasureNameException extends PostProcessorInitializationException {

	/** Serial UID */
	private static final long serialVersionUID = 7201343418158773416L;

	/**
	 * Constructor
	 * 
	 * @param measureName
	 * 					Duplicate measure name.
	 */
	public DuplicateMeasureNameException(String measureName) {
		// The {0} placeholder receives measureName as the single message parameter.
		super("Trying to add a new post-processed measure but measure name already exists : {0}", measureName);
	}
	
	/**
	 * Constructor
	 */
	public DuplicateMeasureNameException() {
		super();
	}
}
