package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.private_.cube.provider.jit.MeasureToAggregationConverter;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.query.IInternalQueryManager;
import com.ixdaro.database.internal.query.IPreparedAggregateQuery;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.record.IRecordFormat;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.ContributorsCountMeasure;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;

import gnu.trove.map.TIntIntMap;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Node in the {@link PlanningGraph} that represents an external node (e.g. database) that requires a retrieval.
 */
public class ExternalNode extends ADependencyNode {

	/**
	 * Request to retrieve the aggregates values for the given measures on the given location.
	 */
	protected final DatabasePrefetchRequest request;
	/** The levels on which the data stored in this node is partitioned. */
	protected Collection<ILevelInfo> partitioningLevels;
	/** The partitioning of the data stored in this node. This partitioning holds middle data; aggregation on the fields has not been done yet. */
	protected IPartitioningSnapshot middlePartitioning;
	/** The mapping between the fields present in the {@link #middlePartitioning} middle partitioning and the store column they implement. */
	protected TIntIntMap storeFieldMapping;

	/**
	 * Null until updateCompiledQuery runs. The record format, request partitioning and NUMA
	 * selector getters dereference it, so calling them earlier throws NullPointerException.
	 */
	private IPreparedAggregateQuery compiledQuery;

	/**
	 * Constructor.
	 *
	 * @param request the database prefetch request
	 */
	public ExternalNode(DatabasePrefetchRequest request) {
		this.request = request;
		// Partitioning levels stay null until setPartitioningLevels is called. The middle
		// partitioning and field mapping stay null until setMiddlePartitioning is called.
		this.partitioningLevels = null;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph planningGraphRoot) {
			return planningGraphRoot.leafNodes;
	}

	@Override
	public PlanningGraph.ExternalDependencyKey getKey() {
		// Recomputed from the request on every call. equals and hashCode go through this key, so
		// nodes with the same base store, fields and condition are equal.
		return createKey(request);
	}

	/**
	 * Creates a new {@link PlanningGraph.ExternalDependencyKey} corresponding to a given {@link DatabasePrefetchRequest}.
	 * <p>
	 * Useful to retrieve the corresponding {@link ExternalNode} if inserted.
	 *
	 * @param request request to create a dependency key from
	 * @return the corresponding external dependency
	 */
	public static PlanningGraph.ExternalDependencyKey createKey(DatabasePrefetchRequest request) {
		// Measures are not part of the key, so requests that differ only in their measures resolve
		// to the same key.
		return new PlanningGraph.ExternalDependencyKey(request.baseStore, request.fields, request.condition);
	}

	/**
	 * Sets the {@link #partitioningLevels}.
	 *
	 * @param partitioningLevels the whole of partitioning levels
	 * @return this instance
	 */
	public ExternalNode setPartitioningLevels(Collection<ILevelInfo> partitioningLevels) {
		this.partitioningLevels = partitioningLevels;
		return this;
	}

	/**
	 * Set the {@link #middlePartitioning} partitioning of the data, and the {@link #storeFieldMapping} mapping.
	 *
	 * @param partitioning the partitioning of the fields
	 * @param storeFieldMapping the mapping between the fields in the partitioning and the store
	 * @return this instance
	 */
	public ExternalNode setMiddlePartitioning(IPartitioningSnapshot partitioning, TIntIntMap storeFieldMapping) {
		this.middlePartitioning = partitioning;
		this.storeFieldMapping = storeFieldMapping;
		return this;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		// Returns null until setMiddlePartitioning has been called.
		return this.middlePartitioning;
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(
			ILocation location,
			ICubeFilter cubeFilter,
			PlanningGraph planningGraph
	) {
		return Collections.emptyList();
	}

	/**
	 * @return the partitioning levels set with {@link #setPartitioningLevels(Collection)}
	 */
	public Collection<ILevelInfo> getPartitioningLevels() {
		return partitioningLevels;
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitExternalNode(this, ctx);
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}
		ExternalNode that = (ExternalNode) o;
		return getKey().equals(that.getKey());
	}

	@Override
	public int hashCode() {
		return getKey().hashCode();
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + "{"
		        + "request= " + request
		        + ", partitioning= " + middlePartitioning
		        + "}";
	}

	/**
	 * @return the request associated to this node
	 */
	public DatabasePrefetchRequest getRequest() {
		return request;
	}

	/**
	 * @return the store field mapping
	 */
	public TIntIntMap getStoreFieldMapping() {
		return storeFieldMapping;
	}

	public void updateCompiledQuery(IInternalQueryManager queryManager) {
		List<AliasedField> groupByFields = request.fields
				.stream()
				.map(path -> AliasedField.create(DeprecatedDatabaseApi.getExpression(path), path))
				.collect(Collectors.toUnmodifiableList());
		// distinct() is required because toMap throws IllegalStateException on a duplicate key,
		// for example a measure reading a field that is also grouped on.
		Map<String, String> mapping = getFields().stream()
				.distinct()
				.collect(Collectors.toMap(Function.identity(), Function.identity()));
		List<IAggregatedElement> aggregations = getMeasures().stream()
				.map(new MeasureToAggregationConverter(mapping))
				.collect(Collectors.toUnmodifiableList());
		// A null condition is replaced by TRUE, so every row of the base store is aggregated.
		ICondition condition = Objects.requireNonNullElseGet(this.request.condition, () -> BaseConditions.TRUE);
		// Replaces any previously compiled query. The getters below read whichever query was
		// compiled last.
		compiledQuery = queryManager.aggregateQuery()
				.forTable(this.request.baseStore)
				.withCondition(condition)
				.aggregate(aggregations)
				.groupBy(groupByFields)
				.compile();
	}

	/**
	 * Group-by field expressions followed by each measure's field name. The list may hold
	 * duplicates.
	 */
	private List<String> getFields() {
		List<String> fields = new ArrayList<>();
		for (FieldPath field : this.request.fields) {
			fields.add(DeprecatedDatabaseApi.getExpression(field));
		}
		for (IJoinMeasure<?, ?> measure : this.request.measures) {
			fields.add(measure.getFieldName());
		}
		return fields;
	}

	private Collection<IAggregatedMeasure<?, ?>> getMeasures() {
		// Edge case: noop query
		if (this.request.measures.isEmpty()) {
			return List.of(new ContributorsCountMeasure());
		}
		// List.copyOf returns an unmodifiable list and throws on a null element.
		return List.copyOf(this.request.measures);
	}

	public IRecordFormat getRequestRecordFormat() {
		return compiledQuery.getQueryResultFormat().getDictionarizedRecordFormat();
	}

	public IPartitioningSnapshot getRequestPartitioning(IInternalDatabaseVersion databaseVersion) {
		// The maximum partition id is taken from the database version's query runner for this
		// compiled query.
		int maxPartitionId = databaseVersion.getQueryRunner().getMaxPartitionId(compiledQuery);
		return PartitioningSnapshot.from(compiledQuery.getQuery().getPartitioning(), maxPartitionId);
	}

	public INumaNodeSelector getNumaNodeSelector(){
		return compiledQuery.getQuery().getNumaNodeSelector();
	}

	public IPreparedAggregateQuery getCompiledQuery() {
		return compiledQuery;
	}
}
