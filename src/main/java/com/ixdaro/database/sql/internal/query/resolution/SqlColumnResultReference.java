package com.ixdaro.database.sql.internal.query.resolution;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;

import lombok.Value;

/**
 * Identifies a column of the result of the SQL query that is run.
 */
@Value
public class SqlColumnResultReference {

	/** The label of the column in the result. */
	SanitizedColumnIdentifier resultColumn;
}
