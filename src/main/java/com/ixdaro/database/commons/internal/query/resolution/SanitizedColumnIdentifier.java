package com.ixdaro.database.commons.internal.query.resolution;

import lombok.Value;

/** A sanitized identifier of a column in a generated SQL query. */
@Value
public class SanitizedColumnIdentifier implements ISanitizedIdentifier {

	/** The identifier, already sanitized. */
	String identifier;
}
