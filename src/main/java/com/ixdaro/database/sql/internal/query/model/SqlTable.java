package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;

import lombok.Value;

/**
 * A table of the schema read by a SQL query, under an alias.
 */
@Value
public class SqlTable implements ISqlView {

	/** The table. */
	ISqlDataTable table;
	/** The alias of the table in the query. */
	SanitizedTableIdentifier alias;
}
