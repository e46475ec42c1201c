package com.ixdaro.database.sql.internal.schema;

import com.ixdaro.database.internal.schema.InternalAggregateTable;

import java.util.List;

import javax.annotation.Nullable;

import lombok.Data;

/** Component in charge of generating creation/feed SQL requests for {@link InternalAggregateTable}. */
public interface IAggregateTableSqlGenerator {

  /**
   * Generate the creation {@link AggregateTableSqlQueries} for the {@link InternalAggregateTable}.
   *
   * @param table The table to create.
   * @param auxiliaryInfos Infos related to where the table is initially stored.
   * @return queries to generate and populate the table.
   */
  AggregateTableSqlQueries generateCreationQueriesForAggregateTable(InternalAggregateTable table,
                                                                    AggregateTableSqlGeneratorInfo auxiliaryInfos);

  /** Infos related to the creation of the table and the feed of the aggregate. */
  @Data
  class AggregateTableSqlGeneratorInfo {

    /** Name of the databse. */
    @Nullable
    private final String targetDatabaseName;

    /** Name of the db-schema. */
    @Nullable
    private final String targetSchemaName;
  }

  /** Queries related to the population of an {@link InternalAggregateTable}. */
  @Data
  class AggregateTableSqlQueries {
    /**
     * Both statements must be non-null, because queries() passes them to List.of, which rejects
     * nulls.
     */
    private final String createTableSql;
    private final String feedTableSql;

    /** List of multi-column vectors fields in the underlying aggregate table. */
    private final List<String> multiColumnVectors;

    /**
     * The table is created before it is fed, so callers must run the statements in this order. The
     * returned list is immutable.
     */
    public List<String> queries() {
      return List.of(createTableSql, feedTableSql);
    }
  }
}
