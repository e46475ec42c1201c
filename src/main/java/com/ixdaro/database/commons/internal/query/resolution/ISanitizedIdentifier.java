package com.ixdaro.database.commons.internal.query.resolution;

/** An identifier already made safe for use in the SQL of the external database. */
public interface ISanitizedIdentifier {

	/**
	 * Returns the identifier.
	 *
	 * @return the sanitized identifier
	 */
	String getIdentifier();
}
