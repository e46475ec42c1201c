package com.ixdaro.database.api.query;

import com.ixdaro.database.api.schema.StoreField;

import java.util.List;
import java.util.Map;

/** Runs the queries giving statistics on the tables of a database. */
public interface IStatisticsQueryRunner {

  /**
   * Computes the number of rows of a table.
   *
   * @param tableName the name of the table
   * @return the number of rows
   */
  long computeTableSize(String tableName);

  /**
   * Estimates the number of distinct values of a field.
   *
   * @param tableField the field
   * @return the estimated number of distinct values
   * @throws CannotEstimateColumnCardinalityException if the database cannot estimate it
   */
  long estimateColumnCardinality(StoreField tableField);

  /**
   * Gives the statistics of the partitions of every table.
   *
   * @return the statistics of the partitions, by table name
   */
  Map<String, List<PartitionStatistics>> getTablesStatistics();

  /** Thrown when the cardinality of a column cannot be estimated. */
  class CannotEstimateColumnCardinalityException extends RuntimeException {

    private static final long serialVersionUID = 60_000L;

    /**
     * Constructor.
     *
     * @param message the reason
     */
    public CannotEstimateColumnCardinalityException(final String message) {
      super(message);
    }
  }
}
