package com.ixdaro.pivot.private_.source.impl;

import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.store.selection.ISelection;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Default implementation of {@link ISelectionMapping} backed by a {@link Map}.
 */
public class SelectionMapping implements ISelectionMapping {
	/**
	 * Each registered stream has a <b>stream id</b> to identified it. This id is described by a
	 * {@link StreamViewDefinition}.
	 */
	private final Map<StreamingViewId, StreamViewDefinition> streamDefinitions;

	/**
	 * Map of the aggregated selection for each registered view id.
	 */
	private final Map<StreamingViewId, IAggregatedSelection> aggregatedSelections;

	/**
	 * Maps each schema coordinate to their hierarchy selection mapping.
	 */
	final private Map<HierarchySchemaCoordinate, StreamingViewId> hierarchyToViewIds;

	/**
	 * Map provider coordinates to their registered view ids.
	 */
	private final Map<ProviderCoordinate, StreamingViewId> providerViews;

	/** Maps pivot names to their {@link StreamingViewId fact streams}. */
	private final Map<String, StreamingViewId> pivotFactViews;

	@Override
	public Map<StreamingViewId, StreamViewDefinition> getStreamDefinitions() {
		// This returns the map given to the constructor, not a copy.
		return streamDefinitions;
	}

	@Override
	public ISelection getSelection(final StreamingViewId viewId) {
		// An unregistered view id makes get return null, so this call throws NullPointerException.
		return streamDefinitions.get(viewId).getSelection();
	}

	@Override
	public Map<ProviderCoordinate, IAggregatedSelection> getPartialProviderSelections() {
		// Each provider is resolved through its view id. The result is a new unmodifiable map,
		// separate from providerViews.
		return providerViews.entrySet()
			.stream()
			.map(e -> Map.entry(e.getKey(), aggregatedSelections.get(e.getValue())))
			.collect(StreamUtil.entriesToUnmodifiableMap());
	}

	@Override
	public StreamingViewId getPartialProviderViewId(final ProviderCoordinate providerCoordinate) {
		// An unknown provider fails here with a message rather than returning null.
		return Objects.requireNonNull(
			providerViews.get(providerCoordinate),
			() -> "No aggregated selection for " + providerCoordinate);
	}

	@Override
	public Collection<String> getPivotNames() {
		return pivotFactViews.keySet();
	}

	@Override
	public ISelection getSchemaSelection() {
		if (pivotFactViews.isEmpty()) {
			throw new IllegalStateException("No schema defined");
		}
		// The first fact view in map iteration order is used. This relies on all pivots sharing
		// one source.
		return getSelection(pivotFactViews.values().iterator().next());
	}

	@Override
	public StreamingViewId getFactViewId(final String pivotName) {
		return Objects.requireNonNull(pivotFactViews.get(pivotName), () -> "No stream for ActivePivot " + pivotName);
	}

	@Override
	public List<HierarchySchemaCoordinate> getHierarchies(final StreamingViewId streamingViewId) {
		return hierarchyToViewIds
			.entrySet()
			.stream()
			.filter(entry -> entry.getValue().equals(streamingViewId))
			.map(Map.Entry::getKey)
			.collect(Collectors.toUnmodifiableList());
	}

	@Override
	public StreamingViewId getHierarchyViewId(final HierarchySchemaCoordinate hierarchy) {
		return hierarchyToViewIds.get(hierarchy);
	}

	@Override
	public StreamingViewId getHierarchyViewId(final String pivotName, final HierarchyIdentifier hierarchy) {
		return getHierarchyViewId(new HierarchySchemaCoordinate(pivotName, hierarchy));
	}

	/**
	 * Factless means the base stores differ. Two different views on the same base store are not
	 * factless. An unknown pivot throws before the hierarchy is checked.
	 */
	@Override
	public boolean isFactless(final String pivotName, final HierarchyIdentifier hierarchy) {
		// A hierarchy is considered factless when its selection is based on another store than the fact selection.

		// Fact selection
		final String factStore = getSelection(pivotFactViews.get(pivotName)).getBaseStore();
		final StreamingViewId hierarchySourceIndex = getHierarchyViewId(pivotName, hierarchy);

		if (null == hierarchySourceIndex) {
			// No view registered for the hierarchy: not considered factless.
			return false;
		}
		final String hierarchyStore = getSelection(hierarchySourceIndex).getBaseStore();

		return !hierarchyStore.equals(factStore);
	}

	@Override
	public ICondition getCondition(final StreamingViewId viewId) {
		return streamDefinitions.get(viewId).getCondition();
	}

	/**
	 * The maps are stored by reference, so later changes by the caller show through this mapping.
	 */
	public SelectionMapping(Map<StreamingViewId, StreamViewDefinition> streamDefinitions,
		Map<StreamingViewId, IAggregatedSelection> aggregatedSelections,
		Map<HierarchySchemaCoordinate, StreamingViewId> hierarchyToViewIds,
		Map<ProviderCoordinate, StreamingViewId> providerViews,
		Map<String, StreamingViewId> pivotFactViews) {
		this.streamDefinitions = streamDefinitions;
		this.aggregatedSelections = aggregatedSelections;
		this.hierarchyToViewIds = hierarchyToViewIds;
		this.providerViews = providerViews;
		this.pivotFactViews = pivotFactViews;
	}
}
