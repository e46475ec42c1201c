package com.ixdaro.database.sql.internal.query.multi;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.DistinctQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.internal.query.QueryBuilderUtils;
import com.ixdaro.database.commons.internal.query.QueryUtil;
import com.ixdaro.database.commons.internal.query.runner.AggregateRunnableQuery;
import com.ixdaro.database.commons.internal.query.runner.DistinctRunnableQuery;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.database.sql.internal.version.impl.ASqlDataVersion;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Utils class for multi-step queries.
 */
public class MultiStepQueryUtil {

	private MultiStepQueryUtil() {
		// private constructor to prevent instantiation
	}

	/**
	 * Retrieves the fields in the table along which we distribute the load.
	 * <p>
	 * The fields are the clustering fields of all the tables contained in the query.
	 *
	 * @param query the high level query.
	 * @param version the version on which the query is executed.
	 * @return the clustering fields.
	 */
	public static List<FieldPath> resolveClusteringFields(final AggregateQuery query, final ASqlDataVersion version) {
		// With no group-by fields, only the base table's clustering fields are used, each wrapped
		// in a FieldPath that has no joins.
		if (query.getGroupByFields().isEmpty()) {
			return version.getEntityResolver().getTable(query.getBaseTable())
					.getClusteringFields()
					.stream()
					.map(clusteringField -> FieldPath.of(clusteringField))
					.collect(Collectors.toUnmodifiableList());
		} else {
			// Each group-by field adds the clustering fields of every table on its join path, from
			// the base table down. For example, a field reached through joins a then b adds the
			// tables at [], [a] and [a, b]. distinct() stops a table shared by several fields from
			// adding its fields twice.
			return query.getGroupByFields().stream()
					.flatMap(field -> allParentPaths(field.getFieldPath().getPath()).stream())
					.distinct()
					.flatMap(joinPath -> version.getEntityResolver().getTable(query.getBaseTable(), joinPath)
							.getClusteringFields()
							.stream()
							.map(field -> new FieldPath(joinPath, field))
					)
					.collect(Collectors.toUnmodifiableList());
		}
	}

	/**
	 * Returns every prefix of the path in order, starting with the empty path, so n joins give n +
	 * 1 entries. An empty path gives only the empty path.
	 */
	private static List<JoinPath> allParentPaths(final JoinPath joinPath) {
		ArrayList<JoinPath> paths = new ArrayList<>(List.of(JoinPath.empty()));
		for (var join : joinPath) {
			JoinPath previous = paths.get(paths.size() - 1);
			paths.add(previous.append(join));
		}
		return paths;
	}

	/**
	 * Tells whether the query will require multiple queries to be run.
	 *
	 * @param version the version on which the query will be run
	 * @param query the query to run
	 * @return whether multiple queries will be run
	 */
	public static boolean needMultipleQueries(
			final ASqlDataVersion version,
			final AggregateQuery query) {
		// Splitting happens only for feeding queries, and only when at least one clustering field
		// exists to split on.
		return QueryUtil.isFeeding(query.getQueryTags())
				&& !resolveClusteringFields(query, version).isEmpty();
	}

	/**
	 * Ensure the number of sub-queries is acceptable and throw an exception if it is too big.
	 *
	 * @param subQueries the sub-queries to test.
	 * @param maximumSubQueriesAllowed the maximum number of sub-queries this method will consider as acceptable.
	 */
	public static void ensureNumberOfSubQueriesIsAcceptable(
			final List<?> subQueries,
			final int maximumSubQueriesAllowed) {
		// A count equal to the limit is accepted; only a strictly larger count throws.
		if (subQueries.size() > maximumSubQueriesAllowed) {
			throw new IxdaRoRuntimeException("Too many sub queries due to clustering fields: "
					+ subQueries.size()
					+ ". The limit is currently set at "
					+ maximumSubQueriesAllowed
					+ ".The property IxdaRoProperty.DIRECT_QUERY_SUB_QUERY_LIMIT controls this limit,"
					+ "but it is recommended to be conservative when increasing it."
					+ "See documentation for more details.");
		}
	}

	/**
	 * The pre-query reads the distinct split-value combinations of the base table rows that match
	 * the initial condition. createQueryOnSlice also ANDs that condition back in on each slice.
	 */
	private static DistinctQuery preparePreQuery(
			final IInternalDatabaseVersion version,
			final AggregateQuery initialQuery,
			final List<FieldPath> splitFieldPaths) {
		// Selection is positional, so values come back in the order of splitFieldPaths;
		// createQueryOnSlice pairs them by that same index.
		final List<AliasedField> selectionFields = QueryBuilderUtils.toPositionalSelectionFields(splitFieldPaths);
		return version.getQueryManager()
				.distinctQuery()
				.forTable(initialQuery.getBaseTable())
				.withCondition(initialQuery.getCondition())
				.withAliasedFields(selectionFields)
				.withQueryTags(initialQuery.getQueryTags())
				.toQuery();
	}

	/**
	 * Creates the pre-query used to get the split values.
	 *
	 * @param version the version on which the query will be run
	 * @param initialQuery the initial query to split
	 * @param splitFieldPaths the split fields
	 * @return the prequery
	 */
	public static DistinctRunnableQuery preparePreQuery(
			final IInternalDatabaseVersion version,
			final AggregateRunnableQuery initialQuery,
			final List<FieldPath> splitFieldPaths) {
		// The pre-query keeps the initial query's parameters and timeout.
		return new DistinctRunnableQuery(preparePreQuery(version, initialQuery.getQuery(), splitFieldPaths),
				initialQuery.getParameters(),
				initialQuery.getTimeout());
	}

	/**
	 * Takes the initial query and adds a slice query condition.
	 *
	 * @param initialRunnableQuery the initial query
	 * @param splitFieldPaths the split fields from the pre-query
	 * @param slicingValues the split values from the pre-query
	 * @return the query with the added slicing conditions
	 */
	public static AggregateRunnableQuery createQueryOnSlice(
			final AggregateRunnableQuery initialRunnableQuery,
			final List<FieldPath> splitFieldPaths,
			final List<Object> slicingValues) {
		// Each value is matched to the field at the same index, so a length mismatch would pair
		// values with the wrong fields.
		if (splitFieldPaths.size() != slicingValues.size()) {
			throw new IxdaRoRuntimeException("Split field paths and slicing values should have the same length : "
					+ "fieldPaths= " + splitFieldPaths + " slicingValues= " + slicingValues);
		}
		final List<ICondition> conditionWithSlices = IntStream.range(0, splitFieldPaths.size())
				.mapToObj(i -> BaseConditions.equal(splitFieldPaths.get(i), slicingValues.get(i)))
				.collect(Collectors.toList());
		final AggregateQuery initialQuery = initialRunnableQuery.getQuery();
		// The original condition is ANDed after the slice equalities. For example, fields [a, b]
		// with values [1, 2] give a = 1 AND b = 2 AND the original condition.
		conditionWithSlices.add(initialQuery.getCondition());
		// Only the condition changes; parameters, timeout, size tracker and heavy-load flag carry
		// over unchanged.
		return new AggregateRunnableQuery(
				initialQuery.toBuilder()
						.condition(BaseConditions.and(conditionWithSlices))
						.build(),
				initialRunnableQuery.getParameters(),
				initialRunnableQuery.getTimeout(),
				initialRunnableQuery.getSizeTracker(),
				initialRunnableQuery.isHeavyLoadQuery());
	}

}
