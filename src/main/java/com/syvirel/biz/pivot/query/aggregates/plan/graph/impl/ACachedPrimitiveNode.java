/*
 * Base for primitive nodes whose measure values come from a given map of cached aggregates instead
 * of an aggregate provider. It copies the original node, reports no partitioning, refuses to
 * return a provider, and is kept in the graph's leaf map.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderVersion;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.ICachedAggregates;

import java.util.Map;

/**
 * Primitive node for which all measures are available as cached aggregates.
 */
public abstract class ACachedPrimitiveNode extends PrimitiveNode {
	/** Given cached measure values. */
	protected final Map<IMeasureMember, ICachedAggregates> cachedAggregates;

	/**
	 * Constructor.
	 *
	 * @param originalNode
	 *            Original node
	 * @param cachedAggregates
	 *            Cached aggregated values
	 */
	protected ACachedPrimitiveNode(PrimitiveNode originalNode, Map<IMeasureMember, ICachedAggregates> cachedAggregates) {
		super(originalNode);
		// Only the sizes are compared, and only with assertions enabled, so a map keyed by other
		// measures of the same count passes.
		assert cachedAggregates.size() == originalNode.measures.size() : "All measures must be cached: " + cachedAggregates.keySet();
		this.cachedAggregates = cachedAggregates;
	}

	@Override
	public IGlobalAggregateProviderVersion getSelectedProvider() {
		throw new IllegalStateException("One should not ask for the provider of a cached primitive node");
	}

	@Override
	public IPartitioningSnapshot getPartitioning() {
		return PartitioningSnapshot.NONE;
	}

	@Override
	protected Map<PlanningGraph.IDependencyKey, ADependencyNode> getHoldingMap(PlanningGraph graph) {
		// A cached node depends on nothing, so it belongs in the leaf map, which graph removal
		// uses to find it by key.
		assert this.children.isEmpty();
		return graph.leafNodes;
	}
	
	public Map<IMeasureMember, ICachedAggregates> getCachedAggregates() {
		return cachedAggregates;
	}
}
