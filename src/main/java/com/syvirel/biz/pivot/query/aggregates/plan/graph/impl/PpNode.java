package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;
import com.syvirel.biz.pivot.postprocessing.IPrefetcher;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

/**
 * Post-processing dependency node of the planning graph. Represents the computation of a measure
 * {@link IPostProcessor post-processed} by managed values.
 *
 */
public class PpNode extends ARetrievalNode implements IHavePartitioningAndForbiddenLevels {

	/**
	 * The degenerated {@link IPostProcessedMeasure measure} that must be computed by this node.
	 */
	protected final IPostProcessedMeasure measure;

	/** The post-processor that will be used */
	protected final IPostProcessor postProcessor;

	/**
	 * prefetchers that have prefetched this value.
	 */
	protected final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchers;

	/** Prefetchers that did not define a name. */
	protected final Collection<IPrefetchRequest<?>> unnamedPrefetchers;

	/** Levels used to do the partitioning. */
	Collection<ILevelInfo> partitioningLevels;
	/**
	 * Levels that need to be forbidden to use. Indeed, they may be useless, and other levels can be
	 * deduced from them later. Using them would cost resources with no yield.
	 */
	Collection<ILevelInfo> forbiddenPartitioningLevels;

	/**
	 * Null until setPartitioning is called. The copy constructor carries over neither this nor the
	 * forbidden levels.
	 */
	protected IPartitioningSnapshot partitioning;
	/**
	 * The measure provider that created this node.
	 * <p>
	 * It is stored because clients might use several measure providers in the same query. As a
	 * consequence, the same measure might be computed using either of those measure providers, and
	 * the retrieval assumed that one location containing a specific measure was unique. As no
	 * measure provider is used more than once for one measure in a query, keeping a reference to
	 * the measure provider that created this node is sufficient to make this key a unique location
	 * in the graph.
	 * </p>
	 * <p>
	 * Used in the key implementation {@link PlanningGraph.PpDependencyKey}.
	 * </p>
	 */
	protected final IMeasuresProvider measuresProvider;


	/**
	 * Creates a new node to compute the value of a degenerated measure, given a
	 * {@link IPostProcessor} and managed measures passed as dependencies.
	 *
	 * @param location The location of the computation.
	 * @param filter The cube filter applied to the computation.
	 * @param measure The degenerated measure that must be computed.
	 * @param postProcessor The computation to apply to get the value.
	 * @param measuresProvider The measure provider that created this node.
	 */
	public PpNode(IScopeLocation location, ICubeFilter filter, IPostProcessedMeasure measure,
			IPostProcessor postProcessor, IMeasuresProvider measuresProvider) {
		super(location, filter);
		this.measure = measure;
		this.postProcessor = postProcessor;
		this.measuresProvider = measuresProvider;

		// Mutable containers, so recordPrefetches can fill them on a node built here.
		prefetchers = new HashMap<>();
		unnamedPrefetchers = new HashSet<>();
	}

	/**
	 * Creates an empty node by copying the location, the filter, the measure, the
	 * PostProcessor, the measure provider and the partitioning levels.
	 *
	 * @param other The node to copy
	 */
	protected PpNode(PpNode other) {
		// The copy shares the same partitioningLevels collection. Its prefetcher containers are
		// immutable and empty, so recording a named or non-empty unnamed prefetch on a copy throws
		// UnsupportedOperationException.
		super(other.location, other.filter);
		this.measure = other.measure;
		this.postProcessor = other.postProcessor;
		this.measuresProvider = other.measuresProvider;
		this.partitioningLevels = other.partitioningLevels;

		prefetchers = Collections.emptyMap();
		unnamedPrefetchers = Collections.emptyList();
	}


	/**
	 * Returns the {@link IPostProcessedMeasure measure} that must be computed by this node.
	 *
	 * @return the measure that must be computed
	 */
	public IPostProcessedMeasure getMeasure() {
		return measure;
	}

	@Override
	public Collection<IMeasureMember> getMeasures() {
		return Collections.singletonList(measure);
	}

	public Map<String, Collection<? extends IPrefetchRequest<?>>> getPrefetchers() {
		// Returns a fresh map, with the unnamed requests stored under the null key, which HashMap
		// accepts. The unnamed collection itself is the node's own instance.
		final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetcherMap =
				new HashMap<>(prefetchers);
		prefetcherMap.put(null, unnamedPrefetchers);

		return prefetcherMap;
	}

	/**
	 * @return The postprocessor of this node.
	 */
	public IPostProcessor getPostProcessor() {
		return postProcessor;
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return partitioning;
	}

	@Override
	public Collection<? extends IMeasureMember> getRequestedMeasures(ILocation location,
			ICubeFilter cubeFilter, PlanningGraph plan) {
		// plan must not be null. Requests are matched on the graph's mapped location id, not on
		// location equality, and on filter equality. Measures from several requests may repeat in
		// the result.
		final int id = plan.mapLocation(location);

		return getPrefetchers().values().stream()
				.flatMap(Collection::stream)
				.filter(request -> id == plan.mapLocation(request.getLocation()))
				.filter(request -> request.getFilter().equals(cubeFilter))
				.flatMap(request -> request.getMeasures().stream())
				.collect(Collectors.toList());
	}

	/**
	 * Sets the freshly calculated partitioning.
	 *
	 * @param partitioning the partitioning of this node
	 */
	public void setPartitioning(final IPartitioningSnapshot partitioning) {
		this.partitioning = partitioning;
	}

	@Override
	public Collection<ILevelInfo> getPartitioningLevels() {
		return partitioningLevels;
	}

	@Override
	public Collection<ILevelInfo> getForbiddenPartitioningLevels() {
		return forbiddenPartitioningLevels;
	}

	@Override
	public void setPartitioningLevels(Collection<ILevelInfo> partitioningLevels) {
		this.partitioningLevels = partitioningLevels;
	}

	@Override
	public void setForbiddenPartitioningLevels(Collection<ILevelInfo> forbiddenPartitioningLevels) {
		this.forbiddenPartitioningLevels = forbiddenPartitioningLevels;
	}

	@Override
	public PlanningGraph.PpDependencyKey getKey() {
		// The key is built from location, filter, measure and measures provider. Partitioning
		// plays no part in it.
		return new PlanningGraph.PpDependencyKey(this.location, this.filter, measure,
				measuresProvider);
	}

	@Override
	@SuppressWarnings({"rawtypes", "unchecked"})
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(
			PlanningGraph graph) {
		// The holding map depends on whether the node has children at call time: leafNodes when
		// there are none, intermediateNodes otherwise.
		return this.children.isEmpty() ? graph.leafNodes : graph.intermediateNodes;
	}

	/**
	 * @return the measure provider that created this node.
	 */
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

	public void recordPrefetches(String prefetcherName,
			Collection<? extends IPrefetchRequest<?>> prefetchRetrievalsDescs) {
		// Requests under the default name accumulate across calls. Each other name may be
		// registered only once. On a second registration the map already holds the new collection
		// when the exception is thrown.
		if (Objects.equals(prefetcherName, IPrefetcher.DEFAULT_NAME)) {
			this.unnamedPrefetchers.addAll(prefetchRetrievalsDescs);
		} else {
			final Collection<?> previous = prefetchers.put(prefetcherName, prefetchRetrievalsDescs);

			if (previous != null) {
				throw new IllegalArgumentException("Prefetcher " + prefetcherName
						+ " already registered with " + previous + ". Try to record "
						+ prefetchRetrievalsDescs);
			}
		}
	}

	@Override
	public void acceptVisitor(
			IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitPpNode(this, ctx);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " {location=" + location + ", measure="
				+ measure + ", filter=" + filter + ", partitioningLevels="
				+ partitioningLevels + ", partitioning=" + partitioning + "}";
	}


}
