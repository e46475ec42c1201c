/*
 * Collects hierarchy selections and their conditions, assigns one streaming view id per distinct
 * base store and condition pair, and on build turns each view into a selection over every field
 * alias recorded for it. The resulting mapping links hierarchies to view ids and cube names to
 * fact view ids. contribute may be called repeatedly, then build once; the builder is marked built
 * afterwards whether build succeeds or throws.
 */
package com.syvirel.biz.pivot.source.impl;

import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.pivot.private_.source.impl.ASelectionMappingBuilder;
import com.ixdaro.pivot.private_.source.impl.SelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.ConfigurationException;
import com.selsaren.store.selection.ISelection;
import com.selsaren.store.selection.impl.Selection;
import lombok.Data;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Selection mapping implementation when using an entity store.
 *
 */
public class SelectionMappingBuilder extends ASelectionMappingBuilder {
    private final Map<StoreCondition, StreamingViewId> storeConditionViews = new HashMap<>();
    protected final Map<HierarchySchemaCoordinate, StreamingViewId> hierarchyViews = new HashMap<>();
    /**
     * Per view, each field path maps to the set of aliases it is selected under by the hierarchies
     * sharing that view.
     */
    private final Map<StreamingViewId, Map<FieldPath, Set<String>>> namesByExpressionByView = new HashMap<>();

    /**
     * Provider contributions add nothing to the mapping this builder produces.
     */
    @Override
    public void contributeProvider(ProviderCoordinate provider, String baseStore, List<AliasedField> groupByFields,
                                   List<IAggregatedElement> measures, ICondition condition,
                                   Map<AliasedField, Object> filters) {
    }

    @Override
    public void contribute(HierarchySchemaCoordinate hierarchy, ISelection selection, ICondition condition, boolean isAnalysisHierarchy)
            throws ConfigurationException, IllegalStateException {
        // Checked before any state changes, so a rejected call leaves the maps untouched.
        ensureNotBuilt();
        StoreCondition storeCondition = new StoreCondition(selection.getBaseStore(), condition);

        // One view per store and condition, shared by the hierarchies using them.
        StreamingViewId streamId = storeConditionViews.computeIfAbsent(storeCondition, k -> StreamingViewId.create());
        // Contributing the same hierarchy again overwrites its previous view id.
        hierarchyViews.put(hierarchy, streamId);

        // The set collapses duplicates: the same path and alias from two hierarchies counts once,
        // while aliases "x" and "y" on one path give the set {x, y}.
        recordFields(streamId, selection.getFields());

        if (isPivotCoordinate(hierarchy)) {
            if (pivotFactViews.containsKey(hierarchy.getCubeName())) {
                // Only one fact view per cube name is allowed; this throw comes after the
                // hierarchy view and its fields were already recorded.
                throw new IllegalArgumentException("A view already exists for this pivot coordinate.");
            }

            pivotFactViews.put(hierarchy.getCubeName(), streamId);
        }
    }

    private void recordFields(StreamingViewId streamId, List<AliasedField> fields) {
        Map<FieldPath, Set<String>> aliasesByPath =
                namesByExpressionByView.computeIfAbsent(streamId, k -> new HashMap<>());
        for (AliasedField field : fields) {
            aliasesByPath.computeIfAbsent(field.getFieldPath(), k -> new HashSet<>()).add(field.getAlias());
        }
    }

    @Override
    public ISelectionMapping build() throws IllegalStateException {
        ensureNotBuilt();
        try {
            Map<StreamingViewId, ISelectionMapping.StreamViewDefinition> streamDefinitions = storeConditionViews.entrySet().stream()
                    .map(entry -> {
                        StoreCondition storeCondition = entry.getKey();
                        StreamingViewId streamId = entry.getValue();

                        String baseStore = storeCondition.getStore();
                        // Each view's selection is built from the pooled alias map of every
                        // hierarchy that shares it.
                        Selection selection = new Selection(baseStore, toSelectionFields(namesByExpressionByView.get(streamId)));

                        return Map.entry(streamId, new ISelectionMapping.StreamViewDefinition(selection, storeCondition.getCondition()));
                    })
                    .collect(StreamUtil.entriesToUnmodifiableMap());

            return new SelectionMapping(
                streamDefinitions,
                Map.of(),
                hierarchyViews,
                Map.of(),
                pivotFactViews);
        } finally {
            // Marking built in finally means a build that throws still leaves the builder closed
            // to further calls.
            built = true;
        }
    }

    @Data
    private static class StoreCondition {
        /**
         * Together with condition, this forms the key that decides whether hierarchies share a
         * view.
         */
        private final String store;
        private final ICondition condition;
    }
}
