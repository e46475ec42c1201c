package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import lombok.Value;

/**
 * A column of the result of the SQL query, read by its label.
 */
@Value
public class SqlResultColumn {

	/** The label of the column in the result. */
	SanitizedColumnIdentifier reference;
}
