package com.ixdaro.database.commons.internal.query.resolution;

import lombok.Value;

/** A sanitized identifier of a table in a generated SQL query. */
@Value
public class SanitizedTableIdentifier implements ISanitizedIdentifier {

	/** The identifier, already sanitized. */
	String identifier;
}
