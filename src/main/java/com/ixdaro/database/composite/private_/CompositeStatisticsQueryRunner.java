package com.ixdaro.database.composite.private_;

import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Statistics query runner implementation for the
 * {@link com.ixdaro.database.composite.internal.version.CompositeDatabaseVersion CompositeDatabase}.
 *
 */
public class CompositeStatisticsQueryRunner implements IStatisticsQueryRunner {

	/** Database version to use for the queries. */
	private final CompositeDatabaseVersion databaseVersion;
	/** Statistics query runner for local distributed store. */
	private final IStatisticsQueryRunner localStatisticsQueryRunner;
	/** Statistics query runner for external store. */
	private final IStatisticsQueryRunner externalStatisticsQueryRunner;

	@Override
	public long computeTableSize(final String tableName) {
		return getCorrespondingQueryRunner(tableName).computeTableSize(tableName);
	}

	@Override
	public long estimateColumnCardinality(final StoreField tableField) {
		// The field's store name selects the runner.
		return getCorrespondingQueryRunner(tableField.getStore()).estimateColumnCardinality(tableField);
	}

	/**
	 * Single-table statistics go to whichever underlying database owns the table.
	 * getTablesStatistics instead queries both stores and merges the results.
	 */
	private IStatisticsQueryRunner getCorrespondingQueryRunner(final String tableName) {
		return this.databaseVersion.getUnderlyingVersion(tableName)
				.getQueryRunner()
				.statistics();
	}

	@Override
	public Map<String, List<PartitionStatistics>> getTablesStatistics() {
		final Map<String, List<PartitionStatistics>> localTableStatistics =
				this.localStatisticsQueryRunner.getTablesStatistics();
		final Map<String, List<PartitionStatistics>> externalTableStatistics =
				this.externalStatisticsQueryRunner.getTablesStatistics();

		final Map<String, List<PartitionStatistics>> mergedTableStatistics = new HashMap<>();
		mergedTableStatistics.putAll(localTableStatistics);
		// External statistics are added after local ones, so for a table name present in both maps
		// the external entry replaces the local one.
		mergedTableStatistics.putAll(externalTableStatistics);

		// Every schema table must have statistics, and no statistics entry may name a table
		// outside the schema. A missing or extra name fails the whole call instead of returning
		// partial results. If both runners return empty maps, the check passes only when the
		// schema has no tables.
		if (!this.databaseVersion.getEntityResolver()
				.getSchema()
				.getTables()
				.keySet()
				.equals(mergedTableStatistics.keySet())) {
			throw new IxdaRoRuntimeException(
					"Internal error",
					new IllegalStateException("The composite database statistics do not match its schema")
			);
		}

		return mergedTableStatistics;
	}

	/**
	 * Constructor.
	 *
	 * @param databaseVersion               version of the database to use in the queries.
	 * @param localStatisticsQueryRunner    statistics query runner to use for the local store.
	 * @param externalStatisticsQueryRunner statistics query runner to use for the external store.
	 */
	public CompositeStatisticsQueryRunner(
			final CompositeDatabaseVersion databaseVersion,
			final IStatisticsQueryRunner localStatisticsQueryRunner,
			final IStatisticsQueryRunner externalStatisticsQueryRunner) {
		this.databaseVersion = databaseVersion;
		this.localStatisticsQueryRunner = localStatisticsQueryRunner;
		this.externalStatisticsQueryRunner = externalStatisticsQueryRunner;
	}

}
