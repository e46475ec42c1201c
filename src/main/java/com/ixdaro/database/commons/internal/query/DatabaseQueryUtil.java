package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.IDistinctQueryBuilder;
import com.ixdaro.database.api.query.IListQueryBuilder;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedAggregatedElement;
import com.ixdaro.database.commons.internal.query.resolution.IResolvedSelectionField;
import com.ixdaro.database.commons.internal.query.resolution.IResultModel;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.ICompletionSync;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.impl.CompletableExecutionStage;
import com.selsaren.concurrent.impl.ForkJoinPoolNonStealableCompletionSync;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.record.impl.DictionaryProviderFromArray;
import com.selsaren.store.record.impl.IDictionaryProvider;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.fwk.format.impl.DateTimeUtils;
import com.syvirel.fwk.util.MessageUtil;

import java.time.Duration;
import java.util.concurrent.CountedCompleter;
import java.util.function.Consumer;
import java.util.function.Function;

import javax.annotation.Nullable;

import lombok.NonNull;

/**
 * Internal helpers
 * 
 *
 */
public class DatabaseQueryUtil {

	/**
	 * @see #getTimeoutOrLimit(Duration, Duration)
	 */
	public static final Duration DEFAULT_EXTERNAL_DATABASE_QUERY_TIMEOUT_LIMIT = Duration.ofHours(1L);

	/**
	 * @see #getTimeoutOrLimit(Duration, Duration)
	 */
	public static final Duration MINIMAL_QUERY_TIMEOUT = Duration.ofSeconds(1L);

	/**
	 * {0} is the formatted elapsed time; {1} and {2} follow it.
	 */
	private static final String QUERY_TIMEOUT_TEMPLATE = "Query timed out after {0}: {1} : {2}";

	private static final String QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME = "Query timed out: {0} : {1}";

	private DatabaseQueryUtil() {
		// No-op
	}

	/**
	 * Computes which timeout should be used depending on two values : The timeout requested by a user, and a default limit.
	 *
	 * @param providedTimeout The timeout requested by a user
	 * @param defaultTimeout The default limit, used when no timeout is provided and as an upper bound otherwise
	 * @return The timeout that should be used, never below {@link #MINIMAL_QUERY_TIMEOUT} when a timeout is provided
	 */
	public static Duration getTimeoutOrLimit(@Nullable Duration providedTimeout, @NonNull Duration defaultTimeout) {
		// For example, with a 1 h default: provided 30 min gives 30 min, provided 2 h gives 1 h,
		// and provided 200 ms gives 1 s. A null timeout returns the default unchanged. The minimum
		// wins over the default when the default is below 1 s.
		return providedTimeout == null ?
				defaultTimeout :
				max(MINIMAL_QUERY_TIMEOUT, min(defaultTimeout, providedTimeout));
	}

	/**
	 * Returns the shortest {@link Duration} between d1 and d2
	 *
	 * @param d1 the first {@link Duration}
	 * @param d2 the second {@link Duration}
	 * @return the shortest between d1 and d2
	 */
	private static Duration min(Duration d1, Duration d2) {
		// On equal durations d1 is returned.
		return d1.compareTo(d2) > 0 ? d2 : d1;
	}

	/**
	 * Returns the longest {@link Duration} between d1 and d2
	 *
	 * @param d1 the first {@link Duration}
	 * @param d2 the second {@link Duration}
	 * @return the longest between d1 and d2
	 */
	private static Duration max(Duration d1, Duration d2) {
		// On equal durations d2 is returned.
		return d1.compareTo(d2) > 0 ? d1 : d2;
	}

	/**
	 * Create a dictionary provider from the {@link IResolvedSelectionField} present in the result model.
	 * 
	 * @param resultModel resultModel
	 * @return the corresponding dictionary provider
	 */
	public static IDictionaryProvider buildDictionaryProvider(
			IResultModel<? extends IResolvedSelectionField, ? extends IResolvedAggregatedElement> resultModel) {
		// Dictionaries keep the order of the selection fields, so index i of the provider matches
		// field i of the result model.
		return new DictionaryProviderFromArray(
				resultModel.getSelectionFields().stream().map(IResolvedSelectionField::getDictionary)
						.toArray(IWritableDictionary[]::new));
	}

	/**
	 * Creates a blocking query task, hands it to the given executor and returns a synchronization
	 * on its completion.
	 * 
	 * @param <TaskT> type of the task to run
	 * @param taskCreator the task constructor to call
	 * @param taskExecutor the task to run
	 * @return the synchronization on the completion of the query task
	 */
	public static <TaskT extends CancellableCountedCompleter<Void>> ICompletionSync runQueryInThreadAndBlock(
			Function<CountedCompleter<?>, TaskT> taskCreator,
			Consumer<TaskT> taskExecutor) {
		// The task is created through the holder so that its completion feeds the holder's result.
		final QfsConcurrency.BlockingQueryHolder<Void, TaskT> queryHolder =
				QfsConcurrency.createBlockingTask(
						taskCreator,
						(task, error) -> (Exception) error);
		// The task is handed to the executor only after the holder exists.
		taskExecutor.accept(queryHolder.getQueryTask());
		// The sync is given the task's interruptor along with the result it waits on.
		return new ForkJoinPoolNonStealableCompletionSync<>(queryHolder.getResult(), queryHolder.getQueryTask().getInterruptor());
	}
	
	/**
	 * @param duration The {@link Duration} instance for which query is timed out
	 * @param query The query that timed out
	 * @param id The id of the query
	 * @return The formatted timeout message which is composed of the duration since the beginning of a query, the query details and the id
	 */
	public static String getQueryTimeoutMessage(Duration duration, Object query, String id) {
		// A null duration switches to the template that carries no elapsed time.
		if (duration != null) {
			return MessageUtil.formMessage(QUERY_TIMEOUT_TEMPLATE, DateTimeUtils.formatDurationWords(duration), query, id);
		} else {
			return MessageUtil.formMessage(QUERY_TIMEOUT_TEMPLATE_WITHOUT_TIME, query, id);
		}
	}

	/**
	 * Similar to {@link #runQueryInThreadAndBlock(Function, Consumer)} for running a list request.
	 * 
	 * @param runner runner of the list request to run
	 * @return the synchronization on the completion of the query
	 */
	public static ICompletionSync runAsyncWithBlockingSync(IListQueryBuilder.IListQueryBuilderWithAcceptor runner) {
		// The three public overloads differ only in runner type and share the private path below.
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Similar to {@link #runQueryInThreadAndBlock(Function, Consumer)} for running a distinct request.
	 * 
	 * @param runner runner of the distinct request to run
	 * @return the synchronization on the completion of the query
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			IDistinctQueryBuilder.IDistinctQueryBuilderWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	/**
	 * Similar to {@link #runQueryInThreadAndBlock(Function, Consumer)} for running an aggregate request.
	 * 
	 * @param runner runner of the aggregate request to run
	 * @return the synchronization on the completion of the query
	 */
	public static ICompletionSync runAsyncWithBlockingSync(
			IAggregateQueryBuilder.IAggregateQueryRunnerWithAcceptor runner) {
		return runAsyncWithBlockingSync(runner::runAsync);
	}

	private static ICompletionSync runAsyncWithBlockingSync(Consumer<CancellableCountedCompleter<Void>> taskConsumer) {
		final CompletableExecutionStage<Void> task = CompletableExecutionStage.justComplete();
		// The runner receives the stage before tryComplete is called, so the stage cannot complete
		// before the runner has attached to it.
		taskConsumer.accept(task);
		task.tryComplete();
		final QfsConcurrency.BlockingQueryHolder<Void, CompletableExecutionStage<Void>> queryHolder = QfsConcurrency.createBlockingQueryHolder(
				task,
				(realTask, error) -> new IxdaRoRuntimeException(error)
		);
		return new ForkJoinPoolNonStealableCompletionSync<>(queryHolder.getResult(), task.getInterruptor());
	}
}
