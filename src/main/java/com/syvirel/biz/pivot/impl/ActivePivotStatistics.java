package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.query.impl.ActivePivotSyncActionQuery;
import com.syvirel.biz.pivot.transaction.IActivePivotTransactionInfo;
import com.syvirel.biz.pivot.transaction.ITransactionListener;
import com.syvirel.fwk.monitoring.impl.AbstractMonitor;
import com.syvirel.fwk.monitoring.impl.AbstractStatistics;
import com.syvirel.fwk.monitoring.impl.CounterMonitor;
import com.syvirel.fwk.monitoring.impl.QuantityMonitor;
import com.syvirel.fwk.monitoring.impl.ThroughputMonitor;
import com.syvirel.fwk.query.IContinuousQuery;
import com.syvirel.fwk.query.IQuery;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.LongAdder;
import java.util.logging.Logger;

/**
 *
 * {@link AbstractStatistics} implementation for active pivots.
 * <p>
 * Available statistics are:
 * <ul>
 * <li>{@value #PROJECTIONS_TOTAL}</li>
 * <li>{@link #TRANSACTION_COUNT}</li>
 * <li>{@value #PROCESSED_PROJECTIONS_TOTAL}</li>
 * <li>{@value #PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION}</li>
 * <li>{@value #PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC}</li>
 * <li>{@value #TRANSACTION_EVENTS}</li>
 * <li>{@value #AVG_TIME_QUERIES}</li>
 * <li>{@value #ACTIVE_QUERIES_COUNT}</li>
 * <li>{@value #QUERIES_COUNT_BY_TYPE}</li>
 * <li>{@value #QUERIES_TIMEOUTS}</li>
 * <li>{@value #QUERIES_TOTAL_COUNT}</li>
 * <li>{@value #QUERIES_AVG_EXEC_TIME}</li>
 * <li>{@value #QUERIES_LATEST_EXEC_TIME}</li>
 * <li>{@value #QUERIES_MIN_EXEC_TIME}</li>
 * <li>{@value #QUERIES_MAX_EXEC_TIME}</li>
 * <li>{@value #CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS}</li>
 * </ul>
 */
public class ActivePivotStatistics extends AbstractStatistics
		implements ITransactionListener<IActivePivotTransactionInfo> {

	/** A static logger */
	private static final transient Logger LOGGER = Logger.getLogger(
			ActivePivotStatistics.class.getName());

	/** Statistics name */
	protected static final String STATISTICS_NAME = "ActivePivot Statistics";

	/** Monitor name: {@value} */
	protected static final String PROJECTIONS_MONITOR = "Projection Monitor";
	/** Monitor name: {@value} */
	protected static final String TRANSACTION_MONITOR = "Transaction Monitor";
	/** Monitor name: {@value} */
	protected static final String TRANSACTION_EVENT_MONITOR = "Transaction Events";
	/** Monitor name: {@value} */
	protected static final String THROUGHPUT_MONITOR = "Throughput Monitor";
	/** Monitor name: {@value} */
	protected static final String SUBSCRIPTION_MONITOR = "Subscription Monitor";
	/** Monitor name: {@value} */
	protected static final String QUERY_TYPE_MONITOR = "Query Type Monitor";
	/** Monitor name: {@value} */
	protected static final String QUERY_TIMEOUT_MONITOR = "Query Timeout Monitor";
	/** Monitor name: {@value} */
	protected static final String QUERY_TIME_MONITOR = "Query Time Monitor";

	/** Statistic name: {@value} */
	protected static final String PROJECTIONS_TOTAL = "Projections - total";
	/** Statistic name: {@value} */
	protected static final String TRANSACTION_COUNT = "Transaction count";
	/**
	 * Statistic name: {@value}
	 * 
	 * A projection is a single value added to an aggregate value at a certain
	 * point.
	 */
	protected static final String PROCESSED_PROJECTIONS_TOTAL = "Processed projections - total";
	/** Statistic name: {@value} */
	protected static final String PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION = "Processed projections - average per transaction";
	/** Statistic name: {@value} */
	protected static final String PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC = "Processed projections - throughput per second";
	/** Statistic name: {@value} */
	protected static final String TRANSACTION_EVENTS = "Transaction events";
	/** Statistic name: {@value} */
	protected static final String AVG_TIME_QUERIES = "Average time of queries (ms)";
	/** Statistic name: {@value} */
	protected static final String ACTIVE_QUERIES_COUNT = "Queries - active count";
	/** Statistic name: {@value} */
	protected static final String QUERIES_COUNT_BY_TYPE = "Queries - count by type";
	/** Statistic name: {@value} */
	protected static final String QUERIES_TIMEOUTS = "Queries - timeouts";
	/** Statistic name: {@value} */
	protected static final String QUERIES_TOTAL_COUNT = "Queries - total count";
	/** Statistic name: {@value} */
	protected static final String QUERIES_AVG_EXEC_TIME = "Queries - average execution time (ms)";
	/** Statistic name: {@value} */
	protected static final String QUERIES_LATEST_EXEC_TIME = "Queries - latest execution time (ms)";
	/** Statistic name: {@value} */
	protected static final String QUERIES_MIN_EXEC_TIME = "Queries - shortest execution time (ms)";
	/** Statistic name: {@value} */
	protected static final String QUERIES_MAX_EXEC_TIME = "Queries - longest execution time (ms)";
	/** Statistic name: {@value} */
	protected static final String CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS = "Continuous queries - current subscriptions";

	/** Per query type: [0] number of executions, [1] total execution time */
	protected final ConcurrentHashMap<String, LongAdder[]> avgTimeQueries = new ConcurrentHashMap<>();
	/** Class that manages local ActivePivot */
	protected final ActivePivotBase base;;
	/** Class that manages queries on ActivePivot */
	protected final ActivePivotQueryManager queryManager;
	/** Class that manages continuous queries on ActivePivot */
	protected final ContinuousQueryManager continuousQueryManager;
	/** Projection monitor */
	final QuantityMonitor projectionMonitor = new QuantityMonitor(PROJECTIONS_MONITOR);
	/** Transaction monitor */
	final QuantityMonitor transactionMonitor = new QuantityMonitor(TRANSACTION_MONITOR);
	/** Transaction event monitor */
	final CounterMonitor transactionEventMonitor = new CounterMonitor(TRANSACTION_EVENT_MONITOR,
			"STARTED",
			"COMMITTED",
			"ROLLEDBACK");
	/** Throughput monitor */
	final ThroughputMonitor throughputMonitor = new ThroughputMonitor(THROUGHPUT_MONITOR);
	/** Subscription monitor */
	final SubscriptionMonitor subscriptionMonitor = new SubscriptionMonitor(
			SUBSCRIPTION_MONITOR);
	/** Query type monitor */
	final CounterMonitor queryTypeMonitor = new CounterMonitor(QUERY_TYPE_MONITOR);
	/** Query timeout monitor */
	final CounterMonitor queryTimeoutMonitor = new CounterMonitor(QUERY_TIMEOUT_MONITOR);
	/** Query time monitor */
	final QuantityMonitor queryTimeMonitor = new QuantityMonitor(QUERY_TIME_MONITOR);

	/**
	 * Constructor
	 * 
	 * @param base The {@link ActivePivotBase base ActivePivot}
	 * @param queryManager The {@link ActivePivotQueryManager query manager}.
	 * @param continuousQueryManager The {@link ContinuousQueryManager continuous query manager}.
	 */
	public ActivePivotStatistics(ActivePivotBase base, ActivePivotQueryManager queryManager,
			ContinuousQueryManager continuousQueryManager) {
		super(STATISTICS_NAME);

		this.base = base;
		this.queryManager = queryManager;
		this.continuousQueryManager = continuousQueryManager;

		// Each registration maps one key of a monitor to a published statistic name. One monitor
		// can feed several statistics, as the transaction and query time monitors do below.
		registerMonitoredStatistic(projectionMonitor, "TOTAL", PROJECTIONS_TOTAL);

		registerMonitoredStatistic(transactionMonitor, "COUNT", TRANSACTION_COUNT);
		registerMonitoredStatistic(transactionMonitor, "TOTAL", PROCESSED_PROJECTIONS_TOTAL);
		registerMonitoredStatistic(transactionMonitor,
				"AVG",
				PROCESSED_PROJECTIONS_AVG_PER_TRANSACTION);

		registerMonitoredStatistic(transactionEventMonitor, "ARRAY", TRANSACTION_EVENTS);

		registerMonitoredStatistic(queryTypeMonitor, "ARRAY", QUERIES_COUNT_BY_TYPE);
		registerMonitoredStatistic(queryTimeoutMonitor, "ARRAY", QUERIES_TIMEOUTS);

		registerMonitoredStatistic(queryTimeMonitor, "COUNT", QUERIES_TOTAL_COUNT);
		registerMonitoredStatistic(queryTimeMonitor, "AVG", QUERIES_AVG_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "LATEST", QUERIES_LATEST_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "MIN", QUERIES_MIN_EXEC_TIME);
		registerMonitoredStatistic(queryTimeMonitor, "MAX", QUERIES_MAX_EXEC_TIME);

		registerMonitoredStatistic(throughputMonitor,
				"THROUGHPUT",
				PROCESSED_PROJECTIONS_THROUGHPUT_PER_SEC);
		registerMonitoredStatistic(subscriptionMonitor,
				"ARRAY",
				CONTINUOUS_QUERIES_CURRENT_SUBSCRIBTIONS);

		registerStandaloneStatistic(AVG_TIME_QUERIES);
		registerStandaloneStatistic(ACTIVE_QUERIES_COUNT);
	}

	@Override
	public void enable(String monitorName) {
		super.enable(monitorName);
		// Runs after the superclass has changed the enabled state, so the listener check sees the
		// new state.
		manageTransactionListener();
	}

	@Override
	public void disable(String monitorName) {
		super.disable(monitorName);
		// Same order as in enable: detaching only happens once the monitor already reads as
		// disabled.
		manageTransactionListener();
	}

	/**
	 * Register this stats as a listener if any of the monitors fed by the
	 * transactions ({@link #TRANSACTION_EVENT_MONITOR}, {@link #TRANSACTION_MONITOR},
	 * {@link #PROJECTIONS_MONITOR} or {@link #THROUGHPUT_MONITOR}) is enabled.
	 */
	protected void manageTransactionListener() {
		// Registration is changed by adding to or removing from the list returned by the listeners
		// manager.
		List<ITransactionListener<? super IActivePivotTransactionInfo>> listeners = base
				.getListenersManager()
				.getListeners();
		// This object stays registered while any monitor it feeds is still enabled, and is
		// removed only once all are off.
		if (isEnabled(transactionEventMonitor.getName()) || isEnabled(transactionMonitor.getName())
				|| isEnabled(projectionMonitor.getName()) || isEnabled(throughputMonitor.getName())) {
			// The contains check keeps this object from being registered twice when several
			// monitors are enabled.
			if (!listeners.contains(this)) {
				listeners.add(this);
			}
		} else if (listeners.contains(this)) {
			listeners.remove(this);
		}
	}

	@Override
	public Class<?> getType(String statisticName) {
		// Only the per-type average is reported as a string array; every other statistic is typed
		// as Object.
		if (statisticName.equals(AVG_TIME_QUERIES)) {
			return String[].class;
		} else {
			return Object.class;
		}
	}

	@Override
	protected Object getValue(String statisticName) throws Exception {
		if (statisticName.equals(AVG_TIME_QUERIES)) {
			final Map<String, Long> map = new HashMap<>(avgTimeQueries.size());
			for (Map.Entry<String, LongAdder[]> entry : avgTimeQueries.entrySet()) {
				final String type = entry.getKey();
				if (entry.getValue()[0].longValue() == 0) {
					// The first execution of this type has not been counted yet.
					continue;
				}
				// The average is total time divided by the number of executions in integer
				// arithmetic, in the unit queryDuration was given in. For example, 3 executions
				// totalling 1000 give 333 and the remainder is dropped.
				final Long average = entry.getValue()[1].longValue() / entry
						.getValue()[0]
						.longValue();
				map.put(type, average);
			}
			return convertResults(map);
		} else if (statisticName.equals(ACTIVE_QUERIES_COUNT)) {
			// Counts the query futures the query manager holds at the moment the statistic is
			// read.
			return queryManager.getTopQueriesFutures().size();
		} else {
			// Names that are served by monitors, or not handled here, give null.
			return null;
		}
	}

	@Override
	public void transactionCommitted(
			String transactionManagerId,
			long transactionId,
			IActivePivotTransactionInfo transactionInfo) {
		// Both start at zero, so the finally block records zeros when the fact counts cannot be
		// read.
		long processed = 0;
		long added = 0;
		try {
			// processed counts every added or removed fact, while added is the net change. For
			// example, 10 added and 4 removed give processed 14 and added 6.
			processed = transactionInfo.getNbAddedFacts() + transactionInfo.getNbRemovedFacts();
			added = transactionInfo.getNbAddedFacts() - transactionInfo.getNbRemovedFacts();
		} catch (UnsupportedOperationException e) {
			LOGGER.info("Unable to compute fact stats for transaction type: "
					+ transactionInfo.getClass().getSimpleName());
			// The finally block still runs after this return, so the transaction is counted as
			// committed with zero facts.
			return;
		} finally {
			// Runs on both paths. The projection total moves by the net change, and the
			// transaction and throughput monitors move by all processed facts.
			projectionMonitor.record(added);
			transactionMonitor.record(processed);
			throughputMonitor.record(processed);
			transactionEventMonitor.increment("COMMITTED", 1);
		}
	}

	@Override
	public void transactionRolledBack(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("ROLLEDBACK", 1);
	}

	@Override
	public void transactionStarted(String transactionManagerId, long transactionId) {
		transactionEventMonitor.increment("STARTED", 1);
	}

	/**
	 * Records the execution of a query.
	 * 
	 * @param query the executed query
	 * @param queryDuration the execution time of the query
	 */
	public void afterQueryExecution(IQuery<?> query, long queryDuration) {
		String queryType;
		// Synchronous action queries are grouped by the simple class name of their action rather
		// than by query type. For example, an action class a.b.MyAction gives MyAction, and a
		// class with no package keeps its whole name.
		if (query instanceof ActivePivotSyncActionQuery) {
			final String fullClassName = ((ActivePivotSyncActionQuery) query)
					.getAction()
					.getClass()
					.getName();
			final int index = fullClassName.lastIndexOf('.');
			if (index < 0) {
				queryType = fullClassName;
			} else {
				queryType = fullClassName.substring(index + 1);
			}
		} else {
			queryType = query.getType();
		}

		queryTimeMonitor.record(queryDuration);
		queryTypeMonitor.increment(queryType, 1);

		LongAdder[] existingTimes;
		if ((existingTimes = avgTimeQueries.get(queryType)) == null) {
			// putIfAbsent keeps whichever array was stored first, and the following get returns
			// that stored array. Concurrent first calls for one type therefore share one pair of
			// counters.
			existingTimes = avgTimeQueries
					.putIfAbsent(queryType, new LongAdder[] { new LongAdder(), new LongAdder() });
			existingTimes = avgTimeQueries.get(queryType);
		}

		// Index 0 counts executions and index 1 sums durations; both feed the average computed in
		// getValue.
		existingTimes[0].increment();
		existingTimes[1].add(queryDuration);
	}

	/**
	 * Records a query timeout.
	 * 
	 * @param query the query that timed out
	 */
	public void queryTimeout(IQuery<?> query) {
		// Timeouts are keyed by query type only, unlike executions, which use the action class
		// name for synchronous action queries.
		queryTimeoutMonitor.increment(query.getType(), 1);
	}

	/** Subscription monitor */
	protected class SubscriptionMonitor extends AbstractMonitor {

		/**
		 * @param name the monitor name
		 */
		public SubscriptionMonitor(String name) {
			super(name);
		}

		/** Key of indicator returns an array */
		public static final String ARRAY = "ARRAY";

		@Override
		public Set<String> getSupportedKeys() {
			// A single ARRAY key is exposed, and getIndicator gives null for any other key.
			return Collections.singleton(ARRAY);
		}

		@Override
		public Class<?> getIndicatorClass(String key) {
			return String[].class;
		}

		@Override
		public Object getIndicator(String key) {
			if (ARRAY.equals(key)) {
				// Counts are rebuilt on every call from the continuous queries registered at that
				// moment. For example, two registered queries of one type give that type a count
				// of 2.
				final Map<String, Integer> results = new HashMap<>();

				final Set<String> registeredQueries = continuousQueryManager
						.registeredContinuousQueryNames();

				for (String queryName : registeredQueries) {
					final IContinuousQuery<?, ?> cQuery = continuousQueryManager
							.getContinuousQuery(queryName);

					// A name whose query is no longer found is skipped rather than counted.
					if (cQuery != null) {
						Integer count = results.get(cQuery.getType());
						if (count == null) {
							count = 1;
						} else {
							count++;
						}

						results.put(cQuery.getType(), count);
					}
				}

				return convertResults(results);
			} else {
				return null;
			}
		}

		/**
		 * Nothing to clear, because the indicator is computed from the continuous query manager
		 * each time.
		 */
		@Override
		public void reset() {
			// no state
		}
	}
}
