package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import lombok.Value;

/**
 * Identifies a column selected by a resolved SQL query, before the query is optimized.
 */
@Value
public class SqlColumnReference {

	/** The identifier of the column. */
	SanitizedColumnIdentifier identifier;
}
