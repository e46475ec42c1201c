/*
 * Builds the streamed views that feed pivots from an SQL external database, and plugs the
 * pre-aggregated mapping builder and data contributor into the feeding policy contract.
 * createSession unwraps the database and calls createViews, which assembles three kinds of views.
 * The first kind is one list view per pivot fact selection. The second is hierarchy views for
 * stream definitions that are not already fact views. The third is aggregate views for partial
 * providers. The resulting views are then split into fact views (one per pivot) and feed views
 * (everything else) for a SchemaSelectionSession. Partitioning depends on the provider kind:
 * adaptive over level fields for just-in-time main providers, constant otherwise, or the partial
 * provider's own description.
 */
package com.ixdaro.pivot.externaldb.internal.contribution;

import com.ixdaro.activepivot.core.intf.internal.contribution.IActivePivotFeedingPolicy;
import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.copper.recast.ISchemaSelectionSessionHolder;
import com.ixdaro.database.api.IDatabase;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.internal.BackdoorGetter;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.database.sql.internal.ISqlDatabase;
import com.ixdaro.database.sql.internal.schema.SqlSchemaHelper;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.contribution.impl.PreAggregatedDataContributor;
import com.ixdaro.pivot.contribution.impl.PreAggregatedSelectionMappingBuilder;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.impl.SchemaSelectionSession;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.impl.AdaptivePartitioningDescription;
import com.selsaren.store.part.impl.ConstantPartitioningDescription;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class SqlDatabaseFeedingPolicy implements IActivePivotFeedingPolicy {

  /**
   * Instances come only from create(); the class keeps no state, so every instance behaves the
   * same.
   */
  private SqlDatabaseFeedingPolicy() {}

  /**
   * Creates an {@link SqlDatabaseFeedingPolicy}.
   *
   * @return The new {@link IActivePivotFeedingPolicy}.
   */
  public static SqlDatabaseFeedingPolicy create() {
    return new SqlDatabaseFeedingPolicy();
  }

  @Override
  public ISelectionMappingBuilder createMappingBuilder(
      ISelectionDescription selectionDescription, IDatabaseSchemaEntityResolver entityResolver) {
    // Both arguments are ignored: the builder is the same whatever the selection or resolver.
    return new PreAggregatedSelectionMappingBuilder();
  }

  @Override
  public SchemaSelectionSession createSession(
      IDatabase database,
      IActivePivotSchemaDescription description,
      ISelectionMapping selectionMapping) {
    // The cast fails with ClassCastException when the accessed database is not an ISqlDatabase.
    // createViews must run before the split below, because both fact and feed maps are carved out
    // of this single map.
    final Map<StreamingViewId, IStreamedView> views =
        createViews((ISqlDatabase) BackdoorGetter.access(database), description, selectionMapping);
    final Map<StreamingViewId, IStreamedView> factViews =
        getPivotFactViews(description, selectionMapping, views);
    final Map<StreamingViewId, IStreamedView> feedViews = getPivotFeedViews(views, factViews);
    // The session receives the two maps as disjoint parts of the same view set, because feed views
    // exclude every fact view id.
    return new SchemaSelectionSession(database, selectionMapping, factViews, feedViews);
  }

  private static Map<StreamingViewId, IStreamedView> getPivotFactViews(
      final IActivePivotSchemaDescription description,
      final ISelectionMapping selectionMapping,
      final Map<StreamingViewId, IStreamedView> views) {
    // distinct() is required because toUnmodifiableMap throws IllegalStateException on duplicate
    // keys, which would happen if two pivots mapped to the same fact view id.
    return description.getActivePivotInstanceDescriptions().stream()
        .map(IActivePivotInstanceDescription::getId)
        .map(selectionMapping::getFactViewId)
        .distinct()
        .collect(Collectors.toUnmodifiableMap(Function.identity(), views::get));
  }

  private static Map<StreamingViewId, IStreamedView> getPivotFeedViews(
      final Map<StreamingViewId, IStreamedView> views,
      final Map<StreamingViewId, IStreamedView> factViews) {
    // Set difference on keys; for example, views {A, B, C} with fact views {A} give feed views {B,
    // C}.
    return views.entrySet().stream()
        .filter(entry -> !factViews.containsKey(entry.getKey()))
        .collect(StreamUtil.entriesToUnmodifiableMap());
  }

  @Override
  public IDataContributor createDataContributor(
      ISchemaSelectionSessionHolder selectionSessionHolder, boolean considerBranches) {
    // considerBranches is passed through unchanged; this policy adds no behaviour of its own to
    // contribution.
    return new PreAggregatedDataContributor(selectionSessionHolder, considerBranches);
  }

  /**
   * Creates the views that stream the feeding data from the SQL external database for the selection
   * to pivot mapping {@code mapping} of a {@link
   * com.selsaren.store.impl.SchemaSelectionSession}.
   *
   * @param database the database
   * @param description the active view description
   * @param mapping the mapping between selections and the pivot needs
   * @return the created streamed views, indexed by their {@link
   *     StreamingViewId stream view ID}
   */
  public static Map<StreamingViewId, IStreamedView> createViews(
      final ISqlDatabase database,
      final IActivePivotSchemaDescription description,
      final ISelectionMapping mapping) {

    // Built first and materialised as a map, because createHierarchyViews filters stream
    // definitions against its keys.
    final Map<StreamingViewId, IStreamedView> baseViews =
        createListViews(database, description, mapping);

    // The streams returned here and below are lazy, so their views are only created when the
    // collect at the end of this method runs.
    final Stream<Map.Entry<StreamingViewId, IStreamedView>> hierarchyViews =
        createHierarchyViews(database, mapping, baseViews);

    final Stream<Map.Entry<StreamingViewId, IStreamedView>> providerViews =
        createProviderViews(database, description, mapping);

    // The three sources are concatenated in order. Hierarchy ids never clash with base ids,
    // because createHierarchyViews drops any id already in baseViews.
    return Stream.of(baseViews.entrySet().stream(), hierarchyViews, providerViews)
        .flatMap(Function.identity())
        .collect(StreamUtil.entriesToUnmodifiableMap());
  }

  private static Map<StreamingViewId, IStreamedView> createListViews(
      final ISqlDatabase database,
      final IActivePivotSchemaDescription description,
      final ISelectionMapping selectionMapping) {
    // Mutable map local to this call; the caller only reads it.
    final Map<StreamingViewId, IStreamedView> factViews = new HashMap<>();
    // Iterates the mapping's pivot names, not the description's, so each name must also exist in
    // the description or the lookups below throw.
    for (final String pivotName : selectionMapping.getPivotNames()) {
      final StreamingViewId viewId = selectionMapping.getFactViewId(pivotName);
      // Both lookups throw IxdaRoRuntimeException when the mapping names a pivot absent from
      // the schema description.
      final List<String> levelFields = getLevelFields(description, pivotName);
      final IAggregateProviderDefinition mainProvider =
          getDescription(description, pivotName).getAggregateProvider();
      // Each pivot gets a list view over its mapped selection and condition. The partitioning is
      // chosen from its main provider and level fields.
      factViews.put(
          viewId,
          createListView(
              database,
              selectionMapping.getSelection(viewId),
              selectionMapping.getCondition(viewId),
              levelFields,
              mainProvider));
    }
    return factViews;
  }

  /**
   * Matches pivot ids with equals and takes the first instance; a second instance with the same id
   * would never be reached.
   */
  private static IActivePivotDescription getDescription(
      IActivePivotSchemaDescription description, String pivotName) {
    return description.getActivePivotInstanceDescriptions().stream()
        .filter((IActivePivotInstanceDescription p) -> p.getId().equals(pivotName))
        .findFirst()
        .orElseThrow(() -> new IxdaRoRuntimeException("No pivot named " + pivotName))
        .getActivePivotDescription();
  }

  private static List<String> getLevelFields(
      IActivePivotSchemaDescription description, String pivotName) {
    // Flattens dimensions, then hierarchies, then levels, keeping their order. Levels with no
    // selection field are skipped, so the list may be empty.
    return getDescription(description, pivotName).getAxisDimensions().getValues().stream()
        .map(IAxisDimensionDescription::getHierarchies)
        .flatMap(Collection::stream)
        .map(IHierarchyDescription::getLevels)
        .flatMap(Collection::stream)
        .map(IAxisLevelDescription::getSelectionField)
        .filter(Objects::nonNull)
        .collect(Collectors.toUnmodifiableList());
  }

  private static Stream<Map.Entry<StreamingViewId, IStreamedView>> createProviderViews(
      final ISqlDatabase database,
      final IActivePivotSchemaDescription description,
      final ISelectionMapping mapping) {
    // One entry per partial provider selection. buildProviderPartitioning throws
    // IxdaRoRuntimeException when the provider's pivot or name is not in the description.
    return mapping.getPartialProviderSelections().entrySet().stream()
        .map(
            entry ->
                Map.entry(
                    mapping.getPartialProviderViewId(entry.getKey()),
                    createProviderView(
                        database,
                        entry.getKey(),
                        entry.getValue(),
                        StreamViewUtils.buildProviderPartitioning(description, entry.getKey()))));
  }

  private static Stream<Map.Entry<StreamingViewId, IStreamedView>> createHierarchyViews(
      final ISqlDatabase database,
      final ISelectionMapping mapping,
      final Map<StreamingViewId, IStreamedView> baseViews) {
    // A stream definition whose id is already a fact view is reused rather than streamed twice.
    // The new view keeps the mapping's selection and condition, so it streams only the rows the
    // condition accepts.
    return mapping.getStreamDefinitions().keySet().stream()
        .filter(Predicate.not(baseViews::containsKey))
        .map(
            id ->
                Map.entry(
                    id,
                    StreamViewUtils.createHierarchyView(
                        database,
                        mapping.getHierarchies(id),
                        new ISelectionMapping.StreamViewDefinition(
                            mapping.getSelection(id), mapping.getCondition(id)))));
  }

  private static IStreamedView createListView(
      final ISqlDatabase database,
      final ISelection selection,
      final ICondition condition,
      final List<String> levelSelectionFields,
      final IAggregateProviderDefinition mainProvider) {
    // Only a main provider whose plugin key is exactly "JUST_IN_TIME" gets adaptive partitioning.
    // For example, with level fields ["Desk", "Book"] the partitioning description is
    // AdaptivePartitioningDescription(["Desk", "Book"]); any other plugin key gives the constant
    // partitioning.
    final IPartitioningDescription partitioningDescription =
        StreamViewUtils.isJustInTimeProvider(mainProvider)
            ? new AdaptivePartitioningDescription(levelSelectionFields)
            : ConstantPartitioningDescription.INSTANCE;
    // The result format is resolved against the database's master head version, so field types and
    // dictionaries come from that version's schema.
    final QueryResultFormat queryResultFormat =
        SqlSchemaHelper.getQueryResultFormat(
            selection.getFields(),
            selection.getBaseStore(),
            database.getVersionAccessor().getMasterHead(),
            database.getEntityResolver());
    // Fails with IxdaRoRuntimeException when a partitioning field (such as a level field above)
    // has no dictionary in this format.
    final IPartitioning partitioning =
        StreamViewUtils.createPartitioning(partitioningDescription, queryResultFormat);
    // The same partitioning object is handed to the query so the streamed rows are split the way
    // the format allows.
    final IPreparedListQuery query =
        StreamViewUtils.createListViewQuery(database, selection, condition, partitioning);
    return database.getDataStreamer().createStreamedView(query);
  }

  /**
   * Mirrors createListView but builds an aggregate query, and takes its partitioning from the
   * partial provider definition instead of the main provider.
   */
  private static IStreamedView createProviderView(
      final ISqlDatabase database,
      final ProviderCoordinate providerCoordinate,
      final IAggregatedSelection selection,
      final IPartitioningDescription partitioningDescription) {
    // Uses the group-by fields rather than all selection fields, because the aggregate query only
    // returns grouped columns plus aggregates.
    final QueryResultFormat queryResultFormat =
        SqlSchemaHelper.getQueryResultFormat(
            selection.getGroupByFields(),
            selection.getBaseStore(),
            database.getVersionAccessor().getMasterHead(),
            database.getEntityResolver());
    final IPartitioning partitioning =
        StreamViewUtils.createPartitioning(partitioningDescription, queryResultFormat);
    // The query is tagged with category "aggregate_provider_feeding" and the pivot and provider
    // names from the coordinate.
    final IPreparedAggregateQuery query =
        StreamViewUtils.createProviderViewQuery(database, providerCoordinate, selection, partitioning);
    return database.getDataStreamer().createStreamedView(query);
  }

}
