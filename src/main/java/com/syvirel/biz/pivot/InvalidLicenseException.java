package com.syvirel.biz.pivot;

/**
 * Raised when an operation is refused because the license is not valid.
 */
public class InvalidLicenseException extends ActivePivotException {

	private static final long serialVersionUID = 1L;

	/**
	 * @param message the reason
	 */
	public InvalidLicenseException(String message) {
		super(message);
	}

}
