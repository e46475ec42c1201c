package com.selsaren.store;

/**
 * Thrown when the configuration of a datastore, of one of its stores or of one of its fields is invalid.
 * It carries an action recommended to the user to fix the configuration.
 */
public class ConfigurationException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	/** The action recommended to fix the configuration */
	protected final String recommendedAction;

	/**
	 * Constructor.
	 *
	 * @param message the description of the configuration problem
	 * @param recommendedAction the action recommended to fix it
	 */
	public ConfigurationException(final String message, final String recommendedAction) {
		this(message, recommendedAction, null);
	}

	/**
	 * Constructor.
	 *
	 * @param message the description of the configuration problem
	 * @param recommendedAction the action recommended to fix it
	 * @param cause the cause of the problem
	 */
	public ConfigurationException(final String message, final String recommendedAction, final Throwable cause) {
		super(message, cause);
		this.recommendedAction = recommendedAction;
	}

	/**
	 * @return the action recommended to fix the configuration
	 */
	public String getRecommendedAction() {
		return this.recommendedAction;
	}

	@Override
	public String getMessage() {
		return this.recommendedAction == null
				? super.getMessage()
				: super.getMessage() + " Recommended action: " + this.recommendedAction;
	}

}
