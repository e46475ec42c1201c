package com.syvirel.biz.pivot.query.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.fwk.logging.impl.MdxTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Completes once the retrieval of a GetAggregates query, attached below it, completes, and then
 * records the timing of the query.
 */
public class LogGaqTimingCompleter extends CancellableCountedCompleter<Void> {

	private static final long serialVersionUID = 1L;

	/** The user running the query. */
	protected final String user;
	/** The epoch queried. */
	protected final long epochId;
	/** The query. */
	protected final IGetAggregatesQuery query;
	/** When the query started, in nanoseconds. */
	protected final long startTime = System.nanoTime();

	/**
	 * @param parent the parent task
	 * @param user the user running the query
	 * @param epochId the epoch queried
	 * @param query the query
	 */
	public LogGaqTimingCompleter(CountedCompleter<?> parent, String user, long epochId, IGetAggregatesQuery query) {
		super(parent);
		this.user = user;
		this.epochId = epochId;
		this.query = query;
	}

	@Override
	protected void computeSafely() {
		// The retrieval attached below does the work
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) {
		final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
		QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> {
			final MdxTiming queryTime = new MdxTiming();
			queryTime.setRealtime(false);
			queryTime.setUser(user);
			queryTime.setQueryTime(elapsedTime);
			queryTime.setType(query.getType());
			queryTime.setEpochId(epochId);
			final HashMap<String, Object> desc = new HashMap<>();
			desc.put("pivot", query.getPivotId());
			desc.put("locations", query.getLocations().stream().map(LocationUtil::locationToString).collect(Collectors.toList()));
			desc.put("measures", query.getMeasureSelections());
			final List<? extends IContextValue> contextValues = query.getContextValues();
			if (contextValues != null) {
				final Map<String, String> ctx = new HashMap<>();
				ContextValueAdapter.createFromRegistry().encode(contextValues, ctx);
				queryTime.setContextValues(ctx);
			}
			queryTime.setDetails(desc);
			return queryTime;
		});
	}

}
