package com.ixdaro.pivot.externaldb.internal.contribution;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
import com.ixdaro.database.composite.internal.ICompositeDatabase;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.contribution.impl.CompositeDataContributor;
import com.ixdaro.pivot.contribution.impl.DatastoreDataContributor;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.impl.SchemaSelectionSession;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of the entry point for feeding a cube from a {@link ICompositeDatabase}.
 *
 */
public class CompositeDatabaseFeedingPolicy implements IActivePivotFeedingPolicy {

    /**
     * Instances are created only through create().
     */
    private CompositeDatabaseFeedingPolicy() {
        super();
    }

    /**
     * Creates a new {@link CompositeDatabaseFeedingPolicy}.
     *
     * @return the created policy
     */
    public static CompositeDatabaseFeedingPolicy create() {
        return new CompositeDatabaseFeedingPolicy();
    }

    @Override
    public ISelectionMappingBuilder createMappingBuilder(
            ISelectionDescription selectionDescription,
            IDatabaseSchemaEntityResolver entityResolver) {
        // The resolver must be a CompositeDatabaseSchemaEntityResolver; any other type makes this
        // cast throw ClassCastException.
        return new CompositeSelectionMappingBuilder((CompositeDatabaseSchemaEntityResolver) entityResolver);
    }

    @Override
    public SchemaSelectionSession createSession(
            IDatabase database,
            IActivePivotSchemaDescription description,
            ISelectionMapping selectionMapping) {
        // The object returned by the backdoor access must be an ICompositeDatabase, otherwise the
        // cast throws.
        final ICompositeDatabase compositeDb = (ICompositeDatabase) BackdoorGetter.access(database);
        // Fact views are built first because their ids are passed on and excluded from the feed
        // views. Each view id therefore lands in exactly one of the two maps.
        final Map<StreamingViewId, IStreamedView> factViews = createFactViews(compositeDb, description, selectionMapping);
        final Map<StreamingViewId, IStreamedView> feedViews = createFeedViews(
                compositeDb,
                description,
                selectionMapping,
                factViews.keySet());
        return new SchemaSelectionSession(
                database,
                selectionMapping,
                factViews,
                feedViews);
    }

    /**
     * Create all the views belonging to {@code mapping.getStreamDefinitions().keySet() -
     * cubeFactViewsIds}.
     *
     * @param database the database to extract the views from
     * @param description the schema description
     * @param mapping the selection mapping
     * @param cubeFactViewIds the ids of views belonging to pivots of the schema
     * @return a map of all views represented by a selection
     */
    private static Map<StreamingViewId, IStreamedView> createFeedViews(
            ICompositeDatabase database,
            IActivePivotSchemaDescription description,
            ISelectionMapping mapping,
            Set<StreamingViewId> cubeFactViewIds) {
        // Every stream definition that is not a pivot's fact view becomes a hierarchy view.
        final Stream<Map.Entry<StreamingViewId, IStreamedView>> hierarchyViews = mapping.getStreamDefinitions()
                .keySet()
                .stream()
                .filter(id -> !cubeFactViewIds.contains(id))
                .map(id -> Map.entry(
                        id,
                        createHierarchyView(
                                database,
                                mapping.getHierarchies(id),
                                mapping.getSelection(id),
                                mapping.getCondition(id))));
        // One view per partial provider, keyed by the view id that the mapping assigned to that
        // provider.
        final Stream<Map.Entry<StreamingViewId, IStreamedView>> providerViews = mapping.getPartialProviderSelections()
                .entrySet()
                .stream()
                .map(entry -> Map.entry(
                        mapping.getPartialProviderViewId(entry.getKey()),
                        StreamViewUtils.createProviderView(
                                database,
                                entry.getKey(),
                                entry.getValue(),
                                StreamViewUtils.buildProviderPartitioning(description, entry.getKey()),
                                createDictionaryAccessor(database))));
        // Hierarchy and provider views are merged into a single unmodifiable map.
        return Stream.concat(hierarchyViews, providerViews)
                .collect(StreamUtil.entriesToUnmodifiableMap());
    }

    /**
     * Creates a streaming view for a hierarchy using a {@link ISelection} which can be SQL or
     * DATASTORE backed.
     *
     * @param database the database containing the selection
     * @param hierarchiesCoord the hierarchy coordinates to build the view for
     * @param sourceSelection the selection from which the view should be build
     * @param condition an additional condition applied on the source selection
     * @return a streamed view of the requested hierarchies
     */
    private static IStreamedView createHierarchyView(
            ICompositeDatabase database,
            List<HierarchySchemaCoordinate> hierarchiesCoord,
            ISelection sourceSelection,
            ICondition condition) {
        // Selections whose base store lives on the external database are streamed through
        // StreamViewUtils. All others are read from the datastore.
        if (database.getEntityResolver().onExternalDatabase(sourceSelection.getBaseStore())) {
            return StreamViewUtils.createHierarchyView(
                    database,
                    hierarchiesCoord,
                    new ISelectionMapping.StreamViewDefinition(
                            sourceSelection,
                            condition));
        }
        // On the datastore path the hierarchy coordinates are not needed; only the selection and
        // condition shape the view.
        return DatastoreDataContributor.createListView(
                database,
                sourceSelection,
                condition);
    }

    @Override
    public IDataContributor createDataContributor(
            ISchemaSelectionSessionHolder selectionSessionHolder,
            boolean considerBranches) {
        // A new contributor is created on every call, bound to the given session holder.
        return new CompositeDataContributor(selectionSessionHolder, considerBranches);
    }

    /**
     * Creates a streaming view for each pivot of the schema.
     *
     * @param database the database used to create the views
     * @param description the schema description
     * @param selectionMapping the selection mapping
     * @return a map associating the id of the view to the created view
     */
    private static Map<StreamingViewId, IStreamedView> createFactViews(
            final ICompositeDatabase database,
            final IActivePivotSchemaDescription description,
            final ISelectionMapping selectionMapping) {
        // One fact view per pivot, keyed by that pivot's fact view id.
        return selectionMapping.getPivotNames().stream().map(pivotName -> {
            final StreamingViewId viewId = selectionMapping.getFactViewId(pivotName);
            // getDescription is looked up twice per pivot, once here and once inside
            // getLevelFields. Each lookup is a linear scan of the instance descriptions.
            final IStreamedView streamView = StreamViewUtils.createListView(
                    database,
                    selectionMapping.getSelection(viewId),
                    selectionMapping.getCondition(viewId),
                    getLevelFields(description, pivotName),
                    getDescription(description, pivotName).getAggregateProvider(),
                    createDictionaryAccessor(database));
            return Map.entry(
                    viewId,
                    streamView);
        }).collect(StreamUtil.entriesToUnmodifiableMap());
    }

    /**
     * Get the active pivot description for a given name.
     *
     * @param description the schema description
     * @param pivotName the name of the pivot
     * @return the description of the requested pivot
     */
    private static IActivePivotDescription getDescription(
            final IActivePivotSchemaDescription description,
            final String pivotName) {
        // Takes the first instance whose id equals the pivot name. An unknown name throws
        // IxdaRoRuntimeException instead of returning null.
        return description.getActivePivotInstanceDescriptions()
                .stream()
                .filter(p -> p.getId().equals(pivotName))
                .findFirst()
                .orElseThrow(() -> new IxdaRoRuntimeException("No pivot named " + pivotName))
                .getActivePivotDescription();
    }

    /**
     * Get the paths to all levels fields.
     *
     * @param description the schema description
     * @param pivotName the pivot name
     * @return all level paths
     */
    private static List<String> getLevelFields(
            final IActivePivotSchemaDescription description,
            final String pivotName) {
        // Flattens dimensions, then hierarchies, then levels, and keeps each level's selection
        // field. Levels without a selection field are dropped. For example, two dimensions holding
        // one and two hierarchies of two levels each give at most 6 fields.
        return getDescription(description, pivotName)
                .getAxisDimensions()
                .getValues()
                .stream()
                .map(IAxisDimensionDescription::getHierarchies)
                .flatMap(Collection::stream)
                .map(IHierarchyDescription::getLevels)
                .flatMap(Collection::stream)
                .map(IAxisLevelDescription::getSelectionField)
                .filter(Objects::nonNull)
                .collect(Collectors.toUnmodifiableList());
    }

    /**
     * The returned function resolves the field and its dictionary on each call, not when the
     * function is created. It yields an empty Optional when the source field has no dictionary.
     */
    private static Function<ReachableField, Optional<? extends IWritableDictionary<Object>>> createDictionaryAccessor(ICompositeDatabase db) {
        return reachableField -> {
            final IDataTableField tableField = db.getEntityResolver().getField(reachableField);
            final StoreField sourceField = new StoreField(tableField.getTableName(), tableField.getName());
            return db.extractDictionary(sourceField).map(dico -> (IWritableDictionary<Object>) dico);
        };
    }
}
