/*
 * Turns an AggregateQuery into runnable form: it resolves dictionaries, projects the needed fields
 * into a record query, and compiles and submits that query against the datastore view. Results
 * flow through a CursorAggregator into the caller's partitioned acceptor. The blocking run() path
 * merges those partitions into one result. AggregateQueryRunnerAdapter holds the query state and
 * does the work. AggregateQueryRunnerAdapterWithTimeout reads that state through its underlying
 * reference and adds a scheduled cancellation plus a bounded wait. Each runAsync compiles afresh,
 * raises the completer's pending count and forks one task that submits the query.
 */
package com.ixdaro.store.impl;

import static java.util.stream.Collectors.toUnmodifiableList;
import static java.util.stream.Collectors.toUnmodifiableMap;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.AggregateQueryResultMergerResultAcceptor;
import com.ixdaro.database.commons.internal.query.CursorAggregator;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunner;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder.IAggregateQueryRunnerWithTimeout;
import com.ixdaro.database.internal.query.IAggregateQueryResult;
import com.ixdaro.database.internal.query.IPartitionedAggregateResultAcceptor;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.store.IDatastoreView;
import com.ixdaro.util.function.IOptionalEither;
import com.ixdaro.util.function.impl.OptionalEither;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedRunnable;
import com.selsaren.concurrent.impl.CompletionSync;
import com.selsaren.dic.IDictionary;
import com.selsaren.pivot.agg.IAggregateStore;
import com.selsaren.pool.impl.QFSPools;
import com.selsaren.store.IDatastoreSchemaQueryMetadata;
import com.selsaren.store.impl.SchemaHelper;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.IRecordQuery;
import com.selsaren.store.query.condition.impl.RecordQuery;
import com.selsaren.store.query.impl.AQueryRunner;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.impl.RetrievalResultTracker;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.MessageUtil;

import java.time.Duration;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Objects;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.Supplier;
import java.util.stream.Stream;

public class DatastoreAggregateQueryHelper {

	/**
	 * Shared by every runner this helper creates. The view is the target of each query submission,
	 * and the metadata is used both to compile and to resolve dictionaries.
	 */
	private final IDatastoreView datastoreView;
	private final IDatastoreSchemaQueryMetadata queryMetadata;

	public DatastoreAggregateQueryHelper(IDatastoreView datastoreView,IDatastoreSchemaQueryMetadata queryMetadata) {
		this.datastoreView = datastoreView;
		this.queryMetadata = queryMetadata;
	}

	/**
	 * Shorthand for a query with no named operands.
	 */
	protected IAggregateQueryRunner continueWithQuery(AggregateQuery query) {
		return continueWithQuery(query, Map.of());
	}

	/**
	 * Each call builds a new runner whose dictionaries are resolved right away. A group-by field
	 * without a dictionary therefore fails here, before anything runs.
	 */
	protected IAggregateQueryRunner continueWithQuery(AggregateQuery query, Map<String, Object> operands) {
		return new AggregateQueryRunnerAdapter(query, operands);
	}

	/**
	 * Runner for aggregate queries.
	 */
	class AggregateQueryRunnerAdapter implements IAggregateQueryRunner {

		private final AggregateQuery query;

		/**
		 * Named operands kept as the left side of the either. They are handed unchanged to every
		 * compiled submission.
		 */
		private final IOptionalEither<Map<String, Object>, Object[]> operands;

		private final IDatastoreView datastoreView;

		private final IDatastoreSchemaQueryMetadata queryMetadata;

		/** The cached dictionaries of the groupby fields */
		private final Map<String, IDictionary<Object>> groupByFieldDictionaries;

		/** The cached dictionaries of the measure fields */
		private final Map<String, IDictionary<Object>> measureDictionaries;

		/**
		 * Defaults to a tracker with no limits. It is read only when run or createRecordAggregator
		 * executes, so the last withSizeTracker call wins, even one made after withTimeout,
		 * because the timeout wrapper reads this field through its underlying reference.
		 */
		private Supplier<IRetrievalResultTracker> sizeTrackerSupplier = RetrievalResultTracker::withoutLimits;

		/**
		 * Group-by dictionaries are mandatory. Measure dictionaries are looked up only for fields
		 * of non-native aggregations, and fields without a dictionary are silently skipped. When
		 * two aggregations name the same field, the merge function keeps the first entry instead
		 * of throwing.
		 */
		public AggregateQueryRunnerAdapter(AggregateQuery query, Map<String, Object> parameters) {
			this.query = query;
			this.operands = OptionalEither.withLeft(parameters);
			this.datastoreView = DatastoreAggregateQueryHelper.this.datastoreView;
			this.queryMetadata = DatastoreAggregateQueryHelper.this.queryMetadata;

			//groupByFieldDictionaries
			final var fieldDictionaries = queryMetadata.getDictionaries();

			// Keyed by alias. Each group-by path is resolved from the base table, and a missing
			// dictionary throws NullPointerException with the field in the message.
			this.groupByFieldDictionaries = query.getGroupByFields().stream().collect(toUnmodifiableMap(
				AliasedField::getAlias,
				groupByField ->
					Objects.requireNonNull(fieldDictionaries.getDictionary(
						SchemaHelper.resolve(queryMetadata.getMetadata(), new ReachableField(query.getBaseTable(), groupByField.getFieldPath()))
					), () -> "Point field " + groupByField + " does not have a dictionary")));
			//measureDictionaries
			this.measureDictionaries = query.getAggregations().stream()
				.filter(Predicate.not(IAggregateStore::isNativeAggregation))
				.flatMap(measure -> measure.getFieldNames().stream())
				.map(measureExpression ->
					new Pair<>(measureExpression, fieldDictionaries.getDictionary(SchemaHelper.resolve(queryMetadata.getMetadata(),
						DeprecatedDatabaseApi.createReachableFieldFrom(query.getBaseTable(), measureExpression)))))
				.filter(entry -> entry.getValue() != null)
				.collect(toUnmodifiableMap(Entry::getKey, Entry::getValue, (e1, e2) -> e1));
		}

		@Override
		public IAggregateQueryRunner withSizeTracker(Supplier<IRetrievalResultTracker> sizeTracker) {
			// Mutates this runner and returns it, so every holder of the runner sees the new
			// tracker.
			this.sizeTrackerSupplier = sizeTracker;
			return this;
		}

		@Override
		public IAggregateQueryRunnerWithTimeout withTimeout(Duration timeout) {
			// The wrapper keeps a reference to this runner rather than a copy of its state.
			return new AggregateQueryRunnerAdapterWithTimeout(this, timeout);
		}

		@Override
		public IAggregateQueryRunner withQueryTags(Map<String, String> tags) {
			// Tags are ignored, and the runner is returned unchanged.
			return this;
		}

		@Override
		public IAggregateQueryRunnerWithAcceptor withAcceptor(IPartitionedAggregateResultAcceptor resultAcceptor) {
			return new IAggregateQueryRunnerWithAcceptor() {
				@Override
				public void runAsync(CountedCompleter<?> completer) {
					// Compilation and a fresh aggregator happen on every runAsync call, so nothing
					// is cached between runs.
					final ICompiledQuery compiled =
						AQueryRunner.compile(queryMetadata, getRecordQuery());
					final IPartitionedResultAcceptor queryAcceptor =
						createRecordAggregator().getQueryAcceptor(resultAcceptor);

					// Exceptions from submit are routed to the completer so that they surface to
					// whoever awaits it, not inside the pool thread.
					final Consumer<CancellableCountedCompleter<?>> action = r -> {
						try {
							compiled.submit(completer, datastoreView, queryAcceptor, operands);
						} catch (final Exception ex) {
							completer.completeExceptionally(ex);
						}
					};
					final ForkJoinTask<?> task = CancellableCountedRunnable.running(completer, action);
					// Raising the pending count before forking keeps the completer from completing
					// until the forked task reports back.
					completer.addToPendingCount(1);
					task.fork();
				}

				@Override
				public ICompletionSync run() {
					// Blocking form: it starts the asynchronous path with a fresh sync and drives
					// it with compute before handing it back for awaiting.
					final CompletionSync sync = new CompletionSync();
					runAsync(sync);
					sync.compute();
					return sync;
				}
			};
		}

		@Override
		public IAggregateQueryResult run() {
			// Merges all partitions into one result, sized by the current tracker supplier. The
			// wait has no time limit.
			final var acceptor = new AggregateQueryResultMergerResultAcceptor(this.sizeTrackerSupplier);
			withAcceptor(acceptor).run().awaitCompletion();
			return acceptor.getResult();
		}

		private IRecordQuery getRecordQuery() {
			// Group-by fields come first, followed by the measure fields. distinct keeps a field
			// shared by several non-native aggregations, for example two aggregations over the
			// same price field, from being projected twice.
			final Stream<AliasedField> pointFields = query.getGroupByFields().stream();
			// Non-native aggregations need their fields projected as well
			final Stream<AliasedField> measureFields = query.getAggregations().stream()
				.filter(Predicate.not(IAggregateStore::isNativeAggregation))
				.flatMap(element -> element.getFieldNames().stream())
				.map(DeprecatedDatabaseApi::toPath)
				.map(path -> AliasedField.create(DeprecatedDatabaseApi.getExpression(path), path))
				.distinct();
			final List<AliasedField> selectedFields =
				Stream
					.concat(pointFields, measureFields)
					.collect(toUnmodifiableList());
			return new RecordQuery(query.getBaseTable(), query.getCondition(), List.copyOf(selectedFields), QueryManagerAdapter.DEFAULT_POLICY, 0);
		}

		private CursorAggregator createRecordAggregator() {
			// Built per run, combining the dictionaries resolved at construction with the
			// aggregations, the chunk size and the current size-tracker supplier.
			return new CursorAggregator(
				this.groupByFieldDictionaries,
				this.measureDictionaries,
				this.query.getAggregations(),
				this.query.getChunkSize(),
				this.sizeTrackerSupplier);
		}
	}

	/**
	 * Declared static, so it reaches the query, operands, view and metadata only through the
	 * underlying runner.
	 */
	static class AggregateQueryRunnerAdapterWithTimeout
		implements IAggregateQueryRunnerWithTimeout {

		private final AggregateQueryRunnerAdapter underlying;
		/**
		 * The same duration bounds both the scheduled cancellation and the wait in run.
		 */
		protected final Duration timeout;


		@Override
		public IAggregateQueryRunnerWithAcceptor withAcceptor(
			IPartitionedAggregateResultAcceptor resultAcceptor) {
			return new IAggregateQueryRunnerWithAcceptor() {
				@Override
				public ICompletionSync run() {
					final CompletionSync completer = new CompletionSync();
					runAsync(completer);
					completer.compute();
					return completer;
				}

				@Override
				public void runAsync(CountedCompleter<?> completer) {
					// Mirrors the underlying runAsync but uses the underlying runner's state, and
					// it catches Throwable around submit.
					final ICompiledQuery compiled = AQueryRunner.compile(underlying.queryMetadata, underlying.getRecordQuery());
					final IPartitionedResultAcceptor queryAcceptor = underlying.createRecordAggregator().getQueryAcceptor(resultAcceptor);

					final Consumer<CancellableCountedCompleter<?>> action = r -> {
						try {
							compiled.submit(
								completer,
								underlying.datastoreView,
								queryAcceptor,
								underlying.operands);
						} catch (final Throwable ex) {
							completer.completeExceptionally(ex);
						}
					};
					// The timer is scheduled before the fork, so task startup counts against the
					// timeout. It returns null when the completer cannot be cancelled.
					final ScheduledFuture<?> scheduledTimeout = scheduleTimeout(completer);

					final ForkJoinTask<?> task = CancellableCountedRunnable.running(completer, action);
					// Only with a scheduled timeout is the forked task also cancelled when the
					// completer is interrupted. The cast holds because scheduleTimeout returns
					// non-null only for cancellable completers.
					if (scheduledTimeout != null) {
						((CancellableCountedCompleter<?>)completer).getInterruptor()
							.registerCallbackOnInterruption(() -> task.cancel(true));
					}
					completer.addToPendingCount(1);
					task.fork();
				}
			};
		}

		@Override
		public IAggregateQueryResult run() throws TimeoutException {
			// The size-tracker supplier is read from the underlying runner at call time.
			final var acceptor = new AggregateQueryResultMergerResultAcceptor(this.underlying.sizeTrackerSupplier);
			try {
				// A TimeoutException from the bounded wait is replaced by one whose message names
				// the query.
				this.withAcceptor(acceptor).run().awaitCompletion(this.timeout);
			} catch (final TimeoutException e) {
				final String message = MessageUtil.formMessage("Query timed out: {0}, with message: {1}", this.underlying.query, e.getMessage());
				throw new TimeoutException(message);
			}
			return acceptor.getResult();
		}

		/**
		 * The delay is the full timeout, in milliseconds. The scheduled check does nothing if the
		 * query has already completed.
		 */
		private ScheduledFuture<?> scheduleTimeout(CountedCompleter<?> completer) {
			// Completers that cannot be cancelled get no timer, so only the bounded wait in run
			// limits them.
			if (!(completer instanceof CancellableCountedCompleter<?>)) {
				return null;
			}
			return QFSPools.getSchedulerService()
				.schedule(
					() -> {
						// The isDone check leaves finished queries alone. Otherwise the completer
						// is cancelled with a TimeoutException carrying the duration and the
						// query.
						if (!completer.isDone()) {
							final String message =
								MessageUtil.formMessage(
									"Query timed out {0}: {1}", this.timeout.toString(), this.underlying.query);
							((CancellableCountedCompleter<?>)completer).cancel(new TimeoutException(message));
						}
					},
					this.timeout.toMillis(),
					TimeUnit.MILLISECONDS);
		}

		/**
		 * The duration is stored as given, and scheduleTimeout truncates it to whole milliseconds,
		 * so 1500 microseconds becomes a 1 ms delay.
		 */
		public AggregateQueryRunnerAdapterWithTimeout(AggregateQueryRunnerAdapter underlying,
			Duration timeout) {
			this.underlying = underlying;
			this.timeout = timeout;
		}
	}

}
