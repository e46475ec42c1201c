package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.NamedExternalTable;

import java.util.Map;

/**
 * Contains the version associated to each table of the database defined by the schema.
 */
public class TimeTravelTableVersionInformation {
	/**
	 * The map is kept as passed in, so later changes to it show through the getter.
	 */
	private final Map<NamedExternalTable, Integer> versionPerTable;

	public TimeTravelTableVersionInformation(Map<NamedExternalTable, Integer> versionPerTable) {
		this.versionPerTable = versionPerTable;
	}

	public Map<NamedExternalTable, Integer> getVersionPerTable() {
		return this.versionPerTable;
	}
}
