package com.ixdaro.database.composite.private_;

import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Very basic implementation of {@link IDatabaseSchema} required for the
 * {@link com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion CompositeDatabase}. Only methods
 * required to execute basic queries (like
 * {@link com.ixdaro.database.composite.private_.CompositeStatisticsQueryRunner#getTablesStatistics()
 * getTablesStatistics}) will be implemented.
 *
 */
public class CompositeDatabaseSchema implements IDatabaseSchema {

	private final IDatabaseSchema localSchema;
	private final IDatabaseSchema externalSchema;
	private final DatabaseId databaseId;

	@Override
	public Map<String, ? extends IDataTable> getTables() {
		// Local tables are streamed first, then external ones. Collectors.toMap throws
		// IllegalStateException on a repeated name, so a table name must not appear in both
		// schemas.
		return Stream.of(this.localSchema, this.externalSchema)
				.flatMap(s -> s.getTables().values().stream())
				.collect(Collectors.toMap(IDataTable::getName, Function.identity()));
	}

	@Override
	public List<? extends ITableJoin> getJoins() {
		// Joins of both schemas are concatenated, local first, without removing duplicates.
		return Stream.of(this.localSchema, this.externalSchema).map(IDatabaseSchema::getJoins).flatMap(Collection::stream)
				.collect(Collectors.toList());
	}

	@Override
	public DatabaseId getDatabaseId() {
		return this.databaseId;
	}

	/**
	 * Always true, whatever the two schemas contain, because this schema always includes the
	 * external one.
	 */
	@Override
	public boolean hasExternalTable() {
		return true;
	}

	/**
	 * Constructor for {@link CompositeDatabaseSchema}.
	 *
	 * @param localSchema       the schema of the local distributed database.
	 * @param externalSchema    the schema of the external database.
	 * @param databaseId        the id of the composite database.
	 */
	public CompositeDatabaseSchema(IDatabaseSchema localSchema, IDatabaseSchema externalSchema, DatabaseId databaseId) {

		this.localSchema = localSchema;
		this.externalSchema = externalSchema;
		this.databaseId = databaseId;
	}

}
