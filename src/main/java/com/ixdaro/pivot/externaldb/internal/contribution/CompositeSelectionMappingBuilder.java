package com.ixdaro.pivot.externaldb.internal.contribution;

import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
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
import com.selsaren.store.selection.impl.Selection;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implementation of {@link ISelectionMappingBuilder} for {@link ICompositeDatabase composite
 * databases}.
 *
 */
public class CompositeSelectionMappingBuilder extends ASelectionMappingBuilder {

    /** Representation of the selection of all contributed hierarchies */
    private final Map<StreamingViewId, ISelectionMapping.StreamViewDefinition> streamDefinitions = new HashMap<>();
    /** The mapping from hierarchy coordinates to streaming view ids */
    private final Map<HierarchySchemaCoordinate, StreamingViewId> hierarchyViews = new HashMap<>();
    /** The aggregated selection for all contributed partial providers */
    private final Map<StreamingViewId, IAggregatedSelection> aggregatedSelections = new HashMap<>();
    /** The mapping from provider coordinates to streaming view ids */
    private final Map<ProviderCoordinate, StreamingViewId> providerViews = new HashMap<>();
    /**
     * Mapping from pairs {@link ISelection#getBaseStore() sub-store}/{@link ICondition} to the
     * streaming view id handling the creation of that sub-store.
     */
    private final Map<IPair<String, ICondition>, StreamingViewId> subStoreToStreamingViewId = new HashMap<>();
    /** Mapping from a streaming view id to the field paths it must extract from the source store */
    private final Map<StreamingViewId, Map<FieldPath, Set<String>>> streamViewIdToFieldPaths = new HashMap<>();

    /**
     * Entity resolver of the schema backed by {@link ICompositeDatabase the database}.
     */
    private final CompositeDatabaseSchemaEntityResolver entityResolver;

    /**
     * Constructor.
     *
     * @param entityResolver the entity resolver
     */
    public CompositeSelectionMappingBuilder(final CompositeDatabaseSchemaEntityResolver entityResolver) {
        // Stored as given; every contribution uses it to decide which side of the composite
        // database a store belongs to.
        this.entityResolver = entityResolver;
    }

    @Override
    public void contribute(final HierarchySchemaCoordinate hierarchy,
                           final ISelection selection,
                           final ICondition condition,
                           boolean isAnalysisHierarchy) throws IllegalStateException, IllegalArgumentException {
        // Contributions are rejected once build() has run.
        ensureNotBuilt();
        // Routing depends only on where the selection's base store lives, not on the hierarchy
        // kind.
        if (entityResolver.onExternalDatabase(selection.getBaseStore())) {
            // the target hierarchy is on the database
            contributeSqlHierarchy(hierarchy, selection, condition);
        } else {
            // the target hierarchy is on the datastore (dimension hierarchy)
            if (isPivotCoordinate(hierarchy)) {
                // A pivot's fact source must be on the external database. Datastore stores may
                // only back dimension hierarchies.
                throw new IllegalStateException("Composite database does not support global feeding from local database");
            }
            contributeDatastoreHierarchy(hierarchy, selection, condition);
        }
    }

    /**
     * Builds the streaming view for a datastore hierarchy. It groups any dimension hierarchies from
     * the same store/condition to avoid running multiple stream for the same store if several
     * dimension hierarchies come from it.
     *
     * @param hierarchy the hierarchy coordinate
     * @param selection the selection that represents the hierarchy
     * @param condition the associated condition
     */
    private void contributeDatastoreHierarchy(
            final HierarchySchemaCoordinate hierarchy,
            final ISelection selection,
            final ICondition condition) {
        // Hierarchies with an equal base store and an equal condition share one view id. For
        // example, two hierarchies reading store "A" under the same condition map to a single
        // stream whose fields are merged in build(). A different condition gives a separate
        // stream.
        final StreamingViewId streamId = subStoreToStreamingViewId.computeIfAbsent(
                new Pair<>(
                        selection.getBaseStore(),
                        condition),
                k -> StreamingViewId.create());
        hierarchyViews.put(hierarchy, streamId);
        recordFields(streamId, selection.getFields());
    }

    /**
     * Records the aliases of the selected fields, grouped by field path, for the given view.
     *
     * @param streamId the streaming view id
     * @param selectedFields the fields selected for that view
     */
    private void recordFields(
            final StreamingViewId streamId,
            final List<AliasedField> selectedFields) {
        // Aliases are grouped per field path. The same path selected under two aliases keeps both,
        // while a repeated alias is stored once.
        final Map<FieldPath, Set<String>> aliasesByPath = streamViewIdToFieldPaths.computeIfAbsent(streamId, k -> new HashMap<>());
        selectedFields.forEach(field -> aliasesByPath
                .computeIfAbsent(field.getFieldPath(), k -> new HashSet<>())
                .add(field.getAlias()));
    }

    /**
     * Contributes a hierarchy backed by the external database.
     *
     * @param hierarchy the hierarchy coordinates
     * @param selection the selection representing the hierarchy
     * @param condition the condition to apply on the selection
     */
    private void contributeSqlHierarchy(
            final HierarchySchemaCoordinate hierarchy,
            final ISelection selection,
            final ICondition condition) {
        // External hierarchies never share a view; each contribution gets a fresh id.
        final StreamingViewId streamId = StreamingViewId.create();
        // A hierarchy may be contributed only once on this path; a second contribution throws.
        final StreamingViewId previous = hierarchyViews.put(hierarchy, streamId);
        if (previous != null) {
            throw new IllegalStateException("Hierarchy " + hierarchy + " is contributed several times");
        }
        final ISelectionMapping.StreamViewDefinition streamViewDefinition = new ISelectionMapping.StreamViewDefinition(selection, condition);
        // External definitions are complete at contribution time. Datastore ones are only
        // assembled in build(), once all their fields are known.
        streamDefinitions.put(streamId, streamViewDefinition);
        // The fact view is recorded under the cube name, so createFactViews can find it per pivot.
        if (isPivotCoordinate(hierarchy)) {
            // if the contribution is the source store of the fact table, we register the fact view id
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
        // Aggregate providers must read from the external database.
        if (!entityResolver.onExternalDatabase(baseStore)) {
            throw new UnsupportedOperationException(
                    "Composite database does not support having an aggregate provider on local database");
        }

        final StreamingViewId streamId = StreamingViewId.create();
        // Each provider may be contributed only once; a second contribution throws.
        final StreamingViewId previous = providerViews.put(provider, streamId);
        if (previous != null) {
            throw new IllegalStateException("Provider " + provider + " is contributed several times");
        }

        // The filters become a condition that is ANDed with the given condition, so rows must
        // satisfy both.
        final ICondition filterCondition = convertFiltersToCondition(filters);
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
        // Datastore stream definitions are created only here, after every contribution. This way
        // the fields of all hierarchies sharing a view end up in one selection.
        subStoreToStreamingViewId.forEach((subStore, streamId) -> {
            final String baseStore = subStore.getLeft();
            // Every id in this map has recorded fields, because contributeDatastoreHierarchy calls
            // recordFields right after assigning the id.
            final Selection selection = new Selection(baseStore, toSelectionFields(streamViewIdToFieldPaths.get(streamId)));
            streamDefinitions.put(streamId, new ISelectionMapping.StreamViewDefinition(selection, subStore.getRight()));
        });
        // Sets the flag that ensureNotBuilt checks, so later contribute or build calls are
        // rejected.
        built = true;
        return new SelectionMapping(
                streamDefinitions,
                aggregatedSelections,
                hierarchyViews,
                providerViews,
                pivotFactViews);
    }

}
