package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.query.impl.AAsyncAttachedQuery;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.FutureValue;
import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.cellset.impl.EmptyCellSet;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.impl.ActivePivotVersion;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.aggregates.IActivePivotAggregatesRetriever;
import com.syvirel.fwk.logging.impl.ATiming;
import com.syvirel.fwk.logging.impl.QueryTimingCollector;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.Future;
import java.util.logging.Logger;

/**
 * A {@link GetAggregatesQuery} attached to an {@link ActivePivotVersion}.
 *
 */
public class GetAggregatesAttachedQuery extends AAsyncAttachedQuery<ICellSet, IGetAggregatesQuery> {

	/** logger */
	private static final Logger logger = MessagesCore.getLogger(GetAggregatesAttachedQuery.class);

	/**
	 * Constructor
	 *
	 * @param originatingQuery {@link GetAggregatesQuery}
	 * @param pivotVersion {@link ActivePivotVersion}
	 */
	public GetAggregatesAttachedQuery(IGetAggregatesQuery originatingQuery, ActivePivotVersion pivotVersion) {
		// The cast means the originating query must be a GetAggregatesQuery, or construction fails
		// with a ClassCastException. The query object itself is changed: its pivot id is
		// overwritten with the session's id, whatever it carried before.
		super(originatingQuery, pivotVersion);
		((GetAggregatesQuery) originatingQuery).setPivotId(session.getId());
	}

	@Override
	public Future<ICellSet> executeAsync(CountedCompleter<?> parent) {
		final IGetAggregatesQuery query = getOriginatingQuery();

		// Shortcut the engine in the case of an empty pivot
		if (session.isEmpty(true)) {
			// An empty pivot answers with an already completed future holding the empty cell set.
			// No retriever is created and no measure check runs.
			return new FutureValue<>(EmptyCellSet.getInstance());
		}

		ISubCubeProperties subCubeProperties = session.getContext().get(ISubCubeProperties.class);

		// Check if query is allowed by current context
		if (subCubeProperties != null && !subCubeProperties.isAccessGranted()) {
			return new FutureValue<>(EmptyCellSet.getInstance());
		}

		final Set<String> additionalMeasures = AdditionalMeasuresHelper.getAdditionalMeasureNames(query);
		// Check if query is allowed by current context
		Collection<String> filteredMeasures = query.getMeasureSelections();
		// Without subcube properties, the selections pass through unfiltered, null included.
		// Refused measures are dropped from the query and only logged; the query itself still
		// runs.
		if (subCubeProperties != null && filteredMeasures != null) {
			filteredMeasures = new ArrayList<>();
			for (final String measure : query.getMeasureSelections()) {
				// the measure is granted if it is an additional measure defined on-the-fly
				// or if it has already been granted at measure definition and not hidden (is available).
				if (additionalMeasures.contains(measure) || subCubeProperties.isMeasureGranted(measure)) {
					filteredMeasures.add(measure);
				} else {
					onUnknownMeasure(measure);
				}
			}
		}
		// if no measure remains after filtering we query the reserved contributors.COUNT
		if (filteredMeasures == null || filteredMeasures.isEmpty()) {
			// This also applies when the query selected no measures, or selected null, so the
			// retriever always gets at least one measure.
			filteredMeasures = Collections.singleton("contributors.COUNT");
		}
		// Create Aggregates retriever
		IActivePivotAggregatesRetriever retriever = session.createAggregatesRetriever(
				filteredMeasures,
				query.getAdditionalMeasures());
		if (QueryTimingCollector.isQueryTimingCollectingEnabled()) {
			final String user = ATiming.extractUsername(session);
			// The logging completer becomes the parent of the retrieval work, so it finishes only
			// when that work does. It is registered as a child of parent before tryComplete. That
			// lets parent wait for it, and tryComplete comes last so it cannot complete before the
			// retrieval has attached its tasks.
			final CancellableCountedCompleter<Void> loggingCompleter =
					new LogGaqTimingCompleter(parent, user, session.getEpoch().getId(), query);
			// Execute query
			final Future<ICellSet> result =
					retriever.retrieveAggregatesAsync(loggingCompleter, query.getLocations(), filteredMeasures);
			CancellableCountedCompleterWithChildren.addChild(parent, loggingCompleter);
			loggingCompleter.tryComplete();
			return result;
		} else {
			return retriever.retrieveAggregatesAsync(parent, query.getLocations(), filteredMeasures);
		}

	}

	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	/**
	 * Called when a measure that doesn't exist and is not granted in the subcube properties of the session has been asked for.
	 */
	protected void onUnknownMeasure(String unknownMeasureName) {
		logger.warning(MessageUtil.formMessage(
				"Query {0} asked measure {1} which is not granted",
				getOriginatingQuery(),
				unknownMeasureName));
	}

}
