/*
 * Builds distinct-query runners by putting a distinct step on top of the list-query runners from
 * DatastoreListQueryRunner. The static factories turn a record query or a prepared query into a
 * dictionarized list runner plus a list of per-field dictionaries. Each adapter forwards its calls
 * to the list runner it wraps and passes along that same dictionaries list. Synchronous runs
 * convert the list cursor with DistinctCursorUtil and then close it. Asynchronous runs send
 * partition cursors to a CursorMergerAcceptor, which merges them on complete and applies the
 * distinct conversion once before passing the result on.
 */
package com.ixdaro.store.impl;

import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.query.IAsyncResultAcceptor;
import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.query.IPreparedDistinctQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.commons.internal.query.DistinctCursorUtil;
import com.ixdaro.database.internal.query.IInternalQueryRunner;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.IQueryRunner;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.MergeCursor;
import com.selsaren.store.record.impl.IDictionaryProvider;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeoutException;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Distinct query runner.
 * <br>It groups methods common to the distinct-query builders, built on top of the list-query runners.
 */
public class DatastoreDistinctQueryRunner {

    /**
     * Only the static factories and nested adapters are used, so no instance is ever needed.
     */
    private DatastoreDistinctQueryRunner() {
        // Prevent outside initialization
    }

    static IDistinctQueryBuilder.IDistinctQueryRunner toQueryRunner(IQueryRunner queryRunner, IRecordQuery query, IDictionaryProvider dictionaryProvider) {
        // One dictionary is fetched from the provider for each index produced over the selected
        // fields, in that order, so position i in the list pairs with index i.
        List<IDictionary<?>> dictionaries = StreamUtil.ofIndexes(query.getSelectedFields())
                .mapToObj(dictionaryProvider::getDictionary)
                .collect(Collectors.toList());
        // The list runner is switched to dictionarized values before it is wrapped, so the
        // distinct step receives dictionarized rows together with the dictionaries that go with
        // them.
        return new DistinctQueryRunnerAdapter(
                new DatastoreListQueryRunner.ListQueryRunnerAdapter(queryRunner.forQuery(query))
                        .withDictionarizedValues(),
                dictionaries);
    }

    static IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> toPreparedQueryRunner(
            IQueryRunner queryRunner, IPreparedDistinctQuery query) {
        final ICompiledQuery internalQuery = IInternalQueryRunner.cast(query, ICompiledQuery.class);
        final IQueryResultFormat resultFormat = internalQuery.getQueryResultFormat();
        // The list has exactly one entry per field of the dictionarized record format, and a field
        // without a dictionary gets null so later positions stay aligned; with three fields where
        // only the second has a dictionary, the list is [null, d, null].
        List<IDictionary<?>> dictionaries = IntStream.range(0, resultFormat.getDictionarizedRecordFormat().getFieldCount())
                .mapToObj(i -> {
                    String fieldName = resultFormat.getDictionarizedRecordFormat().getFieldName(i);
                    return resultFormat.getDictionary(fieldName).orElseGet(() -> null);
                })
                .collect(Collectors.toList());
        // Dictionarization is not applied here but in CompiledDistinctQueryRunnerAdapter, once
        // parameters have been bound.
        return new CompiledDistinctQueryRunnerAdapter(
                new DatastoreListQueryRunner.CompiledListQueryRunnerAdapter(queryRunner, internalQuery),
                dictionaries
        );
    }

    /**
     * Same conversion as DatastoreListQueryRunner.toRecordQuery: base table, condition, fields and
     * limit, with the default policy.
     */
    static IRecordQuery toRecordQuery(DistinctQuery query) {
        return new RecordQuery(
                query.getBaseTable(),
                query.getCondition(),
                query.getFields(),
                QueryManagerAdapter.DEFAULT_POLICY,
                query.getLimit());
    }

    /**
     * Wraps a list runner that already yields dictionarized values, because both construction
     * paths call withDictionarizedValues before building it.
     */
    private static class DistinctQueryRunnerAdapter implements IDistinctQueryBuilder.IDistinctQueryRunner {

        private final IListQueryBuilder.IListQueryRunner listQueryRunner;
        private final List<IDictionary<?>> dictionaries;

        public DistinctQueryRunnerAdapter(IListQueryBuilder.IListQueryRunner listQueryRunner, List<IDictionary<?>> dictionaries) {
            this.listQueryRunner = listQueryRunner;
            this.dictionaries = dictionaries;
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout withTimeout(Duration duration) {
            // The timeout is set on the list runner, and the dictionaries list is shared rather
            // than rebuilt.
            return new DistinctQueryRunnerWithTimeoutAdapter(listQueryRunner.withTimeout(duration), dictionaries);
        }

        @Override
        public ICursor run() {
            // The list cursor is closed as soon as the conversion returns or throws, so the caller
            // owns only the distinct cursor.
            try (ICursor listCursor = listQueryRunner.run()) {
                return DistinctCursorUtil.toDistinctRecordCursor(listCursor, dictionaries);
            }
        }

        @Override
        public ICursor runCurrentThread() {
            // Same as run, except that the list query executes on the calling thread.
            try (ICursor listCursor = listQueryRunner.runCurrentThread()) {
                return DistinctCursorUtil.toDistinctRecordCursor(listCursor, dictionaries);
            }
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
            // Partition cursors are collected by the merger, so the distinct conversion runs once
            // over the merged result rather than once per partition.
            final CursorMergerAcceptor mergerAcceptor = new CursorMergerAcceptor(acceptor, dictionaries);
            final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunnerWithAcceptor
                    = listQueryRunner.withAcceptor(mergerAcceptor);
            return new DistinctQueryRunnerWithAcceptor(listQueryRunnerWithAcceptor);
        }
    }

    /**
     * Pure delegation: the distinct work happens during the callbacks of the CursorMergerAcceptor
     * that was handed to the wrapped list builder.
     */
    private static class DistinctQueryRunnerWithAcceptor implements IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor {

        private final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunner;

        public DistinctQueryRunnerWithAcceptor(IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunner) {
            this.listQueryRunner = listQueryRunner;
        }

        @Override
        public ICompletionSync run() {
            return listQueryRunner.run();
        }

        @Override
        public void runAsync(CountedCompleter<?> completer) {
            listQueryRunner.runAsync(completer);
        }

    }

    static class DistinctQueryRunnerWithTimeoutAdapter implements IDistinctQueryBuilder.IDistinctQueryRunnerWithTimeout {

        private final IListQueryBuilder.IListQueryRunnerWithTimeout listQueryRunner;
        private final List<IDictionary<?>> dictionaries;

        public DistinctQueryRunnerWithTimeoutAdapter(IListQueryBuilder.IListQueryRunnerWithTimeout listQueryRunner,
                                                     List<IDictionary<?>> dictionaries) {
            this.listQueryRunner = listQueryRunner;
            this.dictionaries = dictionaries;
        }

        @Override
        public ICursor run() throws TimeoutException {
            // The cursor is obtained outside the try, so a TimeoutException leaves nothing to
            // close.
            ICursor cursor = listQueryRunner.run();
            try (ICursor listCursor = cursor) {
                return DistinctCursorUtil.toDistinctRecordCursor(listCursor, dictionaries);
            }
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor withAcceptor(IAsyncResultAcceptor<ICursor> acceptor) {
            final CursorMergerAcceptor mergerAcceptor = new CursorMergerAcceptor(acceptor, dictionaries);
            final IListQueryBuilder.IListQueryBuilderWithAcceptor listQueryRunnerWithAcceptor
                    = listQueryRunner.withAcceptor(mergerAcceptor);
            return new DistinctQueryRunnerWithAcceptor(listQueryRunnerWithAcceptor);
        }
    }

    /**
     * Each parameter binding yields a fresh DistinctQueryRunnerAdapter over a dictionarized list
     * runner, and every one of them shares this adapter's dictionaries list.
     */
    static class CompiledDistinctQueryRunnerAdapter implements IDistinctQueryBuilder.INeedValues<IDistinctQueryBuilder.IDistinctQueryRunner> {

        private final IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQueryBuilder;
        private final List<IDictionary<?>> dictionaries;

        public CompiledDistinctQueryRunnerAdapter(IListQueryBuilder.INeedValues<IListQueryBuilder.IListQueryRunner> listQueryBuilder, List<IDictionary<?>> dictionaries) {
            this.listQueryBuilder = listQueryBuilder;
            this.dictionaries = dictionaries;
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryRunner withoutParameters() {
            return new DistinctQueryRunnerAdapter(listQueryBuilder.withoutParameters()
                    .withDictionarizedValues(),
                    dictionaries);
        }

        @Override
        public IDistinctQueryBuilder.IDistinctQueryRunner withParameters(Map<String, Object> parameters) {
            // Named parameters are validated in the wrapped CompiledListQueryRunnerAdapter before
            // its list runner is built.
            return new DistinctQueryRunnerAdapter(listQueryBuilder.withParameters(parameters)
                    .withDictionarizedValues(),
                    dictionaries);
        }
    }

    static class CursorMergerAcceptor implements IPartitionedResultAcceptor {

        /**
         * The list is synchronized so that concurrent onResult calls can each add their cursor;
         * arrival order, not partition id, decides the order in which cursors are merged.
         */
        private final List<ICursor> cursors = Collections.synchronizedList(new ArrayList<>());
        private final IAsyncResultAcceptor<ICursor> distinctAcceptor;
        private final List<IDictionary<?>> dictionaries;

        public CursorMergerAcceptor(IAsyncResultAcceptor<ICursor> distinctAcceptor, List<IDictionary<?>> dictionaries) {
            this.distinctAcceptor = distinctAcceptor;
            this.dictionaries = dictionaries;
        }

        @Override
        public void onResult(int partitionId, ICursor result) {
            // The partition id is ignored, and only the cursor is kept so it can be merged or
            // closed later.
            cursors.add(result);
        }

        @Override
        public void complete() {
            // toArray on the synchronized list copies it under the list's lock, giving a snapshot
            // of the cursors collected so far.
            final ICursor listCursor = new MergeCursor(cursors.toArray(new ICursor[0]));
            // Both cursors are closed once onResult returns, so the wrapped acceptor must consume
            // the cursor within that call.
            try (ICursor mergedCursor = listCursor;
                 ICursor cursor = DistinctCursorUtil.toDistinctRecordCursor(mergedCursor, dictionaries)) {
                distinctAcceptor.onResult(cursor);
            }
        }

        @Override
        public void completeExceptionally(Throwable ex) {
            // On failure the collected cursors are closed without being merged, and only the error
            // reaches the wrapped acceptor.
            try {
                // Iterating a synchronized list requires holding its lock, or a concurrent
                // onResult could break the loop with a ConcurrentModificationException.
                synchronized (cursors) {
                    for (ICursor collected : cursors) {
                        collected.close();
                    }
                }
            } finally {
                // Placed in finally so the error is still reported when closing a cursor throws.
                distinctAcceptor.completeExceptionally(ex);
            }
        }

    }
}
