package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.selection.AggregatedSelection;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.pivot.private_.source.impl.ASelectionMappingBuilder;
import com.ixdaro.pivot.private_.source.impl.SelectionMapping;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.selection.ISelection;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Builder creating the objects required for the contribution in an ActivePivot Schema.
 * <p>
 * This builder creates the objects required for the contribution of:
 * <ul>
 * <li> hierarchy coordinates
 * <li> fact coordinates
 * <li> aggregate provider coordinates.
 * </ul>
 * The results of those contributions are gathered in a {@link ISelectionMapping SelectionMapping}.
 *
 */
public class PreAggregatedSelectionMappingBuilder extends ASelectionMappingBuilder {

	/** The stream definitions mapped by view id */
	private final Map<StreamingViewId, ISelectionMapping.StreamViewDefinition> streamDefinitions = new HashMap<>();
	/** The aggregate queries mapped by view id */
	private final Map<StreamingViewId, IAggregatedSelection> aggregatedSelections = new HashMap<>();
	/** The view id of the stream definitions mapped by the coordinates of the corresponding hierarchy */
	private final Map<HierarchySchemaCoordinate, StreamingViewId> hierarchyViews = new HashMap<>();
	/** The view id of the aggregated providers mapped by the coordinates of the corresponding provider */
	private final Map<ProviderCoordinate, StreamingViewId> providerViews = new HashMap<>();

	@Override
	public void contribute(
			final HierarchySchemaCoordinate hierarchy,
			final ISelection selection,
			final ICondition condition,
			final boolean isAnalysisHierarchy) throws IllegalStateException, IllegalArgumentException {
		// Contributions are refused once build() has run.
		ensureNotBuilt();
		// Create and store the information of the new view to create
		final StreamingViewId streamId = StreamingViewId.create();

		// Each hierarchy may be contributed only once. A second contribution of the same
		// coordinate throws.
		final StreamingViewId previous = hierarchyViews.put(hierarchy, streamId);
		if (previous != null) {
			throw new IllegalStateException("Hierarchy " + hierarchy + " is contributed several times");
		}
		final ISelectionMapping.StreamViewDefinition streamViewDefinition = new ISelectionMapping.StreamViewDefinition(selection, condition);
		streamDefinitions.put(streamId, streamViewDefinition);

		// The view of a pivot-coordinate hierarchy also serves as that cube's fact view. A cube
		// name may own only one such view.
		if (isPivotCoordinate(hierarchy)) {
			if (pivotFactViews.containsKey(hierarchy.getCubeName())) {
				throw new IllegalArgumentException(
						"A view already exists for the pivot coordinate " + hierarchy.getCubeName() + ".");
			}
			pivotFactViews.put(hierarchy.getCubeName(), streamId);
		}
	}

	@Override
	public void contributeProvider(
			final ProviderCoordinate provider,
			final String baseStore,
			final List<AliasedField> groupByFields,
			final List<IAggregatedElement> measures,
			final ICondition condition,
			final Map<AliasedField, Object> filters) {
		// Create and store the information of the new view to create
		final StreamingViewId streamId = StreamingViewId.create();
		// Each provider may be contributed only once. A repeated coordinate throws.
		final StreamingViewId previous = providerViews.put(provider, streamId);
		if (previous != null) {
			throw new IllegalStateException("Provider " + provider + " is contributed several times");
		}
		// Filters are turned into a condition and combined with AND with the given condition, so
		// rows must satisfy both.
		final ICondition filterCondition = this.convertFiltersToCondition(filters);

		final AggregatedSelection aggregatedSelection = new AggregatedSelection(
				baseStore,
				groupByFields,
				measures,
				BaseConditions.and(filterCondition, condition));
		aggregatedSelections.put(streamId, aggregatedSelection);
	}

	@Override
	public ISelectionMapping build() throws IllegalStateException {
		ensureNotBuilt();
		// The flag is set before the mapping is created, so any later build() or contribute() call
		// throws.
		built = true;
		return new SelectionMapping(
				streamDefinitions,
				aggregatedSelections,
				hierarchyViews,
				providerViews,
				pivotFactViews);
	}

}
