/*
 * Runs a drillthrough query against one pivot version and wraps each raw result row. The
 * constructor takes the executor from the session, and execute runs it on the originating query.
 * Whether execution succeeds or throws, execute then hands a timing record with the query details
 * to QueryTimingCollector.
 */
package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.query.impl.ASyncAttachedQuery;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.context.IContextValue;
import com.syvirel.biz.pivot.context.drillthrough.IDrillthroughRow;
import com.syvirel.biz.pivot.context.impl.ContextValueAdapter;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.IDrillthroughAttachedQuery;
import com.syvirel.biz.pivot.query.IDrillthroughQuery;
import com.syvirel.biz.pivot.query.aggregates.IDrillthroughExecutor;
import com.syvirel.fwk.Registry;
import com.syvirel.fwk.logging.impl.ATiming;
import com.syvirel.fwk.logging.impl.MdxTiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.query.QueryException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

/**
 * Attached version of {@link IDrillthroughQuery}.
 *
 */
public class DrillthroughAttachedQuery
		extends ASyncAttachedQuery<List<IDrillthroughRow>, IActivePivotVersion, IDrillthroughQuery>
		implements IDrillthroughAttachedQuery {

	/** Drillthrough executor. */
	protected IDrillthroughExecutor drillthroughExecutor;

	/**
	 * Constructor.
	 *
	 * @param query The originating query
	 * @param session The pivot version associated to this query
	 */
	public DrillthroughAttachedQuery(IDrillthroughQuery query, IActivePivotVersion session) {
		super(query, session);
		// The executor is read from the session once, here, and every execute call reuses it.
		drillthroughExecutor = this.session.getDrillthroughExecutor();
	}

	@Override
	public List<IDrillthroughRow> execute() throws QueryException {
		// The start time is taken before the try so that the finally block measures the whole run,
		// failed runs included.
		final long startTime = System.nanoTime();
		try {
			final List<Object[]> rows = this.drillthroughExecutor.execute(this.originatingQuery);
			final List<IDrillthroughRow> drillthrough = new ArrayList<>();
			// create the drillthrough rows with the rows
			for (int i = 0; i < rows.size(); i++) {
				// Each row is created with its position in the executor result, so the first row
				// gets index 0.
				drillthrough
						.add(Registry.create(IDrillthroughRow.class, rows.get(i), Integer.valueOf(i)));

			}

			return drillthrough;
		} finally {
			// This runs on success and on QueryException alike, and nanoseconds are truncated to
			// milliseconds, so 2,500,000 ns gives 2 ms.
			final long elapsedTime = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startTime);
			// The record is built inside a lambda passed to the collector rather than before the
			// call.
			QueryTimingCollector.collectTiming(QueryTimingCollector.QueryCategory.PIVOT_AD_HOC, () -> {
				final String user = ATiming.extractUsername(session);

				// Fill the timing attributes
				final MdxTiming queryTime = new MdxTiming();
				// The record is marked as not real-time, which matches the ad hoc category used
				// above.
				queryTime.setRealtime(false);
				queryTime.setUser(user);
				queryTime.setQueryTime(elapsedTime);
				queryTime.setType(originatingQuery.getType());
				queryTime.setEpochId(session.getEpoch().getId());

				// Create the query details
				final HashMap<String, Object> desc = new HashMap<>();
				desc.put("mdx", originatingQuery.getMdx());
				desc.put("pivot", originatingQuery.getPivotId());
				// Locations are turned into strings so that the details map holds readable values
				// instead of location objects.
				desc.put("locations", originatingQuery.getLocations().stream().map(LocationUtil::locationToString).collect(Collectors.toList()));
				desc.put("measures", originatingQuery.getMeasures());
				desc.put("maxresults", originatingQuery.getMaxResults());
				final List<? extends IContextValue> contextValues = originatingQuery.getContextValues();
				// Context values are encoded into a string map only when present, and otherwise no
				// context is set on the record.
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

	@Override
	public String getType() {
		return "DRILLTHROUGH";
	}

}
