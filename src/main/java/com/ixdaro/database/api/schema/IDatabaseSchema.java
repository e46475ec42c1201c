package com.ixdaro.database.api.schema;

import java.util.Collection;
import java.util.Map;

/**
 * The schema of a database: its tables and the joins between them.
 */
public interface IDatabaseSchema {

	/**
	 * Returns the tables, by name.
	 *
	 * @return the tables
	 */
	Map<String, ? extends IDataTable> getTables();

	/**
	 * Returns the joins between the tables.
	 *
	 * @return the joins
	 */
	Collection<? extends ITableJoin> getJoins();

	/**
	 * Returns the id of the database of this schema.
	 *
	 * @return the database id
	 */
	DatabaseId getDatabaseId();

	/**
	 * Tells whether some tables of this schema are tables of an external database.
	 *
	 * @return true if the schema has an external table
	 */
	boolean hasExternalTable();
}
