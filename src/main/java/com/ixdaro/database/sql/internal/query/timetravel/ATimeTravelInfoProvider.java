package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.SqlDataSchema;

/**
 * Class providing some basic common attributes for time travel providers
 */
public abstract class ATimeTravelInfoProvider implements ITimeTravelService {

	/** The used Schema */
	protected SqlDataSchema schema;

	/**
	 * Subclasses read this schema to list the external tables they ask the database about.
	 */
	protected ATimeTravelInfoProvider(SqlDataSchema schema) {
		this.schema = schema;
	}
}
