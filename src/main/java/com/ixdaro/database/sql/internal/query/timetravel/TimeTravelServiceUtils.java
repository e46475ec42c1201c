/*
 * Static helpers for time travel services: one gathers the named external tables behind a schema's
 * tables, the other checks that all those tables share one value of a property and returns it.
 */
package com.ixdaro.database.sql.internal.query.timetravel;

import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.List;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Utility methods for timetravel services.
 */
public class TimeTravelServiceUtils {
	
	private TimeTravelServiceUtils() {}
	
	public static String extractProperty(List<NamedExternalTable> externalTables, Function<NamedExternalTable, String> propertyExtractor, String propertyName) {
		final Set<String> properties = externalTables.stream()
				.map(propertyExtractor)
				.collect(Collectors.toSet());
		
		// An empty table list also fails here, since its set has size 0; equal values collapse, so
		// three tables with one value give size 1.
		if (properties.size() != 1) {
			throw new IxdaRoRuntimeException("All the external tables should have the same " + propertyName + ", but found " + properties);
		}
		
		return properties.iterator().next();
	}

	/**
	 * Tables whose external table is not a NamedExternalTable are skipped; the returned list is
	 * unmodifiable.
	 */
	public static List<NamedExternalTable> extractTableNames(SqlDataSchema schema) {
		return schema.getTables().values().stream()
				.map(ISqlDataTable::getExternalTable)
				.filter(NamedExternalTable.class::isInstance)
				.map(NamedExternalTable.class::cast)
				.collect(Collectors.toUnmodifiableList());
	}
}
