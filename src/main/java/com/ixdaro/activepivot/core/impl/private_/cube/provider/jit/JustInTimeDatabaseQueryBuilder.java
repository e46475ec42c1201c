package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.api.IDatabaseVersion;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.QueryBuilderUtils;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateQueryBuilder;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.cube.provider.IAggregateProviderExecutionContext;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.selection.ISelection;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IRetrievalResultTracker;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.IScopedAggregatesRetrievalDescription;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

/**
 * Builds the database queries of the just-in-time aggregate provider.
 */
public class JustInTimeDatabaseQueryBuilder {

	/** The coordinate of the provider. */
	protected final ProviderCoordinate providerCoordinate;

	/** The fields of the view selection indexed by coordinate. */
	protected final AliasedField[] selectionFieldPerCoordinate;

	/** A mapping from measure names to their aggregation function expressions. */
	protected final Map<String, String> nameToFieldExpression;

	/** The chunk size. */
	protected final int chunkSize;

	/** The underlying view. */
	protected final ISelection underlyingView;

	/* the mapping */
	protected final IHierarchicalMapping mapping;

	/**
	 * Added to every database query issued by this builder.
	 */
	private final ICondition pivotCondition;

	/**
	 * Creates an aggregate query from the provided information.
	 *
	 * @param retrieval The description of the retrieval that the query will execute.
	 * @param executionContext Information about the subcube query.
	 * @param trackerSupplier Opaque tracker that will receive callbacks for each retrieved record.
	 * @param partitioning The partitioning of the cube
	 * @return The created aggregate query.
	 */
	public AJustInTimeQuery createQuery(
			final IScopedAggregatesRetrievalDescription retrieval,
			final IAggregateProviderExecutionContext executionContext,
			final Supplier<IRetrievalResultTracker> trackerSupplier,
			@Nullable final IPartitioning partitioning) {
		final IScopeLocation scope = retrieval.getLocation();

		// Get the subcube conditions
		final ICondition subCubeConditions =
				((JustInTimeAggregateProviderBase.ExecutionContext) executionContext)
						.getSubCubeConditions();

		// Optimize for conditions that are always false
		if (JustInTimeConditions.isFalse(subCubeConditions)) {
			// A subcube filter that can never match yields a no-op query, and the database is
			// never queried.
			return new AJustInTimeQuery.NoopConditionQuery();
		}

		// Instantiate the aggregate query and its conversion context
		final IAggregateQueryBuilder.IAggregateQueryRunner aggQuery =
				createDatabaseQuery(
						((JustInTimeAggregateProviderBase.ExecutionContext) executionContext)
								.getDatabaseVersion(),
						scope.getCleansedLocation(),
						subCubeConditions,
						scope.getRangeCoordinates(),
						retrieval.getMeasures(),
						partitioning);
		// Raw collection cast, because the converter's parameter type differs from the measures'
		// declared element type.
		final JustInTimeResultConverter converter =
				new JustInTimeResultConverter((Collection) retrieval.getMeasures(), scope, retrieval.getFilter());

		// Tags identify this query as coming from the just-in-time provider of this pivot.
		final Map<String, String> queryTags = Map.of("category", "just_in_time",
				"pivot_name", this.providerCoordinate.getPivotId());

		// Instantiate the actual query to execute
		return new AJustInTimeQuery.SimpleJustInTimeQuery(
				((JustInTimeAggregateProviderBase.ExecutionContext) executionContext)
						.getDatabaseVersion(),
				aggQuery,
				converter,
				queryTags,
				trackerSupplier);
	}

	/**
	 * Creates the runner of an {@link AggregateQuery} to execute within the database.
	 *
	 * @param databaseVersion The database version to query.
	 * @param simplifiedLocation The location of the query.
	 * @param subCubeCondition Conditions over the columns.
	 * @param coordinates The coordinates of the aggregate query.
	 * @param measures The measures of the aggregate query.
	 * @param partitioning The partitioning to apply to the query, or null.
	 * @return The runner of the generated Aggregate Query.
	 */
	protected IAggregateQueryBuilder.IAggregateQueryRunner createDatabaseQuery(
			final IDatabaseVersion databaseVersion,
			final ILocation simplifiedLocation,
			final ICondition subCubeCondition,
			final int[] coordinates,
			final Collection<? extends IMeasureMember> measures,
			@Nullable final IPartitioning partitioning) {
		// The location filter and the subcube filter are combined first, then ANDed with the pivot
		// condition.
		final ICondition condition = getQueryCondition(simplifiedLocation, subCubeCondition);
		final List<AliasedField> groupByFields = getGroupByFields(coordinates);
		final List<IAggregatedElement> aggregations = getAggregations(measures);

		final String baseStore = underlyingView.getBaseStore();

		final var query =
				((IInternalDatabaseVersion) databaseVersion)
						.getQueryManager()
						.aggregateQuery()
						.forTable(baseStore)
						.withCondition(BaseConditions.and(condition, pivotCondition))
						.aggregate(aggregations)
						.groupBy(groupByFields)
						.withChunkSize(chunkSize);
		// Custom partitioning is applied only when a partitioning is given and the store supports
		// it. Otherwise the query runs with the store's default partitioning.
		final boolean useQueryPartitioning =
				partitioning != null
						&& ((IInternalQueryManager) databaseVersion.getQueryManager())
								.supportsCustomQueryPartitioning(baseStore);
		final AggregateQuery aggregateQuery =
				(useQueryPartitioning)
						? query.withCustomPartitioning(translatePartitioning(partitioning, coordinates))
								.withAutoNumaNodeSelector()
								.toQuery()
						: query.toQuery();
		return ((IInternalDatabaseVersion) databaseVersion)
				.getQueryRunner()
				.aggregateQuery(aggregateQuery);
	}

	/**
	 * Maps each coordinate's fact field position to the coordinate's index in the query. For
	 * example, coordinates {4, 1} whose fields sit at positions 7 and 2 give 7→0 and 2→1.
	 */
	private IPartitioning translatePartitioning(
			final IPartitioning partitioning, final int[] coordinates) {
		final var translation = new QIntIntHashMap();
		final List<IFieldFromSelection> fields = mapping.getFactSelectionFields();
		for (int i = 0; i < coordinates.length; i++) {
			final int factPosition = fields.get(coordinates[i]).getPosition();
			translation.put(factPosition, i);
		}

		return partitioning.translate(translation);
	}

	/**
	 * Returns the condition corresponding to a query where conditions are defined by subcube filters
	 * and location of the corresponding aggregated provider.
	 *
	 * @param simplifiedLocation The location of the query.
	 * @param subCubeCondition Conditions over the columns.
	 * @return The generated condition.
	 */
	protected ICondition getQueryCondition(
			final ILocation simplifiedLocation, final ICondition subCubeCondition) {
		// A location that can never match makes the whole query condition false.
		final ICondition locCondition = toCondition(simplifiedLocation);

		if (JustInTimeConditions.isFalse(locCondition)) {
			return locCondition;
		}

		// A null on either side means that side adds no constraint. When both are null, the
		// condition is TRUE.
		final ICondition queryCondition;
		if (locCondition == null && subCubeCondition == null) {
			queryCondition = BaseConditions.TRUE;
		} else if (locCondition == null) {
			queryCondition = subCubeCondition;
		} else if (subCubeCondition == null) {
			queryCondition = locCondition;
		} else {
			queryCondition = BaseConditions.and(locCondition, subCubeCondition);
		}

		return queryCondition;
	}

	/**
	 * Returns the {@link ICondition} matching the coordinates defined in the given location.
	 *
	 * @param location The location.
	 * @return The corresponding condition, or null if the location defines no coordinate.
	 */
	protected ICondition toCondition(final ILocation location) {
		// Returns the first FALSE condition met as soon as it is found; the remaining levels are
		// skipped.
		final int numHierarchies = location.getHierarchyCount();
		final List<ICondition> conditions = new ArrayList<>();

		// Iterate over all hierarchies to get the values defined in the location
		for (int d = 0; d < numHierarchies; d++) {
			// The mapping numbers hierarchies from one more than the location does, so hierarchy d
			// of the location is d + 1 in the mapping.
			final List<? extends ILevelInfo> levels = mapping.getLevels(d + 1);
			final int numLevels = levels.size();
			final int locDepth = location.getLevelDepth(d);
			for (int l = 0; l < numLevels; ++l) {
				// Skip "All" level, it does not exist in the fact table
				if (l == 0 && mapping.hierarchyHasAll(d + 1)) {
					continue;
				}
				final int mappingCoord = mapping.getCoordinate(d + 1, l);
				if (!levels.get(l).getClassificationType().canBeInProvider()) {
					// Level is not included in the aggregate memory of the pivot
					// its is not in the aggregate provider
					continue;
				}
				// Levels at or below the location's depth get a null value and add no condition.
				final Object value = (l < locDepth) ? location.getCoordinate(d, l) : null;
				final ICondition cond = createCondition(mappingCoord, value);
				if (cond != null) {
					if (JustInTimeConditions.isFalse(cond)) {
						return cond;
					}
					conditions.add(cond);
				}
			}
		}

		return optimizedAnd(conditions);
	}

	/**
	 * Returns null for no conditions and the single condition unwrapped for one, avoiding a
	 * needless AND.
	 */
	private static ICondition optimizedAnd(final List<ICondition> conditions) {
		final int numConditions = conditions.size();
		if (numConditions == 0) {
			return null;
		} else if (numConditions == 1) {
			return conditions.get(0);
		} else {
			return BaseConditions.and(conditions);
		}
	}

	/**
	 * Instantiates a {@link ICondition} corresponding to a given coordinate and its associated value.
	 *
	 * @param coordIdx The index of the coordinate.
	 * @param coordVal The coordinate value.
	 * @return The instantiated condition or null if no condition can be created.
	 */
	protected ICondition createCondition(final int coordIdx, final Object coordVal) {
		// The field is looked up before the null check, so coordIdx must be a valid index even
		// when the value is null.
		final FieldPath field = selectionFieldPerCoordinate[coordIdx].getFieldPath();
		if (coordVal == null) {
			return null;
		} else if (coordVal instanceof Collection<?>) {
			// A collection value becomes an IN over a set copy of it, so duplicate values
			// collapse.
			final Set<Object> allowedValues = new HashSet<>((Collection<?>) coordVal);
			return BaseConditions.in(field, allowedValues);
		} else {
			return BaseConditions.equal(field, coordVal);
		}
	}

	/**
	 * Compiles the group-by fields from the coordinates.
	 *
	 * @param coordinates The coordinates of the aggregate query.
	 * @return The list of group-by fields.
	 */
	protected List<AliasedField> getGroupByFields(final int[] coordinates) {
		// Coordinates at or beyond the standard count have no selection field and are dropped.
		// Repeated aliases are then merged, so the result can be shorter than coordinates.
		final int standardCoordinateCount = mapping.getStandardCoordinateCount();
		final List<AliasedField> aliasedFields =
				IntStream.of(coordinates)
						.filter(coord -> coord < standardCoordinateCount)
						.mapToObj(coord -> selectionFieldPerCoordinate[coord])
						.collect(Collectors.toUnmodifiableList());
		return QueryBuilderUtils.deduplicateAliases(aliasedFields);
	}

	private List<IAggregatedElement> getAggregations(
			final Collection<? extends IMeasureMember> measures) {
		// One aggregation per measure, in the measures' iteration order.
		return measures
				.stream()
				.map(new MeasureToAggregationConverter(nameToFieldExpression))
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Constructor.
	 *
	 * @param providerCoordinate The coordinate of the provider.
	 * @param selectionFieldPerCoordinate The fields of the view selection indexed by coordinate.
	 * @param nameToFieldExpression A mapping from the name of the measure to the aggregation
	 *     expression. See {@link MeasureToAggregationConverter#MeasureToAggregationConverter} for more
	 *     details.
	 * @param chunkSize The chunk size for the query result.
	 * @param underlyingView The underlying view
	 * @param mapping The hierarchical mapping of the provider.
	 * @param pivotCondition The condition added to every query.
	 */
	public JustInTimeDatabaseQueryBuilder(
			final ProviderCoordinate providerCoordinate,
			final AliasedField[] selectionFieldPerCoordinate,
			final Map<String, String> nameToFieldExpression,
			final int chunkSize,
			final ISelection underlyingView,
			final IHierarchicalMapping mapping,
			final ICondition pivotCondition) {
		// The arrays and maps are kept as given, not copied.
		this.providerCoordinate = providerCoordinate;
		this.selectionFieldPerCoordinate = selectionFieldPerCoordinate;
		this.nameToFieldExpression = nameToFieldExpression;
		this.chunkSize = chunkSize;
		this.underlyingView = underlyingView;
		this.mapping = mapping;
		this.pivotCondition = pivotCondition;
	}
}
