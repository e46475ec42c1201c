package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;

import lombok.Value;

/**
 * A column of a sub query, or a column known only by its name.
 */
@Value
public class SqlQueryField implements ISqlField {

	/** The alias of the sub query or table. */
	SanitizedTableIdentifier tableAlias;
	/** The name of the column. */
	SanitizedColumnIdentifier column;
}
