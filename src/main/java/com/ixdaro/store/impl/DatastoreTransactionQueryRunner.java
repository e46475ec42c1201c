/*
 * Answers get-by-key, list and aggregate queries on a multi-version datastore so that they see a
 * store's open transaction when there is one, and its most recent version otherwise. Get-by-key
 * queries are compiled with the base table's store metadata and dictionaries, then bound to this
 * schema in transactional form. List queries go to the transaction query runner delegate.
 * Aggregate queries run through a helper that reads stores via the nested
 * DatastoreTransactionView, which chooses between transaction content and the latest version at
 * each store and partition lookup. Each statistic first flushes the transactions of the stores it
 * reads, then takes sizes, dictionary sizes or per-partition figures through that same view.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.AliasedField;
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
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.query.ANeedValueAggregateQueryRunner;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.store.IDatastoreView;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.dic.IDictionary;
import com.selsaren.fwk.services.NotImplementedException;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.IMultiVersionDatastoreSchema;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IMultiVersionStorePartition;
import com.selsaren.store.IStore;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionTransaction;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.IStoreTransaction;
import com.selsaren.store.impl.StoreUtils;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ITransactionQueryRunner;
import com.selsaren.store.query.impl.CompiledGetByKey;
import com.selsaren.store.query.impl.DatastoreQueryHelper;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.store.ref.IReferenceMetadata;

import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.RequiredArgsConstructor;

/**
 * Queries run on a {@link IMultiVersionDatastoreSchema datastore in transactional mode}.
 */
public class DatastoreTransactionQueryRunner implements IInternalQueryRunner {

    /**
     * Sole source for store lookups, store ids and transaction flushing; the nested view and every
     * statistic below read it.
     */
    private final IMultiVersionDatastoreSchema schema;
    /**
     * Receives list queries, prepared or not, exactly as passed in; no other query kind uses it.
     */
    private final ITransactionQueryRunner transactionQueryRunner;
    /**
     * Fetched from the schema once in the constructor instead of on each query; it supplies store
     * metadata, field indexes and dictionaries for get-by-key compilation, aggregation and
     * statistics.
     */
    private final IDatastoreSchemaQueryMetadata queryMetadata;

    /**
     * One instance serves all aggregate queries and statistics calls; it holds only the schema and
     * makes the transaction-or-version choice again at every store lookup, so nothing goes stale
     * between calls.
     */
    private final DatastoreTransactionView datastoreTransactionView;

    /**
     * Constructor.
     *
     * @param schema                   The {@link IMultiVersionDatastoreSchema datastore} to query.
     * @param transactionQueryRunner The {@link ITransactionQueryRunner query runner} delegate.
     */
    public DatastoreTransactionQueryRunner(final IMultiVersionDatastoreSchema schema,
                                           final ITransactionQueryRunner transactionQueryRunner) {
        this.schema = schema;
        this.transactionQueryRunner = transactionQueryRunner;
        this.queryMetadata = this.schema.getQueryMetadata();
        this.datastoreTransactionView = new DatastoreTransactionView(this.schema);
    }

    @Override
    public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final GetByKeyQuery query) {
        // Store metadata and the dictionary provider are both looked up by the query's base table,
        // then wrapped in a CompiledGetByKey and passed to the prepared overload, so both
        // overloads end in the same transactional conversion.
        final IStoreMetadata store = this.queryMetadata.getMetadata().getStoreMetadata(query.getBaseTable());
        final IDictionaryProvider dictionaries = this.queryMetadata.getDictionaries().getStoreDictionaries(query.getBaseTable());
        return this.getByKeyQuery(new CompiledGetByKey(this.schema, store, dictionaries, query));
    }

    @Override
    public IGetByKeyQueryBuilder.INeedDictionarizedValues getByKeyQuery(final IPreparedGetByKeyQuery query) {
        // The cast requires the prepared query to be a CompiledGetByKey; any other implementation
        // fails here with ClassCastException. toTransactionalGetByKey binds the compiled query to
        // this schema before the builder asks for values.
        return new DatastoreTransactionGetByKeyQueryBuilder(((CompiledGetByKey) query).toTransactionalGetByKey(this.schema));
    }

    @Override
    public IListQueryBuilder.IListQueryRunner listQuery(final ListQuery query) {
        // Unprepared list queries are turned into a runner by DatastoreListQueryRunner over the
        // transaction delegate; neither the schema nor the transaction view of this class is
        // involved.
        return DatastoreListQueryRunner.toRunner(
                this.transactionQueryRunner,
                query
        );
    }

    @Override
    public IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQuery(final IPreparedListQuery query) {
        // The prepared form returns a builder that still needs values; the runner comes only once
        // the caller supplies them.
        return DatastoreListQueryRunner.toPreparedQueryBuilder(
                this.transactionQueryRunner,
                query
        );
    }

    @Override
    public IDistinctQueryBuilder.IDistinctQueryRunner distinctQuery(final DistinctQuery query) {
        throw new NotImplementedException("TODO");
    }

    @Override
    public IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> distinctQuery(IPreparedDistinctQuery query) {
        throw new NotImplementedException("TODO");
    }

    @Override
    public int getMaxPartitionId(IPreparedAggregateQuery query) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IAggregateQueryBuilder.IAggregateQueryRunner aggregateQuery(AggregateQuery query) {
        // A new helper is made per call, built on the shared transaction view and query metadata,
        // so the aggregation reads the uncommitted content of any store with an open transaction.
        return new DatastoreAggregateQueryHelper(
                this.datastoreTransactionView,
                this.queryMetadata).continueWithQuery(query);
    }

    @Override
    public IAggregateQueryBuilder.INeedValues<IAggregateQueryBuilder.IAggregateQueryRunner> aggregateQuery(IPreparedAggregateQuery query) {
        // The anonymous subclass puts off building the runner until the caller gives parameter
        // values; continueWith then gets the query plus the parameter map and runs it the same way
        // as the unprepared overload.
        return new ANeedValueAggregateQueryRunner(query.getQuery()) {
            @Override
            protected IAggregateQueryBuilder.IAggregateQueryRunner continueWith(
                    AggregateQuery query,
                    Map<String, Object> parameters) {
                return new DatastoreAggregateQueryHelper(
                        datastoreTransactionView,
                        queryMetadata
                ).continueWithQuery(query, parameters);
            }
        };
    }

    @Override
    public IStatisticsQueryRunner statistics() {
        // Every call returns a new anonymous runner. Each public statistic flushes the
        // transactions of the stores it reads before reading them, so the figures are taken after
        // that flush rather than from earlier state.
        return new IStatisticsQueryRunner() {
            @Override
            public long computeTableSize(String tableName) {
                // Only the requested table is flushed; its size is then read from the view,
                // meaning the open transaction if one exists, else the latest version.
                flush(List.of(tableName));
                return StoreUtils.getSize(datastoreTransactionView.getStore(tableName));
            }

            @Override
            public long estimateColumnCardinality(StoreField tableField) {
                flush(List.of(tableField.getStore()));
                // The field index comes from the store metadata by store and field name, and picks
                // that column's dictionary. When the column is dictionarized, the dictionary's
                // size is returned directly as the estimate.
                final int fieldId = queryMetadata.getMetadata().getFieldIndex(
                        tableField.getStore(),
                        tableField.getName());
                final IDictionary<?> dictionary = datastoreTransactionView
                        .getStore(tableField.getStore())
                        .getDictionaryProvider()
                        .getDictionary(fieldId);
                if (dictionary != null) {
                    return dictionary.size();
                } else {
                    return estimateUndictionarizedColumnCardinality(tableField);
                }
            }

            private long estimateUndictionarizedColumnCardinality(final StoreField tableField) {
                final DistinctQuery query = DistinctQuery.builder()
                        .baseTable(tableField.getStore())
                        .fields(List.of(AliasedField.fromFieldName(tableField.getName())))
                        .condition(BaseConditions.TRUE)
                        .build();
                try (final ICursor cursor = distinctQuery(query).run()) {
                    return DatastoreQueryHelper.getCursorSize(cursor);
                }
            }

            @Override
            public Map<String, List<PartitionStatistics>> getTablesStatistics() {
                // Every store in the schema is flushed in one call, then a map is built from each
                // store name to its per-partition statistics; Collectors.toMap throws
                // IllegalStateException if two entries share a name.
                flush(schema.getMetadata().getStoreNames());
                return schema.getMetadata()
                        .getStoreNames()
                        .stream()
                        .collect(Collectors.toMap(
                                Function.identity(),
                                datastoreTransactionView::getSingleTableStatistics
                        ));
            }

            private void flush(final Collection<String> tableNames) {
                // Store names are turned into store ids before flushing, since
                // flushStoresTransactions takes ids.
                schema.flushStoresTransactions(schema.getStoreIds(tableNames));
            }
        };
    }

    /**
     * Provides transactional views on a datastore, or delegates to non-transactional views otherwise.
     */
    private static class DatastoreTransactionView implements IDatastoreView {

        private final IMultiVersionDatastoreSchema schema;

        @Override
        public IStorePartitionView getPartition(final String storeName, final int partitionId) {
            // The partition comes from whichever object getStore picks, so it is a transaction
            // partition only when the store has an open transaction.
            return this.getStore(storeName).getPartition(partitionId);
        }

        @Override
        public List<IStorePartitionView> getPartitions(final String storeName) {
            final IStore<?> store = this.getStore(storeName);
            // The store's max partition id and its getPartition lookup go to collectPartitions, so
            // the list follows the same transaction-or-version choice as getStore.
            return IDatastoreView.collectPartitions(store.getMaxPartitionId(), store::getPartition);
        }

        private List<PartitionStatistics> getSingleTableStatistics(final String storeName) {
            final IStore<?> store = this.getStore(storeName);
            // Partition sizes come as an int array indexed by partition id and are widened to
            // longs; the array length fixes the highest id used, for example a length of 4 gives
            // max id 3.
            final long[] sizes = Arrays.stream(StoreUtils.getPartitionSizes(store))
                    .asLongStream()
                    .toArray();
            // sizes[p.getPartitionId()] works because partitions are collected up to sizes.length
            // - 1 by their id. Each statistic pairs that size with the size of the partition's
            // records object.
            return IDatastoreView.collectPartitions(sizes.length - 1, store::getPartition)
                    .stream()
                    .map(p -> new PartitionStatistics(
                            p.getPartitionId(),
                            sizes[p.getPartitionId()],
                            p.getRecords().size())).collect(Collectors.toList());
        }

        /**
         * Decided per call: a store with an open transaction is wrapped in a StoreTransactionView
         * exposing uncommitted content; a store without one returns its most recent version.
         */
        private IStore<? extends IStorePartitionView> getStore(final String storeName) {
            final IMultiVersionStore mvStore = schema.getStore(storeName);
            final IStoreTransaction storeTransaction = mvStore.getTransaction();
            if (storeTransaction != null) {
                return new StoreTransactionView(storeTransaction);
            } else {
                return mvStore.getMostRecentVersion();
            }
        }

        /**
         * Constructor.
         *
         * @param schema The {@link IMultiVersionDatastoreSchema} to provide views on.
         */
        public DatastoreTransactionView(final IMultiVersionDatastoreSchema schema) {
            this.schema = schema;
        }

        /**
         * A view of a store transaction considered as a kind of non-mutable store providing access to uncommitted
         * content.
         * <p>
         *     Delegates all calls to an underlying {@link IStoreTransaction}.
         * </p>
         */
        @RequiredArgsConstructor
        private static class StoreTransactionView implements IStore<IStorePartitionView> {

            /**
             * Every method of this view forwards to this transaction; the view itself holds no
             * other state.
             */
            private final IStoreTransaction storeTransaction;

            @Override
            public IStoreMetadata getMetadata() {
                return this.storeTransaction.getMetadata();
            }

            @Override
            public int getMaxPartitionId() {
                return this.storeTransaction.getMaxPartitionId();
            }

            @Override
            public int getPartitionCount() {
                return this.storeTransaction.getPartitionCount();
            }

            @Override
            public IStorePartitionView getPartition(final int partitionId) {
                // A missing multi-version partition yields null, which callers must handle. A
                // store transaction can still expose partitions without their own transaction;
                // these fall back to the partition's most recent version.
                final IMultiVersionStorePartition multiVersionPartition = this.storeTransaction
                        .getMultiVersionPartition(partitionId);
                if (multiVersionPartition == null) {
                    return null;
                }
                final IStorePartitionTransaction transaction = multiVersionPartition
                        .getTransaction();
                return transaction != null ? transaction : multiVersionPartition
                        .getMostRecentVersion();
            }

            @Override
            public List<? extends IReferenceMetadata> getReferences() {
                return this.storeTransaction.getReferences();
            }

            @Override
            public IDictionaryProvider getDictionaryProvider() {
                return this.storeTransaction.getDictionaryProvider();
            }

        }

    }

}
