package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPointAggregateStore;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.pivot.agg.IAggregateStore;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * This class holds static helper methods designed to be called with {@link IInternalDatabaseVersion} instances
 */
public class DatabaseStatisticsQueryUtil {
	/**
	 * This constructor ensures static class is not instantiated
	 */
	private DatabaseStatisticsQueryUtil() {
		// Not used
	}

	/**
	 * Naively estimate the cardinality of a dictionarized column by executing an aggregate query
	 * with one point per actual value present in the column
	 *
	 * @param queryManager The {@link IInternalQueryManager} instance to use for building the aggregate query
	 * @param queryRunner The {@link IInternalQueryRunner} instance to use for executing the query
	 * @param tableField The {@link StoreField} for which to compute cardinality
	 *
	 * @return The number of aggregate points, which should correspond to the actual number of different values stored in the column
	 */
	public static long naiveEstimateDictionarizedColumnCardinality(
			final IInternalQueryManager queryManager,
			final IInternalQueryRunner queryRunner,
			final StoreField tableField) {
		// A count grouped by the single field gives one point per distinct value. The count values
		// are ignored; only the number of points is used.
		final AggregateQuery query =
				queryManager
						.aggregateQuery()
						.forTable(tableField.getStore())
						.withoutCondition()
						.aggregate(AggregationUtil.count())
						.groupBy(AliasedField.fromFieldName(tableField.getName()))
						.toQuery();

		final IAggregateQueryResult result =
				queryRunner
						.aggregateQuery(query)
						.run();

		// All points are materialised, so the cost grows with the number of distinct values.
		return result.getPointAggregateStore().getPoints().size();
	}

	/**
	 * Naively estimate the size of a table by executing an aggregate query with 0 grouping statement,
	 * and taking the first row in the resulting aggregate store
	 *
	 * @param queryManager The {@link IInternalQueryManager} instance to use for building the query
	 * @param queryRunner The {@link IInternalQueryRunner} instance to use for executing the query
	 * @param tableName The name of the table for which to compute size
	 *
	 * @return The table contributors count
	 */
	public static long naiveComputeTableSize(
			final IInternalQueryManager queryManager,
			final IInternalQueryRunner queryRunner,
			final String tableName) {
		// groupBy with no fields gives at most one point, the overall count.
		final AggregateQuery query =
				queryManager
						.aggregateQuery()
						.forTable(tableName)
						.withoutCondition()
						.aggregate(AggregationUtil.count())
						.groupBy()
						.toQuery();

		final IAggregateQueryResult result =
				queryRunner
						.aggregateQuery(query)
						.run();

		// Reading the raw aggregate avoids any dictionary lookup.
		return extractFirstRowFirstColumnValue(result.getPointAggregateStore());
	}

	/**
	 * Naively extract the first value of an aggregate store that avoids cost of dictionaries lookup
	 *
	 * @param pointAggregateStore The {@link IPointAggregateStore} from which to extract value at [0][0]
	 * @return The value at [0][0] in the given {@link IPointAggregateStore}
	 */
	public static long extractFirstRowFirstColumnValue(final IPointAggregateStore pointAggregateStore) {
		// If the result is empty return 0 as size
		if (pointAggregateStore.getPoints().size() == 0) {
			// An empty table produces no point, so 0 is returned instead of reading a row that
			// does not exist.
			return 0L;
		}
		// This assumes the first measure of the first point is a long, as with the single count in
		// naiveComputeTableSize.
		return pointAggregateStore.getAggregates().readLong(0, 0);
	}

	/**
	 * Get a map linking the name of every table in the database to {@link PartitionStatistics} of said table. The
	 * {@link PartitionStatistics} are actually lists of {@link PartitionStatistics} as it is not guaranteed that the current
	 * database version contains only one partition per table in the future.
	 *
	 * @param version An {@link IInternalDatabaseVersion} instance
	 *
	 * @return The map containing one {@link PartitionStatistics} collection for each table in the given {@link IInternalDatabaseVersion}
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(final IInternalDatabaseVersion version) {
		return getTablesStatistics(version, tableName -> getSingleTableStatistics(version, tableName));
	}

	/**
	 * Get a map linking the name of every table in the database to {@link PartitionStatistics} of said table. The
	 * {@link PartitionStatistics} are actually lists of {@link PartitionStatistics} as it is not guaranteed that the current
	 * database version contains only one partition per table in the future.
	 *
	 * @param version An {@link IInternalDatabaseVersion} instance
	 * @param singleTableConstructor A lambda that builds in input a table name and get {@link PartitionStatistics} for each
	 *  						     partition of the table
	 *
	 * @return The map containing one {@link PartitionStatistics} collection for each table in the given {@link IInternalDatabaseVersion}
	 */
	public static Map<String, List<PartitionStatistics>> getTablesStatistics(
			final IInternalDatabaseVersion version,
			final Function<String, List<PartitionStatistics>> singleTableConstructor) {
		// Keys come from a key set, so toMap never sees duplicates. One query is run per table, in
		// sequence.
		return version
				.getEntityResolver()
				.getSchema()
				.getTables()
				.keySet()
				.stream()
				.collect(Collectors.toMap(
						Function.identity(),
						singleTableConstructor));
	}

	/**
	 * Get the {@link PartitionStatistics} of the partitions of a table.
	 *
	 * @param version An {@link IInternalDatabaseVersion} instance
	 * @param tableName The name of the table for which to compute statistics
	 *
	 * @return The {@link PartitionStatistics} of the given table
	 */
	public static List<PartitionStatistics> getSingleTableStatistics(
			final IInternalDatabaseVersion version,
			final String tableName) {
		final AggregateQuery query =
				version
						.getQueryManager()
						.aggregateQuery()
						.forTable(tableName)
						.withoutCondition()
						.aggregate()
						.groupBy()
						.toQuery();

		final IAggregateQueryResult queryResult =
				version
						.getQueryRunner()
						.aggregateQuery(query)
						.run();

		final IAggregateStore aggregates =
				queryResult
						.getPointAggregateStore()
						.getAggregates();

		// The count column is looked up by name, not by position.
		final int countIndex = aggregates.getColumnIndex("contributors.COUNT");

		if (queryResult.getPointAggregateStore().getPoints().size() == 0) {
			return List.of();
		}

		final long size = aggregates.getColumn(countIndex).readLong(0);

		// An empty table reports no partition statistics at all.
		if (size == 0L) {
			return List.of();
		}

		// The whole table is reported as a single entry.
		return List.of(new PartitionStatistics(0L, size, size));
	}

}
