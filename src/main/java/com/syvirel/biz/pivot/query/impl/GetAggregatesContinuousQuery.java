package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IMultiVersionActivePivot;
import com.syvirel.biz.pivot.cellset.ICellSet;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.context.IBranch;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.impl.Branch;
import com.syvirel.biz.pivot.context.subcube.ISubCubeProperties;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.query.IGetAggregatesQuery;
import com.syvirel.biz.pivot.query.IVersionedContinuousQueryUpdate;
import com.syvirel.biz.pivot.query.aggregates.IGetAggregatesContinuousQuery;
import com.syvirel.fwk.query.IQuery;
import com.syvirel.fwk.query.QueryException;
import com.syvirel.fwk.util.MessageUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

/**
 * Continuous GetAggregatesQuery, i.e. operator that can listen to changes in the subcube*s* it
 * manages and trigger callbacks when impacted.
 *
 *
 */
public class GetAggregatesContinuousQuery
		extends
		AActivePivotContinuousQuery<ICellSet, IVersionedContinuousQueryUpdate<ICellSet>>
		implements
		IGetAggregatesContinuousQuery {
	/**
	 * The underlying {@link GetAggregatesQuery} query.
	 */
	protected final IGetAggregatesQuery getAggregatesQuery;

	/** logger */
	private static final Logger LOGGER = MessagesQueries.getLogger(GetAggregatesContinuousQuery.class);

	/**
	 * Constructor
	 *
	 * @param id the id of the continuous query
	 * @param query the underlying query
	 * @param pivot the pivot
	 * @param selectionSession the schema selection listening to changes in the schema
	 */
	public GetAggregatesContinuousQuery(
			String id,
			IGetAggregatesQuery query,
			IMultiVersionActivePivot pivot,
			IActivePivotSchemaSelectionSession selectionSession) {
		super(id, query, pivot);
		this.getAggregatesQuery = query;

		validateQuery();
	}

	@Override
	public IMultiVersionActivePivot getPivot() {
		return pivot;
	}

	/**
	 * Throws on the first location whose shape does not match the cube. Refused measures are only
	 * logged and do not reject the query.
	 */
	protected void validateQuery() {
		final Collection<ILocation> locations = getAggregatesQuery.getLocations();

		if (locations != null && !locations.isEmpty()) {
			final List<? extends IHierarchy> hierarchies =
					pivot.getHead().getHierarchies();
			// The first hierarchy is the measure hierarchy, so locations leave it out. For
			// example, 4 hierarchies means every location must have 3.
			final int numHierarchies = hierarchies.size() - 1;
			for (final ILocation location : locations) {
				if (location.getHierarchyCount() != numHierarchies) {
					throw new IxdaRoRuntimeException(
							"This location has "
							+ location.getHierarchyCount()
							+ " hierarchies instead of "
							+ numHierarchies
							+ ": "
							+ location);
				}

				for (int i = 0; i < numHierarchies; ++i) {
					// First hierarchy is always measure hierarchy.
					final List<? extends ILevel> levels = hierarchies.get(i + 1).getLevels();
					// A depth equal to the level count is allowed, so depth 2 is accepted on a
					// hierarchy with 2 levels.
					if (location.getLevelDepth(i) > levels.size()) {
						throw new IxdaRoRuntimeException(
								"This location has "
										+ location.getLevelDepth(i)
										+ " coordinates on hierarchy "
										+ hierarchies.get(i + 1).getName()
										+ " that has only "
										+
										levels.size()
										+ " levels : "
										+ location);
					}
				}
			}
		}

		// Check measure consistency in context values
		final ISubCubeProperties subCubeProperties = contextsSnapshot.get(ISubCubeProperties.class);
		final Set<String> additionalMeasures = AdditionalMeasuresHelper.getAdditionalMeasureNames(getAggregatesQuery);
		// Check if query is allowed by current context
		if (subCubeProperties != null) {
			final Collection<String> filteredMeasures = new ArrayList<>();
			for (final String measure : getAggregatesQuery.getMeasureSelections()) {
				// the measure is granted if it is an additional measure defined on-the-fly
				// or if it has already been granted at measure definition and not hidden (is available).
				if (additionalMeasures.contains(measure) || subCubeProperties.isMeasureGranted(measure)) {
					filteredMeasures.add(measure);
				} else {
					onUnknownMeasure(measure);
				}
			}
		}
	}

	@Override
	protected IContextSnapshot snapshotContext(IMultiVersionActivePivot pivot, IQuery<ICellSet> query) {
		final IActivePivotContext context = pivot.getContext();
		// While snapshotting, a context with no branch is given the master branch, so the snapshot
		// always records one.
		final IBranch initiallySelectedBranch = IBranch.getFromContext(context);
		if (null == initiallySelectedBranch) {
			context.set(IBranch.class, Branch.masterBranch());
		}
		try {
			return super.snapshotContext(pivot, query);
		} finally {
			// The finally block resets the branch only when this method set it, even if the
			// snapshot throws. A branch the caller had chosen is left untouched.
			if (null == initiallySelectedBranch) {
				context.set(IBranch.class, null);
			}
		}
	}

	@Override
	protected void register() {
		pivot.getAggregatesContinuousQueryEngine().register(this);
	}

	@Override
	protected void unregister() {
		pivot.getAggregatesContinuousQueryEngine().unregister(this);
	}

	@Override
	public ICellSet currentView() throws QueryException {
		// User contexts are set only for the duration of the execution and are cleared even when
		// it throws.
		setUpUserContexts();
		try {
			return pivot.execute(query);
		} finally {
			clearUserContexts();
		}
	}

	@Override
	public String getType() {
		return "GET_AGGREGATES";
	}

	@Override
	public IGetAggregatesQuery getUnderlyingQuery() {
		return getAggregatesQuery;
	}

	/**
	 * Called when a measure that doesn't exist and is not granted in the subcube properties of the session has been asked for.
	 */
	protected void onUnknownMeasure(String unknownMeasureName) {
		// Called once per refused measure during validation, from the constructor. It only logs.
		if (LOGGER != null) {
			LOGGER.warning(MessageUtil.formMessage(
					"Query {0} asked measure {1} which is not granted",
					this,
					unknownMeasureName));
		}
	}
}
