package com.ixdaro.directquery.internal;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.schema.SchemaValidationUtil;
import com.ixdaro.database.internal.schema.IAggregateTableFilter;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.internal.reagg.impl.SqlReAggregationFunctionPlugin;
import com.ixdaro.database.sql.internal.schema.impl.AggregateTableFilterUtil;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotManagerDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaInstanceDescription;
import com.syvirel.biz.pivot.definitions.IAdvancedAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IAggregatedMeasureDescription;
import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.definitions.IMeasuresDescription;
import com.syvirel.biz.pivot.definitions.INativeMeasureDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;
import com.syvirel.biz.pivot.definitions.ISelectionDescription;
import com.syvirel.biz.pivot.impl.ActivePivotSchemaBuilder;
import com.syvirel.fwk.impl.Pair;
import com.syvirel.fwk.util.impl.QfsCollections;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Util class to build an aggregate table from a schema description and a partial provider.
 *
 */
public final class AggregateTableUtil {

	/**
	 * The constructor is hidden, this is an utility class.
	 */
	private AggregateTableUtil() {
	}

	/**
	 * Validate that the given aggregate table is coherent with the given partial provider.
	 *
	 * @param aggregateTable the aggregate table to validate the partial provider against
	 * @param selectionDescription the selection the partial provider is built on
	 * @param pivotDescription the pivot description
	 * @param partialProviderName the name of the partial provider to validate against the
	 *        aggregate table
	 * @throws InvalidSchemaException if the selection is missing, if the provider cannot be found,
	 *         or if the provider contains levels, measures or filters not handled or too precise
	 *         compared to the aggregate table defines
	 */
	public static void validateAggregateTableForProvider(
			final InternalAggregateTable aggregateTable,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription,
			final String partialProviderName
	) {
		// Checked first because all three validations below dereference the selection.
		if (selectionDescription == null) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"No selection corresponding to the provider to validate " + partialProviderName);
		}

		// The validations run in this order and the first failure is thrown, so a missing provider
		// is reported by the group-by check.
		validateGroupByWithProvider(
				aggregateTable,
				selectionDescription,
				pivotDescription,
				partialProviderName
		);

		validateMeasuresWithProvider(
				aggregateTable,
				selectionDescription,
				pivotDescription,
				partialProviderName
		);

		validateFiltersWithProvider(
				aggregateTable,
				selectionDescription,
				pivotDescription,
				partialProviderName
		);
	}

	/**
	 * Builds a human-readable description of an aggregate table.
	 *
	 * <p>Example output:<br>
	 * <code>AggregateTable{originBaseTableName=<i>yyy</i>tableName=<i>xxx</i>}</code>
	 * </p>
	 *
	 * @param aggregateTable the aggregate table to describe
	 *
	 * @return a human-readable description of the aggregate table
	 */
	public static String aggregateTableToString(final InternalAggregateTable aggregateTable) {
		return "AggregateTable{"
				+ "originBaseTableName=" + aggregateTable.getOriginBaseTableName()
				+ "tableName=" + aggregateTable.getTableName()
				+ "}";
	}

	/**
	 * Computes a map from ActivePivot ID to the corresponding Selection over the base stores
	 * backing the ActivePivot.
	 *
	 * @param manager the manager
	 *
	 * @return a map from the pivot ID to the selection
	 */
	public static Map<String, ISelectionDescription> getSelectionByPivotId(
			final IActivePivotManagerDescription manager
	) {
		// A selection belongs to a schema, so every pivot of one schema maps to the same
		// selection.
		return manager.getSchemas()
				.stream()
				.map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription)
				.flatMap(
						pivotSchema -> pivotSchema.getActivePivotInstanceDescriptions()
								.stream()
								.map(IActivePivotInstanceDescription::getId)
								.map(pivotId -> new Pair<>(
										pivotId,
										pivotSchema.getDatabaseSelection()
								))
				)
				.collect(StreamUtil.toMapWithNulls());
	}

	/**
	 * Map the given aggregate provider to an aggregate table.
	 *
	 * @param managerDescription                  the manager description
	 * @param providerCoordinate                  coordinates of the provider
	 * @param targetTableName                     name of the aggregate table
	 *
	 * @return the aggregate table mapping to the provider
	 */
	public static InternalAggregateTable createAggregateTable(
			final IActivePivotManagerDescription managerDescription,
			final ProviderCoordinate providerCoordinate,
			final String targetTableName
	) {
		// The selection is the selection backing the pivot which uses the partial provider
		final String pivotId = providerCoordinate.getPivotId();
		// get() returns null for an unknown pivot ID; getPivotDescription() below throws for that
		// ID before the selection is used.
		ISelectionDescription selectionDescription = getSelectionByPivotId(managerDescription).get(pivotId);

		IActivePivotDescription pivotDescription = getPivotDescription(managerDescription, pivotId);

		IPartialProviderDefinition providerDefinition = getPartialProviderDescription(
				pivotDescription,
				providerCoordinate.getProviderName()
		);

		return AggregateTableUtil.createAggregateTable(
				selectionDescription,
				pivotDescription,
				providerDefinition,
				targetTableName
		);
	}

	/**
	 * Creates an aggregate table that will support the provider given as parameter.
	 *
	 * @param selectionDescription selection of the provider
	 * @param pivotDescription pivot description
	 * @param providerDefinition the aggregate provider
	 * @param targetTableName the name of the aggregate table to create
	 *
	 * @return the aggregate table description mapping to the given provider
	 */
	public static InternalAggregateTable createAggregateTable(
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription,
			final IPartialProviderDefinition providerDefinition,
			final String targetTableName
	) {
		final Collection<FieldPath> levelFields =
				retrieveProviderLevels(providerDefinition, selectionDescription, pivotDescription);

		// Each level path maps to a path made only of its field name, e.g. a level on field "city"
		// maps to FieldPath.of("city"). toUnmodifiableMap throws IllegalStateException if the same
		// level path appears twice.
		final Map<FieldPath, FieldPath> groupByFields = levelFields.stream()
				.collect(Collectors.toUnmodifiableMap(Function.identity(), f -> FieldPath.of(f.getField())));

		// Throws IxdaRoRuntimeException for a measure type or native measure the table cannot
		// hold.
		final List<InternalMeasureMapping> measureMappings =
				retrieveProviderMeasures(providerDefinition, pivotDescription)
						.stream()
						.map(m -> toMeasureMapping(selectionDescription, m))
						.collect(Collectors.toUnmodifiableList());

		// A collection filter value becomes an IN filter; any other value, null included, becomes
		// an equality filter.
		final Map<FieldPath, IAggregateTableFilter> filters = toAggregateTableFilters(QfsCollections.mapValues(
				retrieveProviderFilters(providerDefinition, selectionDescription, pivotDescription),
				AggregateTableUtil::toFilter
		), groupByFields);

		// A COUNT mapping is always present in the built table, added when no provider measure
		// supplied one.
		return InternalAggregateTable.builder()
				.tableName(targetTableName)
				.originBaseTableName(selectionDescription.getBaseStore())
				.groupByFields(groupByFields)
				.measureMappings(addCountIfNecessary(measureMappings))
				.filters(filters)
				.build();
	}

	/**
	 * Converts the {@code filters} given as a {@link Map Map&lt;FieldPath, IAggregateTableFilter&gt;}
	 * from being on fields in a base table (the keys) into being on fields in an aggregate table (the values) via an
	 * {@code groupByFieldsMapping}.
	 *
	 * @param filters the filters as a {@link Map Map&lt;FieldPath, IAggregateTableFilter&gt;}
	 * @param groupByFieldsMapping mapping the column of the base schema to column of the aggregate table
	 *
	 * @return the corresponding aggregate table filters
	 * @throws IllegalArgumentException if a filtered base table field is not mapped to an aggregate table field
	 */
	public static Map<FieldPath, IAggregateTableFilter> toAggregateTableFilters(
			final Map<FieldPath, IAggregateTableFilter> filters,
			final Map<FieldPath, FieldPath> groupByFieldsMapping
	) {
		Map<FieldPath, IAggregateTableFilter> remappedFilters = new HashMap<>();
		// Stops at the first filtered field missing from the mapping. If two base fields map to
		// one aggregate column, the filter met later in iteration order overwrites the earlier
		// one.
		filters.forEach((final FieldPath field, final IAggregateTableFilter filter) -> {
			FieldPath aggregateTableColumn = groupByFieldsMapping.get(field);
			if (aggregateTableColumn != null) {
				remappedFilters.put(aggregateTableColumn, filter);
				return;
			}
			throw new IllegalArgumentException(field +
					" is not a column of the base schema mapped in the aggregate table. Group by field mapping is: " +
					groupByFieldsMapping);
		});

		return remappedFilters;
	}


	/**
	 * Add a 'count' aggregation on column 'contributors.COUNT' to the list of given measures.
	 *
	 * <p>If the given list already contains a count then it is returned as is.</p>
	 *
	 * @param measureMappings the current list of measure mappings to map the contributors.COUNT
	 *        column
	 *
	 * @return the same list if the list contains at least one count, otherwise a new list containing
	 * all the measureMappings as well as the measure mapping associated to contributors.COUNT
	 */
	private static List<InternalMeasureMapping> addCountIfNecessary(
			final List<InternalMeasureMapping> measureMappings
	) {
		// Detection compares the aggregation key with "COUNT" exactly, so the case must match.
		final boolean addCount = measureMappings.stream()
				.noneMatch(m -> (m.getAggregationKey().equals("COUNT")));

		if (addCount) {
			final List<InternalMeasureMapping> newMappings = new ArrayList<>(measureMappings);
			newMappings.add(InternalMeasureMapping.count(FieldPath.of("contributors.COUNT")));
			// Only a list with an added count is copied; otherwise the caller's list is returned
			// unchanged.
			return List.copyOf(newMappings);
		} else {
			return measureMappings;
		}
	}

	/**
	 * Maps the IDs of the pivots of the given manager description to their instance descriptions.
	 *
	 * @param manager the manager description
	 *
	 * @return a map from pivot ID to the corresponding pivot instance description
	 */
	private static Map<String, ?extends IActivePivotInstanceDescription> getPivotInstanceDescriptionByPivotId(
			final IActivePivotManagerDescription manager
	) {
		return manager.getSchemas()
				.stream()
				.map(IActivePivotSchemaInstanceDescription::getActivePivotSchemaDescription)
				.map(IActivePivotSchemaDescription::getActivePivotInstanceDescriptions)
				.flatMap(Collection::stream)
				.map(desc -> new Pair<>(desc.getId(), desc))
				.collect(StreamUtil.toMapWithNulls());
	}

	/**
	 * Get the pivot description from a pivot id.
	 *
	 * @param managerDescription the manager containing the pivot instance
	 * @param pivotId the id of the pivot instance
	 *
	 * @return a pivot description with the given id.
	 * @throws IxdaRoRuntimeException if no pivot has the given id
	 */
	public static IActivePivotDescription getPivotDescription(
			final IActivePivotManagerDescription managerDescription,
			final String pivotId
	) {
		IActivePivotInstanceDescription pivotInstanceDescription = getPivotInstanceDescriptionByPivotId(
				managerDescription).get(pivotId);

		if (pivotInstanceDescription == null) {
			throw new IxdaRoRuntimeException("No pivot with ID " + pivotId);
		}

		return pivotInstanceDescription.getActivePivotDescription();
	}

	/**
	 * Maps the given partial provider filter into an aggregate table filter.
	 *
	 * @param object the partial provider filter value
	 *
	 * @return an in filter for a collection, an equal filter otherwise
	 */
	private static IAggregateTableFilter toFilter(Object object) {
		// Mirrors the IN/equality choice made for provider filters in validFilter().
		if (object instanceof Collection) {
			return IAggregateTableFilter.isInFilter((Collection<?>) object);
		} else {
			return IAggregateTableFilter.equalFilter(object);
		}
	}

	/**
	 * Map a measure description to a measure mapping.
	 *
	 * @param selectionDescription  the selection description of the provider selection
	 * @param measuresDescription the measure description to convert to a measure mapping
	 *
	 * @return the measure mapping associated to the measure
	 */
	private static InternalMeasureMapping toMeasureMapping(
			final ISelectionDescription selectionDescription,
			final IMeasureMemberDescription measuresDescription
	) {
		if (measuresDescription instanceof INativeMeasureDescription) {
			INativeMeasureDescription nativeMeasure = (INativeMeasureDescription) measuresDescription;
			// The only native measure accepted is the one aliased contributors.COUNT; its alias
			// becomes the count field.
			if (!nativeMeasure.getAlias().equals("contributors.COUNT")) {
				throw new IxdaRoRuntimeException("Invalid native measure cannot be put in aggregate table, "
						+ "only count is supported " + nativeMeasure);
			}
			return InternalMeasureMapping.count(FieldPath.of(nativeMeasure.getAlias()));
		}
		if (measuresDescription instanceof IAggregatedMeasureDescription) {
			IAggregatedMeasureDescription aggMeasure = (IAggregatedMeasureDescription) measuresDescription;
			final String aggKey = aggMeasure.getPreProcessedAggregation();

			// The field name is resolved through its alias in the selection, so a field absent
			// from the selection throws.
			List<FieldPath> originFields = List.of(getFieldPath(selectionDescription, aggMeasure.getFieldName()));
			List<FieldPath> targetFields = getMeasureMappingTargetFields(aggMeasure.getName(), aggKey);

			return InternalMeasureMapping.agg(aggKey, originFields, targetFields);
		}
		if (measuresDescription instanceof IAdvancedAggregatedMeasureDescription) {
			IAdvancedAggregatedMeasureDescription aggMeasure = (IAdvancedAggregatedMeasureDescription) measuresDescription;
			final String aggKey = aggMeasure.getPreProcessedAggregation();

			// Origin fields keep the order of getFieldNames(), which matters because matches()
			// compares lists by equality.
			List<FieldPath> originFields = Arrays.stream(aggMeasure.getFieldNames())
					.map(f -> List.of(getFieldPath(selectionDescription, f)))
					.flatMap(Collection::stream)
					.collect(Collectors.toUnmodifiableList());
			List<FieldPath> targetFields = getMeasureMappingTargetFields(aggMeasure.getName(), aggKey);

			return InternalMeasureMapping.agg(aggKey, originFields, targetFields);
		}
		throw new IxdaRoRuntimeException("Invalid measure description cannot be put in aggregate table "
				+ measuresDescription);
	}

	/**
	 * Computes the name of the target fields of a measure mapping.
	 * <p>It will use the aggregation key to determine the number of
	 * fields produced during the pre-aggregation phase and the measure name to create the actual
	 * field path (suffixing it if necessary).
	 *
	 * @param measureName the measure name
	 * @param aggKey the aggregation key of the measure.
	 *
	 * @return the list of target fields for the measure mapping
	 */
	private static List<FieldPath> getMeasureMappingTargetFields(final String measureName, final String aggKey) {
		// The pre-aggregation size of the aggregation decides how many columns the measure needs.
		// For measure "price", size 1 gives [price] and size 2 gives [price_0, price_1]. Size 0
		// gives an empty list.
		final int targetFieldSize = SqlReAggregationFunctionPlugin.getReAggregation(aggKey).getPreAggregationSize();
		final Stream<String> targetNamesStream = targetFieldSize == 1
				? Stream.of(measureName)
				: IntStream.range(0, targetFieldSize).mapToObj(i -> measureName + "_" + i);
		return targetNamesStream.map(FieldPath::of).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Validate that the group by fields of the aggregate table contain the levels of the provider definition.
	 *
	 * @param aggregateTable the aggregate table to validate.
	 * @param selectionDescription the selection the partial provider is built on
	 * @param pivotDescription the pivot description
	 * @param partialProviderName the name of the partial provider to validate against the aggregate table
	 *
	 * @throws InvalidSchemaException if the provider cannot be found or if specification of the provider is not
	 *         supported by the aggregate table
	 */
	private static void validateGroupByWithProvider(
			final InternalAggregateTable aggregateTable,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription,
			final String partialProviderName
	) {
		final IPartialProviderDefinition providerDefinition =
				getPartialProviderDescription(pivotDescription, partialProviderName);

		Collection<FieldPath> providerLevels =
				retrieveProviderLevels(providerDefinition, selectionDescription, pivotDescription);

		final Collection<FieldPath> aggTableGroupBy = aggregateTable.getGroupByFields().keySet();
		// Every provider level must be a group-by key of the table. Extra table group-by fields
		// are allowed.
		if (providerLevels.stream()
				.anyMatch(level -> !aggTableGroupBy.contains(level))) {
			// An aggregate table will handle the provider only if it contains all its levels
			List<FieldPath> unknownLevels = providerLevels.stream()
					.filter(measure -> !aggTableGroupBy.contains(measure))
					.collect(Collectors.toUnmodifiableList());
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Levels " + unknownLevels
							+ " from the provider do not exist in the aggregate table.\n"
							+ " The aggregate table contains the group by fields " + aggTableGroupBy
			);
		}
	}

	/**
	 * Gets the hierarchy fields of a provider.
	 *
	 * @param providerDefinition the hierarchy whose levels are wanted
	 * @param selectionDescription the selection where the levels resolve
	 * @param pivotDescription the pivot description that must own the hierarchy fields
	 * @return the hierarchy levels
	 */
	private static Collection<FieldPath> retrieveProviderLevels(
			final IPartialProviderDefinition providerDefinition,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription
	) {
		return ActivePivotSchemaBuilder.collectHierarchyFields(
						providerDefinition, pivotDescription, selectionDescription)
				.stream()
				.map(AliasedField::getFieldPath)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Validate that measures of the {@code aggregateTable} contain the measures of the provider
	 * for the given {@code partialProviderName}.
	 *
	 * @param aggregateTable the aggregate table to validate.
	 * @param selectionDescription  the selection the partial provider is built on.
	 * @param pivotDescription the pivot description
	 * @param partialProviderName  the name of the partial provider to validate against the aggregate table.
	 *
	 * @throws InvalidSchemaException if the provider cannot be found or if specification of the provider is not
	 *         supported by the aggregate table
	 */
	private static void validateMeasuresWithProvider(
			final InternalAggregateTable aggregateTable,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription,
			final String partialProviderName
	) {
		final IPartialProviderDefinition providerDefinition =
				getPartialProviderDescription(pivotDescription, partialProviderName);
		final Collection<IMeasureMemberDescription> providerMeasures =
				retrieveProviderMeasures(providerDefinition, pivotDescription);

		// An aggregate table will handle the provider only if it contains all its measures
		final List<String> unknownMeasures = providerMeasures.stream()
				.filter(measure -> !canAggregateTableHandleMeasure(selectionDescription, aggregateTable, measure))
				.map(IMeasureMemberDescription::getName)
				.collect(Collectors.toUnmodifiableList());

		if (!unknownMeasures.isEmpty()) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Measures " + unknownMeasures
							+ " from the provider do not exist in the aggregate table.\n"
							+ " The aggregate table contains the measures " + aggregateTable.getMeasureMappings()
			);
		}
	}

	private static boolean canAggregateTableHandleMeasure(
			final ISelectionDescription selectionDescription,
			final InternalAggregateTable aggregateTable,
			final IMeasureMemberDescription measure
	) {
		// Aggregated measures need a mapping with the same key and the same origin fields. Native
		// measures are accepted if any COUNT mapping exists, whatever its fields.
		if (measure instanceof IAggregatedMeasureDescription) {
			IAggregatedMeasureDescription aggMeasure = (IAggregatedMeasureDescription) measure;
			String aggKey = aggMeasure.getPreProcessedAggregation();
			List<FieldPath> fields = List.of(getFieldPath(selectionDescription, aggMeasure.getFieldName()));
			return matches(aggregateTable, aggKey, fields);
		}
		if (measure instanceof IAdvancedAggregatedMeasureDescription) {
			IAdvancedAggregatedMeasureDescription aggMeasure = (IAdvancedAggregatedMeasureDescription) measure;
			String aggKey = aggMeasure.getPreProcessedAggregation();
			List<FieldPath> fields = Arrays.stream(aggMeasure.getFieldNames())
					.map(f -> getFieldPath(selectionDescription, f))
					.collect(Collectors.toUnmodifiableList());
			return matches(aggregateTable, aggKey, fields);
		}
		if (measure instanceof INativeMeasureDescription) {
			return aggregateTable.getMeasureMappings()
					.stream()
					.anyMatch(m -> m.getAggregationKey().equals("COUNT"));
		} else {
			// This measure type is not recognized
			return false;
		}
	}

	private static boolean matches(
			InternalAggregateTable aggregateTable,
			String aggKey,
			List<FieldPath> fields
	) {
		// List equality is order-sensitive: origin fields [a, b] do not match a mapping on [b, a].
		return aggregateTable.getMeasureMappings()
				.stream()
				.anyMatch(mapping ->
						mapping.getAggregationKey().equals(aggKey)
								&& mapping.getOriginFields().equals(fields));
	}

	private static FieldPath getFieldPath(ISelectionDescription selectionDescription, String fieldName) {
		// When several selection fields share the alias, the first one wins.
		return selectionDescription.getFields().stream()
				.filter(aliased -> aliased.getAlias().equals(fieldName))
				.findFirst()
				.orElseThrow(() -> new IxdaRoRuntimeException(
						"No field named " + fieldName + " in the selection " + selectionDescription))
				.getFieldPath();
	}

	/**
	 * Find all the measures of a provider.
	 *
	 * @param providerDefinition the provider whose measures are wanted
	 * @param pivotDescription the pivot description that must own the measures
	 * @return the measure descriptions for the given provider
	 */
	private static Collection<IMeasureMemberDescription> retrieveProviderMeasures(
			final IPartialProviderDefinition providerDefinition,
			final IActivePivotDescription pivotDescription
	) {
		final Collection<String> providerMeasureNames = providerDefinition.getMeasures();
		final Collection<IMeasureMemberDescription> allMeasures = allMeasures(pivotDescription);

		// A null name list means all measures. Otherwise the list includes or excludes by name.
		// Unknown names are ignored, so an empty include list gives no measures and an empty
		// exclude list gives all.
		if (providerMeasureNames == null) {
			return allMeasures;
		} else if (providerDefinition.getIncludeMeasures()) {
			return allMeasures.stream()
					.filter(m -> providerMeasureNames.contains(m.getName()))
					.collect(Collectors.toSet());
		} else {
			return allMeasures.stream()
					.filter(m -> !providerMeasureNames.contains(m.getName()))
					.collect(Collectors.toSet());
		}
	}

	private static Set<IMeasureMemberDescription> allMeasures(final IActivePivotDescription pivotDescription) {
		final IMeasuresDescription measureDescription = pivotDescription.getMeasuresDescription();

		// Aggregated, advanced aggregated and native measures are merged into one set; duplicates
		// collapse.
		return Stream.of(
						measureDescription.getAggregatedMeasuresDescription(),
						measureDescription.getAdvancedAggregatedMeasuresDescription(),
						measureDescription.getNativeMeasures()
				)
				.flatMap(Collection::stream)
				.collect(Collectors.toUnmodifiableSet());
	}

	/**
	 * Retrieves an {@link IPartialProviderDefinition} from a pivot description.
	 *
	 * @param pivotDescription the pivot description in charge of the provider
	 * @param providerName the name of the wanted provider
	 *
	 * @return the provider having the expected name
	 * @throws InvalidSchemaException when the pivot description does not know the provider
	 */
	public static IPartialProviderDefinition getPartialProviderDescription(
			final IActivePivotDescription pivotDescription,
			final String providerName
	) {
		// If several providers share the name, the first one is used.
		return pivotDescription.getAggregateProvider()
				.getPartialProviders()
				.stream()
				.filter(providerDescription ->
						providerDescription.getName().equals(providerName)
				)
				.findFirst()
				.orElseThrow(() -> new SchemaValidationUtil.InvalidSchemaException(
						"Could not find a provider with name " + providerName
				));
	}

	/**
	 * Validate that filters of the {@code aggregateTable} are not to precise compared to the given provider.
	 *
	 * @param aggregateTable the aggregate table to validate.
	 * @param selectionDescription  the selection the partial provider is built on.
	 * @param pivotDescription the pivot description.
	 * @param partialProviderName  the name of the partial provider to validate against the aggregate table.
	 *
	 * @throws InvalidSchemaException if the provider cannot be found or if specification of the provider is not
	 *         supported by the aggregate table
	 */
	private static void validateFiltersWithProvider(
			final InternalAggregateTable aggregateTable,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription,
			final String partialProviderName
	) {
		final IPartialProviderDefinition providerDefinition =
				getPartialProviderDescription(pivotDescription, partialProviderName);

		final Map<FieldPath, Object> providerFilters =
				retrieveProviderFilters(providerDefinition, selectionDescription, pivotDescription);

		// Only filters defined on the table are checked; provider filters absent from the table
		// impose nothing here.
		final List<FieldPath> invalidFilters = aggregateTable.getFilters()
				.entrySet()
				.stream()
				.filter(e -> !validFilter(
						e, providerFilters, aggregateTable.getGroupByFields()))
				.map(Map.Entry::getKey)
				.collect(Collectors.toUnmodifiableList());

		if (!invalidFilters.isEmpty()) {
			throw new SchemaValidationUtil.InvalidSchemaException(
					"Filters on levels " + invalidFilters
							+ " from the aggregate table are too tight.\n"
							+ " The provider contains the filters " + providerDefinition.getFilters().getLevelFilters()
			);
		}
	}

	/**
	 * Retrieves a map from level coordinates to filter objects on them. Filter objects can be a scalar (model type of
	 * the level or {@code null}) or a collection of scalars.
	 *
	 * @param providerDefinition the provider to retrieve filters from
	 * @param selectionDescription the database selection
	 * @param pivotDescription the pivot description
	 * @return a map from level coordinates to filter objects on them
	 */
	private static Map<FieldPath, Object> retrieveProviderFilters(
			final IPartialProviderDefinition providerDefinition,
			final ISelectionDescription selectionDescription,
			final IActivePivotDescription pivotDescription
	) {
		return QfsCollections.mapKeys(
				ActivePivotSchemaBuilder.collectFilterFields(
						providerDefinition,
						pivotDescription,
						selectionDescription
				),
				AliasedField::getFieldPath
		);
	}

	/**
	 * Returns whether an aggregate table filter is no more restrictive than a given other filter. The filter
	 * corresponds to a group-by field (mapped by the {@code aggTableGroupByFields}) of the aggregate table and the
	 * other filter is defined over the corresponding level path in the {@code providerFilters}.
	 *
	 * @param aggTableFilter the the filter on a group-by field of the aggregate table
	 * @param providerFilters the filters of the provider
	 * @param aggTableGroupByFields how filterable fields of the cube (levels) correspond to group-by fields of the
	 *        aggregate table in form of {@link FieldPath} (from the cube layer, to the table layer), as given by
	 *        {@link InternalAggregateTable#getGroupByFields()}.
	 * @return is the aggregate table filter included in the provider filter (no more restrictive)
	 */
	private static boolean validFilter(
			final Map.Entry<FieldPath, IAggregateTableFilter> aggTableFilter,
			final Map<FieldPath, Object> providerFilters,
			final Map<FieldPath, FieldPath> aggTableGroupByFields
	) {
		// Reverse lookup through the group-by mapping finds the level whose table column carries
		// this filter. If several levels map to the column, the first found is used.
		final Optional<FieldPath> aggregateTableField = aggTableGroupByFields.entrySet()
				.stream()
				.filter(e -> e.getValue().equals(aggTableFilter.getKey()))
				.map(Map.Entry::getKey)
				.findFirst();
		// A table filter on a column that is not grouped, or on a level the provider does not
		// filter, would drop rows the provider needs, so it is rejected.
		if (aggregateTableField.isEmpty() || !providerFilters.containsKey(aggregateTableField.get())) {
			return false;
		} else {
			final Object filterValue = providerFilters.get(aggregateTableField.get());

			final ICondition filterCondition;
			if (filterValue instanceof Collection) {
				// The provider condition is built on the table column so both sides of the
				// comparison name the same field.
				filterCondition = BaseConditions.in(aggTableFilter.getKey(), (Collection<?>) filterValue);
			} else {
				filterCondition = BaseConditions.equal(aggTableFilter.getKey(), filterValue);
			}

			// Valid when the provider condition is stricter than the table filter, so the table
			// still holds every row the provider keeps.
			return AggregateTableFilterUtil.isStricterThan(
					filterCondition,
					Map.of(aggTableFilter.getKey(), aggTableFilter.getValue())
			);
		}
	}
}
