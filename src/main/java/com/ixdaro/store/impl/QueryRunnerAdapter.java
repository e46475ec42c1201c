/*
 * Adapts one datastore version to the internal query runner contract by routing each query kind to
 * a datastore helper or runner built on that version. Get-by-key, list, distinct and aggregate
 * queries each come in a plain and a prepared form. The prepared forms return a builder stage that
 * still needs parameter values before it can run. Among the query methods, only the plain distinct
 * query calls the resolver check here. The statistics runner checks its table or field through the
 * resolver before reading sizes, and every runner reads the same version given at construction.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.GetByKeyQuery;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IGetByKeyQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IPreparedGetByKeyQuery;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IStatisticsQueryRunner;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.query.PartitionStatistics;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.DatabaseUtils;
import com.ixdaro.database.commons.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.datastore.private_.query.DatastoreQueryRunner;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreVersion;
import com.selsaren.store.impl.DatastoreVersion;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.impl.DatastoreQueryHelper;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

/** The implementation wrapping a datastore version to access. */
public class QueryRunnerAdapter implements IInternalQueryRunner {

  /**
   * Used to check that tables and fields exist; in the statistics methods its return values are
   * discarded and only its checking effect matters.
   */
  private final IDatabaseSchemaEntityResolver databaseResolver;
  /**
   * Single version that all runners and statistics read from, supplying the schema, query runner
   * and query manager.
   */
  private final DatastoreVersion datastoreVersion;

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(GetByKeyQuery query) {
    // A new helper is built on each call and then continues with the plain query.
    return new DatastoreGetByKeyQueryHelper(this.datastoreVersion).continueWithQuery(query);
  }

  @Override
  public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(IPreparedGetByKeyQuery query) {
    // Prepared queries go through a static conversion instead of a helper instance.
    return DatastoreGetByKeyQueryHelper.toRunner(this.datastoreVersion, query);
  }

  @Override
  public IListQueryBuilder.IListQueryRunner listQuery(ListQuery query) {
    // A new datastore query runner is built on this version for each list query.
    return new DatastoreQueryRunner(this.datastoreVersion).listQuery(query);
  }

  @Override
  public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(
      IPreparedListQuery query) {
    return new DatastoreQueryRunner(this.datastoreVersion).listQuery(query);
  }

  /**
   * Only distinct query that is checked against the resolver before it is converted.
   */
  @Override
  public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(DistinctQuery query) {
    // The check runs first, so the record query below is built only from a query that passed it.
    DatabaseUtils.checkQuery(query, this.databaseResolver);
    final IRecordQuery recordQuery = DatastoreDistinctQueryRunner.toRecordQuery(query);
    // The query manager's result dictionaries for this same record query are passed along with the
    // runner.
    return DatastoreDistinctQueryRunner.toQueryRunner(
        this.datastoreVersion.getDatastoreQueryRunner(),
        recordQuery,
        this.datastoreVersion.getDatastoreQueryManager().getResultDictionaries(recordQuery));
  }

  @Override
  public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner>
      distinctQuery(IPreparedDistinctQuery query) {
    // Prepared distinct queries skip the check and conversion; values are supplied later through
    // the returned stage.
    return DatastoreDistinctQueryRunner.toPreparedQueryRunner(
        this.datastoreVersion.getDatastoreQueryRunner(), query);
  }

  @Override
  public int getMaxPartitionId(IPreparedAggregateQuery query) {
    // The base table of the aggregate query selects the store; a store with partitions 0 to 3
    // gives 3.
    final String storeName = query.getQuery().getBaseTable();
    return this.datastoreVersion.getSchema().getStore(storeName).getMaxPartitionId();
  }

  @Override
  public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query) {
    // Each call builds a new helper that is given the schema's query metadata.
    return new DatastoreAggregateQueryHelper(
            this.datastoreVersion, this.datastoreVersion.getSchema().getQueryMetadata())
        .continueWithQuery(query);
  }

  @Override
  public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner>
      aggregateQuery(IPreparedAggregateQuery query) {
    // The anonymous runner is resumed through continueWith once parameter values are bound,
    // receiving the query and the parameter map.
    return new ANeedValueAggregateQueryRunner(query.getQuery()) {
      @Override
      protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
          AggregateQuery query,
          Map<String, Object> parameters) {
        // Each resumed run builds a new helper from the enclosing adapter's version.
        return new DatastoreAggregateQueryHelper(
            QueryRunnerAdapter.this.datastoreVersion,
            QueryRunnerAdapter.this.datastoreVersion.getSchema().getQueryMetadata())
            .continueWithQuery(query, parameters);
      }
    };
  }

  @Override
  public IStatisticsQueryRunner statistics() {
    return new IStatisticsQueryRunner() {
      @Override
      public long computeTableSize(final String tableName) {
        // Ensure argument exists.
        QueryRunnerAdapter.this.databaseResolver.getTable(tableName);
        // The size is read by StoreUtils from the store version that has this name.
        return StoreUtils.getSize(
            QueryRunnerAdapter.this.datastoreVersion.getSchema().getStore(tableName));
      }

      @Override
      public long estimateColumnCardinality(final StoreField tableField) {
        // Ensure argument exists.
        QueryRunnerAdapter.this.databaseResolver.getField(tableField);

        final IDictionary<Object> dictionary =
            QueryRunnerAdapter.this.datastoreVersion.getSchema().getDictionaries()
                .getDictionary(tableField);

        // When the field has a dictionary, its size is returned as the cardinality and no records
        // are read.
        if (dictionary != null) {
          return dictionary.size();
        }

        // Without a dictionary, the distinct values of the field are selected from the store and
        // counted.
        final Set<Object> members = DatastoreQueryHelper
            .selectDistinct(
                QueryRunnerAdapter.this.datastoreVersion,
                tableField.getStore(),
                tableField.getName());

        return members.size();
      }

      @Override
      public Map<String, List<PartitionStatistics>> getTablesStatistics() {
        // One entry per store name in the metadata, keyed by that name; Collectors.toMap throws if
        // a name appears twice.
        final Map<String, List<PartitionStatistics>> statistics
            = QueryRunnerAdapter.this.datastoreVersion.getSchema()
            .getMetadata()
            .getStoreNames()
            .stream()
            .collect(Collectors.toMap(
                Function.identity(),
                this::getSingleTableStatistics));

        return statistics;
      }

      // Builds one statistics entry for each partition that is collected from the store.
      private List<PartitionStatistics> getSingleTableStatistics(final String storeName) {
        final IStoreVersion store = QueryRunnerAdapter.this.datastoreVersion
            .getSchema()
            .getStore(storeName);
        // Partition sizes are widened to long and indexed by partition id.
        final long[] sizes = Arrays.stream(StoreUtils.getPartitionSizes(store))
            .asLongStream()
            .toArray();
        // One size per id from 0 to the maximum, so a maximum id of 3 needs 4 sizes.
        assert sizes.length == store.getMaxPartitionId() + 1;

        // Partitions up to the maximum id are gathered through the store's getPartition.
        final List<IStorePartitionView> storePartitions =
            IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);

        // Each entry pairs the partition id with its size from the array and its record count.
        return storePartitions
            .stream()
            .map(p -> new PartitionStatistics(
                p.getPartitionId(),
                sizes[p.getPartitionId()],
                p.getRecords().size()))
            .collect(Collectors.toList());
      }
    };
  }

  /**
   * Constructor.
   *
   * @param databaseResolver Database resolver used for validation
   * @param datastoreVersion Version to query
   */
  public QueryRunnerAdapter(IDatabaseSchemaEntityResolver databaseResolver, DatastoreVersion datastoreVersion) {
    // Both references are kept as given and shared by every runner this adapter creates later.
    this.databaseResolver = databaseResolver;
    this.datastoreVersion = datastoreVersion;
  }
}
