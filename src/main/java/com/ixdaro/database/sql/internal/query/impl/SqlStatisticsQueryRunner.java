package com.ixdaro.database.sql.internal.query.impl;

import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.DatabaseStatisticsQueryUtil;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;

import java.util.List;
import java.util.Map;

/**
 * Statistics of the tables of a SQL database version, computed by aggregate queries run on the
 * database.
 */
public class SqlStatisticsQueryRunner implements IStatisticsQueryRunner {

	/** The version the statistics are computed on. */
	protected final ASqlDataVersion version;

	/**
	 * @param version the version the statistics are computed on
	 */
	public SqlStatisticsQueryRunner(final ASqlDataVersion version) {
		this.version = version;
	}

	@Override
	public long computeTableSize(final String tableName) {
		return DatabaseStatisticsQueryUtil.naiveComputeTableSize(
				this.version.getQueryManager(), this.version.getQueryRunner(), tableName);
	}

	/**
	 * Counts the distinct values of the column, as the number of groups of an aggregate query
	 * grouping on it.
	 */
	@Override
	public long estimateColumnCardinality(final StoreField tableField) {
		return DatabaseStatisticsQueryUtil.naiveEstimateDictionarizedColumnCardinality(
				this.version.getQueryManager(), this.version.getQueryRunner(), tableField);
	}

	@Override
	public Map<String, List<PartitionStatistics>> getTablesStatistics() {
		return DatabaseStatisticsQueryUtil.getTablesStatistics(this.version);
	}
}
