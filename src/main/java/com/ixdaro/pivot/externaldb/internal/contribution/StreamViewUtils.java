package com.ixdaro.pivot.externaldb.internal.contribution;

import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.IQueryResultFormat;
import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.database.commons.internal.query.QueryResultFormat;
import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabase;
import com.ixdaro.database.internal.selection.IAggregatedSelection;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.pivot.private_.source.ISelectionMapping;
import com.selsaren.condition.ICondition;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.IPartitioningDescription;
import com.selsaren.store.part.SimplePartitioningFormat;
import com.selsaren.store.part.impl.AdaptivePartitioningDescription;
import com.selsaren.store.part.impl.ConstantPartitioningDescription;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Helpers that build streamed views, their queries and their partitionings for pivot feeding.
 */
class StreamViewUtils {

  private StreamViewUtils() {};

  /**
   * Creates the streamed view of the base store of a list.
   *
   * @param database database instance of the schema
   * @param selection selection whose base store and aliased fields to stream
   * @param condition condition to apply to elements streamed to pivot
   * @param levelSelectionFields the list of fields to consider for distributing load when the main
   *        provider is a just-in-time provider
   * @param mainProvider provider for which to create the list view
   * @param dictionaryAccessor provider of dictionaries for each field
   * @return the streamed view
   */
  public static IStreamedView createListView(
      final IInternalDatabase database,
      final ISelection selection,
      final ICondition condition,
      final List<String> levelSelectionFields,
      final IAggregateProviderDefinition mainProvider,
      Function<ReachableField, Optional<? extends IWritableDictionary<Object>>> dictionaryAccessor) {
    // Same partitioning rule as for SQL list views: adaptive on the level fields for just-in-time,
    // constant otherwise.
    final IPartitioningDescription partitioningDescription =
        isJustInTimeProvider(mainProvider)
            ? new AdaptivePartitioningDescription(levelSelectionFields)
            : ConstantPartitioningDescription.INSTANCE;

    final QueryResultFormat queryResultFormat =
        getQueryResultFormat(
            selection.getFields(),
            selection.getBaseStore(),
            database.getEntityResolver(),
            dictionaryAccessor);
    final IPartitioning partitioning =
        createPartitioning(partitioningDescription, queryResultFormat);
    final IPreparedListQuery query =
        createListViewQuery(database, selection, condition, partitioning);
    return database.getDataStreamer().createStreamedView(query);
  }

  public static IPreparedListQuery createListViewQuery(
      IInternalDatabase database, ISelection selection, ICondition condition, IPartitioning partitioning) {
    return database
        .getQueryManager()
        .listQuery()
        .forTable(selection.getBaseStore())
        .withCondition(condition)
        .withAliasedFields(selection.getFields())
        .withCustomPartitioning(partitioning)
        .withAutoNumaNodeSelector()
        .compile();
  }

  /**
   * Creates the streamed view that streams the elements to consider for the computation of a
   * hierarchy member count.
   *
   * @param database database instance of the schema
   * @param hierarchiesCoord the coordinates of the hierarchies
   * @param streamDef definition of the base store to stream
   * @return the streamed view
   */
  public static IStreamedView createHierarchyView(
      final IInternalDatabase database,
      final List<HierarchySchemaCoordinate> hierarchiesCoord,
      final ISelectionMapping.StreamViewDefinition streamDef) {
    // No aggregated elements are requested, so the query returns only the distinct combinations of
    // the selection fields. The pivot_name tag joins distinct cube names in first-seen order; for
    // example, hierarchies of cubes A, A, B give "A,B".
    final IPreparedAggregateQuery query =
        database
            .getQueryManager()
            .aggregateQuery()
            .forTable(streamDef.getSelection().getBaseStore())
            .withCondition(streamDef.getCondition())
            .aggregate(List.of())
            .groupBy(streamDef.getSelection().getFields())
            .withQueryTags(
                Map.of(
                    "category",
                    "hierarchy_feeding",
                    "pivot_name",
                    hierarchiesCoord.stream()
                        .map(HierarchySchemaCoordinate::getCubeName)
                        .distinct()
                        .collect(Collectors.joining(","))))
            .compile();
    return database.getDataStreamer().createStreamedView(query);
  }

  /**
   * Creates the aggregation view for the given partial provider ID and selection.
   *
   * @param database database instance of the schema
   * @param providerCoordinate the provider coordinate: pivot name and provider name
   * @param selection the aggregated selection of the partial provider
   * @return the streamed view
   */
  public static IStreamedView createProviderView(
      IInternalDatabase database,
      ProviderCoordinate providerCoordinate,
      IAggregatedSelection selection,
      IPartitioningDescription partitioningDescription,
      final Function<ReachableField, Optional<? extends IWritableDictionary<Object>>>
          dictionaryAccessor) {
    final IPartitioning partitioning =
        createPartitioning(
            partitioningDescription,
            getQueryResultFormat(
                selection.getGroupByFields(),
                selection.getBaseStore(),
                database.getEntityResolver(),
                dictionaryAccessor));
    final IPreparedAggregateQuery query =
        createProviderViewQuery(database, providerCoordinate, selection, partitioning);
    return database.getDataStreamer().createStreamedView(query);
  }

  public static IPreparedAggregateQuery createProviderViewQuery(
      IInternalDatabase database,
      ProviderCoordinate providerCoordinate,
      IAggregatedSelection selection,
      IPartitioning partitioning) {
    // The query tags name the pivot and the provider, so each feeding query can be traced to the
    // partial provider it feeds.
    return database
        .getQueryManager()
        .aggregateQuery()
        .forTable(selection.getBaseStore())
        .withCondition(selection.getCondition())
        .aggregate(selection.getAggregatedElements())
        .groupBy(selection.getGroupByFields())
        .withCustomPartitioning(partitioning)
        .withAutoNumaNodeSelector()
        .withQueryTags(
            Map.of(
                "category",
                "aggregate_provider_feeding",
                "pivot_name",
                providerCoordinate.getPivotId(),
                "provider_name",
                providerCoordinate.getProviderName()))
        .compile();
  }

  /**
   * Builds the description of the partitioning that must be used for the requests that feed a
   * provider.
   *
   * @param schemaDescription the schema description
   * @param coordinate the provider coordinate
   * @return the partitioning description to use
   */
  public static IPartitioningDescription buildProviderPartitioning(
      final IActivePivotSchemaDescription schemaDescription, ProviderCoordinate coordinate) {
    // Matches on the pivot id and takes the first match. A missing pivot throws
    // IxdaRoRuntimeException.
    final IActivePivotInstanceDescription pivotDescription =
        schemaDescription.getActivePivotInstanceDescriptions().stream()
            .filter(pivot -> pivot.getId().equals(coordinate.getPivotId()))
            .findFirst()
            .orElseThrow(
                () -> new IxdaRoRuntimeException("No pivot with id " + coordinate.getPivotId()));
    // Provider names are matched exactly within that pivot's partial providers. A missing name
    // throws IxdaRoRuntimeException.
    final IPartialProviderDefinition providerDescription =
        pivotDescription.getActivePivotDescription().getAggregateProvider().getPartialProviders()
            .stream()
            .filter(provider -> provider.getName().equals(coordinate.getProviderName()))
            .findFirst()
            .orElseThrow(
                () ->
                    new IxdaRoRuntimeException(
                        "No provider with name " + coordinate.getProviderName()));
    final IPartitioningDescription partitioningDescription =
        providerDescription.getPartitioningDescription();
    // A provider defined without partitioning falls back to constant partitioning, so callers
    // never receive null.
    return partitioningDescription == null
        ? ConstantPartitioningDescription.INSTANCE
        : partitioningDescription;
  }

  static IPartitioning createPartitioning(
      final IPartitioningDescription partitioningDescription,
      final IQueryResultFormat format) {
    // The partitioning format carries the field names of the dictionarized record format. A
    // partitioning field with no dictionary in the format throws IxdaRoRuntimeException, so
    // every partitioning field must be dictionarized.
    return partitioningDescription.toPartitioning(
        new SimplePartitioningFormat(
            SqlDatabaseFeedingPolicy.class.getSimpleName(),
            format.getDictionarizedRecordFormat().getFieldNames()),
        fieldName ->
            (IWritableDictionary)
                format
                    .getDictionary(fieldName)
                    .orElseThrow(
                        () ->
                            new IxdaRoRuntimeException(
                                "Field " + fieldName + " is not dictionarized")));
  }

  static boolean isJustInTimeProvider(final IAggregateProviderDefinition mainProvider) {
    // Comparison is exact and case-sensitive. A provider with a null plugin key makes this throw
    // NullPointerException.
    return mainProvider.getPluginKey().equals("JUST_IN_TIME");
  }

  private static QueryResultFormat getQueryResultFormat(
      final List<AliasedField> selectionFields,
      final String baseTableName,
      final IDatabaseSchemaEntityResolver entityResolver,
      Function<ReachableField, Optional<? extends IWritableDictionary<Object>>> dictionaryAccessor) {
    // Pairs the plain record format with the dictionaries collected for the aliased fields.
    return QueryResultFormat.fromPlainFormat(
        SchemaHelper.getRecordFormat(selectionFields, baseTableName, entityResolver),
        collectDictionaries(baseTableName, selectionFields, entityResolver, dictionaryAccessor));
  }

  private static Map<String, IDictionary<Object>> collectDictionaries(
      final String baseTable,
      final Collection<AliasedField> fields,
      final IDatabaseSchemaEntityResolver entityResolver,
      Function<ReachableField, Optional<? extends IWritableDictionary<Object>>> dictionaryAccessor) {
    // Fields for which the accessor yields no dictionary are left out of the map. Such fields
    // cannot serve as partitioning fields later.
    final Map<String, IDictionary<Object>> dictionaries = new HashMap<>();
    for (final AliasedField field : fields) {
      final ReachableField reachableField = new ReachableField(baseTable, field.getFieldPath());
      // The field is resolved before the dictionary is looked up, because its type supplies the
      // default value mapped into the dictionary.
      final IDataTableField tableField = entityResolver.getField(reachableField);
      final Optional<? extends IWritableDictionary<Object>> dictionary =
          dictionaryAccessor.apply(reachableField);
      dictionary.ifPresent(
          dict -> {
            // Initialize the dictionary with the default value
            dict.map(tableField.getType().getDefaultValue());
            // Keyed by alias, not by field path. Two aliases of the same field get separate
            // entries pointing to the same dictionary, and a repeated alias keeps only the last
            // entry.
            dictionaries.put(field.getAlias(), dict);
          });
    }
    return dictionaries;
  }
}
