/*
 * Builds database prefetch requests and per-query join contexts that attach fields from a partial
 * store to analysis hierarchy members. The constructor records which hierarchies hold the join
 * keys and which default value each other field takes. At query time, analyze turns the prefetch
 * location and the security-and-filter into store conditions and chooses between inner-join and
 * outer-join behaviour. getDatabasePrefetches and createContext each call analyze separately, so
 * for a given location and filter both must reach the same choice for the "main" and "existence"
 * results to match the context that reads them.
 */
package com.ixdaro.copper.agg;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.condition.ConditionUtils.AndConditionMerger;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.IActivePivotVersion;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.AnalysisAggregationProcedureFactory;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.IJoinContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.InnerJoinContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.LeftJoinContext;
import com.syvirel.biz.pivot.cube.hierarchy.impl.HierarchiesUtil;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.biz.pivot.query.aggregates.IDatabaseRetrievalResult;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.fwk.QuartetPluginValue;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Analysis-aggregation-procedure that joins an analysis hierarchy leaf-level with a partial table.
 *
 * <ul>
 *   <li>Outer-join behavior when a query on the analysis cube does not filter on the hierarchy
 *       leaf-level.
 *   <li>Inner-join behavior when a query on the analysis cube filters on the hierarchy leaf-level.
 * </ul>
 */
public class LeftJoinAnalysisAggregationProcedure
		extends AJoinAnalysisAggregationProcedure<IJoinContext> {

	/**
	 * Key under which the nested Factory registers this procedure.
	 */
	protected static final String PLUGIN_KEY = "CopperII.LeftJoinProcedure";

	/**
	 * Key of the second result map entry, next to "main"; it is present only for outer-join
	 * behaviour.
	 */
	protected static final String EXISTENCE_REQUEST = "existence";

	/** map the index in the path to the hierarchy of the key level of the join */
	protected final Map<Integer, IHierarchy> keyJoinHierarchies;

	/**
	 * Maps each field of a level outside the join-key hierarchies to that level's unknown member
	 * discriminator; analyze uses it to test whether a query still asks for the default member.
	 */
	protected final Map<FieldPath, Object> defaultValueMapping;

	public LeftJoinAnalysisAggregationProcedure(
		IAnalysisAggregationProcedureDescription description,
		Collection<? extends IHierarchy> hierarchies,
		IAggregationHierarchyCreationContext context) {
		super(description, hierarchies, context);

		// Keys are the hierarchy ordinal minus one, the same hierarchy index that analyze reads
		// from mappingIndices and passes to the prefetch location. Several underlying levels of
		// one hierarchy produce duplicate keys.
		this.keyJoinHierarchies = underlyingLevels.stream()
			.map(ILevel::getHierarchyInfo)
			.map(h -> HierarchiesUtil.getHierarchy(context.getActivePivot(), h))
			.collect(Collectors.toMap(h -> h.getOrdinal() - 1,
				Function.identity(),
				(h1, h2) -> {
					// For duplicate keys the two hierarchies are expected to be the same instance,
					// and the first is kept.
					assert h1 == h2 : h1 + ", " + h2;
					return h1;
				}));

		final IActivePivot activePivot = context.getActivePivot();
		final IHierarchicalMapping hierarchicalMapping = activePivot.getAggregateProvider()
			.getHierarchicalMapping();

		// init runs only when there are hierarchies; otherwise the filter compiler is replaced so
		// that analyze never adds a filter condition.
		if (!this.hierarchies.isEmpty()) {

			init(activePivot, hierarchicalMapping);

		} else {
			// without hierarchies, every filter compiles to TRUE
			this.filterCompiler = a -> BaseConditions.TRUE;
		}

		//all fields that are in the join hierarchies are not default fields
		this.defaultValueMapping =
			this.mapping.entrySet()
				.stream()
				.filter(entry -> {
					ILevelInfo level = entry.getKey();
					// Same ordinal-minus-one index as keyJoinHierarchies, so any level of a
					// join-key hierarchy is dropped here.
					int hierarchyIndex = level.getHierarchyInfo().getOrdinal() - 1;
					return !this.keyJoinHierarchies.containsKey(hierarchyIndex);
				})
				.flatMap(entry -> entry.getValue().stream().map(path -> Map.entry(entry.getKey(), path)))
				.collect(Collectors.toMap(Entry::getValue,
					entry -> entry.getKey().getUnknownMemberDiscriminator(),
					(first, second) -> {
						assert first == second : first + " " + second;
						return first;
					}));
	}

	@Override
	protected IJoinContext createContext(
		IActivePivotVersion activePivotVersion,
		IScopeLocation contextLocation,
		IScopeLocation targetScope,
		IScopeLocation prefetchLocation,
		IDatabaseRetrievalResult databaseRetrievalResult) {
		// Only the overload that takes a map of results by key is supported.
		throw new IllegalStateException("This signature should not be called");
	}

	@Override
	public IJoinContext createContext(final IActivePivotVersion activePivotVersion,
		final IScopeLocation contextLocation,
		final IScopeLocation targetScope,
		final IScopeLocation prefetchLocation,
		final Map<String, IDatabaseRetrievalResult> resultsByKey) {

		// Holds the result of the request stored under "main" by getDatabasePrefetches.
		final IDatabaseRetrievalResult databaseRetrievalResult = resultsByKey.get("main");
		ICubeFilter securityAndFilter = CubeFilter.getSecurityAndFilter(activePivotVersion.getContext());
		// Repeats the analysis done for the prefetch, so that the context type matches the results
		// that were requested.
		final QueryBehavior b = analyze(prefetchLocation, securityAndFilter);
		//-> creates a context with query behavior
		if (b.isInnerJoin) {
			return new InnerJoinContext(targetScope,
				contextLocation,
				databaseRetrievalResult,
				underlyingLevelCoordinates,
				fieldMappingIdxs,
				acceptAllLocations(targetScope, securityAndFilter));
		} else {
			// This entry may be absent or null when analyze built no existence request, that is,
			// when it collected no conditions.
			final IDatabaseRetrievalResult existenceResult = resultsByKey.get(EXISTENCE_REQUEST);
			return new LeftJoinContext(targetScope,
				contextLocation,
				databaseRetrievalResult,
				existenceResult,
				underlyingLevelCoordinates,
				fieldMappingIdxs,
				defaultValueMapping);
		}
	}

	@Override
	protected DatabasePrefetchRequest getDatabasePrefetch(final ILocation prefetchLocation,
		final ICubeFilter securityAndFilter) {
		// Only the map-returning getDatabasePrefetches is supported.
		throw new IllegalStateException("This signature should not be called");
	}

	@Override
	public Map<String, DatabasePrefetchRequest> getDatabasePrefetches(
		final ILocation prefetchLocation,
		final ICubeFilter securityAndFilter) {
		QueryBehavior b = analyze(prefetchLocation, securityAndFilter);
		Map<String, DatabasePrefetchRequest> requests = new HashMap<>(2);
		requests.put("main", b.request);

		// Inner-join behaviour has no existence request, so only "main" is put in the map.
		if (!b.isInnerJoin) {
			requests.put(EXISTENCE_REQUEST, b.existenceRequest);
		}

		return requests;
	}

	/**
	 * Starts as inner join when there are no join keys. It switches to inner join when a query
	 * fixes a non-key level to members that exclude its default value, or when the filter removes
	 * a hierarchy's default path. Otherwise it builds a main request and, if any condition exists,
	 * an existence request on the key fields.
	 */
	protected QueryBehavior analyze(final ILocation prefetchLocation,
		final ICubeFilter securityAndFilter) {

		final List<ICondition> conditions = new ArrayList<>();
		//the set of conditions to apply on the existence request
		final List<ICondition> conditionsOnJoinKey = new ArrayList<>();
		// Holds only the fields of levels that the location expands to, i.e. those with depth
		// greater than the level index.
		final Set<FieldPath> fieldsToRequest = new HashSet<>();

		boolean isInnerJoin = keyJoinHierarchies.isEmpty();

		//build conditions on the query
		for (final Entry<ILevelInfo, int[]> entry : mappingIndices.entrySet()) {
			for (final FieldPath field : mapping.get(entry.getKey())) {
				int hierarchyIndex = entry.getValue()[0];
				int levelIndex = entry.getValue()[1];

				if (prefetchLocation.getLevelDepth(hierarchyIndex) > levelIndex) {

					//so the query will read the field
					fieldsToRequest.add(field);

					final Object coord =
						prefetchLocation.getCoordinate(hierarchyIndex, levelIndex);
					// A null coordinate adds no condition, but the field is still requested.
					if (coord == null) {
						continue;
					} else if (coord instanceof Collection<?>) {

						final ICondition condition = BaseConditions.in(field, (Collection<?>) coord);
						conditions.add(condition);

						// Conditions on join-key levels also restrict the existence request. For
						// other levels, the default value decides the join type. Example: with
						// discriminator D, the coordinate {A, B} leads to inner join, while {A, D}
						// keeps outer join.
						if (keyJoinHierarchies.containsKey(hierarchyIndex)) {
							conditionsOnJoinKey.add(condition);
						} else if (!((Collection<?>) coord).contains(defaultValueMapping.get(field)))
						//the default value of the column is not requested,
						//so the query behavior is inner join
						{
							isInnerJoin = true;
						}

					} else {
						final ICondition condition = BaseConditions.equal(field, coord);
						conditions.add(condition);

						if (keyJoinHierarchies.containsKey(hierarchyIndex)) {
							conditionsOnJoinKey.add(condition);
						} else if (!coord.equals(defaultValueMapping.get(field)))
						//the default value of the column is not requested,
						//so the query behavior is inner join
						{
							isInnerJoin = true;
						}
					}
				}
			}
		}

		//find if a hierarchy is excluded
		for (IHierarchy hierarchy : getHandledHierarchies()) {

			// Builds the path made of every level's unknown member discriminator, which is the
			// member path that unmatched rows take.
			Object[] construct = hierarchy.getLevels()
				.stream()
				.map(level -> level.getLevelInfo().getUnknownMemberDiscriminator())
				.toArray();

			final boolean isDefaultPathExcluded = securityAndFilter
				.retrieveMembers((IAxisHierarchy) hierarchy, construct)
				.isEmpty();

			// One excluded default path is enough to force inner join, so the remaining
			// hierarchies are not checked.
			if (isDefaultPathExcluded) {
				//then whatever the query, the result will always be set as "inner-join",
				//since the default path is filtered out
				isInnerJoin = true;
				break;
			}
		}

		final ICondition filterCond = filterCompiler.apply(securityAndFilter);

		// A TRUE filter is left out. Because of this, conditions stays empty, and no existence
		// request is built, when neither the location nor the filter restricts anything.
		if (!filterCond.equals(BaseConditions.TRUE)) {
			conditions.add(filterCond);
		}

		// Partitions the prefetch by every mapped level.
		final Consumer<Collection<ILevelInfo>> partitioner = levels -> levels.addAll(mapping.keySet());

		// Inner join needs only the main request, which holds every condition together.
		if (isInnerJoin) {

			return QueryBehavior.innerJoin(new DatabasePrefetchRequest(store,
				fieldsToRequest,
				AndConditionMerger.INSTANCE.mergeConditions(conditions),
				partitioner,
				mapping));
		}

		//this request contains the main columns
		final DatabasePrefetchRequest request = new DatabasePrefetchRequest(store,
			fieldsToRequest,
			AndConditionMerger.INSTANCE.mergeConditions(conditions),
			partitioner,
			mapping);

		//this request contains the columns where keys are located
		// - no existence request when nothing is filtered
		final DatabasePrefetchRequest existenceRequest;
		// With no condition at all, the main request already returns every row, so no existence
		// request is needed.
		if (conditions.isEmpty()) {
			existenceRequest = null;
		} else {
			// Collects every field of the join-key hierarchies, whatever the location depth,
			// unlike fieldsToRequest.
			Set<FieldPath> keyJoinFields = new HashSet<>();
			for (final Entry<ILevelInfo, int[]> entry : mappingIndices.entrySet()) {
				for (final FieldPath field : mapping.get(entry.getKey())) {
					int hierarchyIndex = entry.getValue()[0];

					if (keyJoinHierarchies.containsKey(hierarchyIndex)) {
						keyJoinFields.add(field);
					}
				}
			}

			// Filtered only by conditions on join keys, so it finds keys that exist even where
			// conditions on non-key levels drop their rows from the main request.
			existenceRequest = new DatabasePrefetchRequest(store,
				keyJoinFields,
				AndConditionMerger.INSTANCE.mergeConditions(conditionsOnJoinKey),
				partitioner,
				mapping);
		}

		return QueryBehavior.outerJoin(request, existenceRequest);
	}

	/**
	 * Result of analyze: the join type plus the requests to run. existenceRequest is null for
	 * inner join, and also for outer join when nothing is filtered.
	 */
	protected static class QueryBehavior {

		protected final boolean isInnerJoin;

		/** will request all the values */
		protected final DatabasePrefetchRequest request;
		/** will request all the key columns values */
		protected final DatabasePrefetchRequest existenceRequest;

		protected QueryBehavior(DatabasePrefetchRequest request,
			boolean isInnerJoin,
			DatabasePrefetchRequest existenceRequest) {
			this.request = request;
			this.existenceRequest = existenceRequest;
			this.isInnerJoin = isInnerJoin;
		}

		public static QueryBehavior outerJoin(DatabasePrefetchRequest request,
			DatabasePrefetchRequest existenceRequest) {
			return new QueryBehavior(request, false, existenceRequest);
		}

		public static QueryBehavior innerJoin(DatabasePrefetchRequest request) {
			return new QueryBehavior(request, true, null);
		}
	}

	/**
	 * Factory for {@link LeftJoinAnalysisAggregationProcedure}.
	 */
	@QuartetPluginValue(intf = IAnalysisAggregationProcedure.IFactory.class)
	public static class Factory extends AnalysisAggregationProcedureFactory<IJoinContext> {

		public Factory() {
			// Registers the constructor under PLUGIN_KEY.
			super(PLUGIN_KEY, LeftJoinAnalysisAggregationProcedure::new);
		}
	}
}
