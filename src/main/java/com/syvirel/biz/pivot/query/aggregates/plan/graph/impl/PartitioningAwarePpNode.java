/*
 * Gives a post-processing node a partitioning snapshot that becomes part of its planning-graph
 * key. Two nodes with the same location, filter, measure and measures provider but different
 * snapshots therefore get distinct keys. Visitors are dispatched to visitPartitioningAwarePpNode;
 * the cache planner and primitive merger both forward that call to their plain PpNode handling.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IGraphVisitor;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Objects;

/**
 * A {@link PpNode} that tracks the
 * {@link IPartitioningSnapshot partitioning snapshot} it is related to.
 *
 */
public class PartitioningAwarePpNode extends PpNode {

	public PartitioningAwarePpNode(
			final IScopeLocation location,
			final ICubeFilter filter,
			final IPostProcessedMeasure measure, 
			final IPostProcessor postProcessor,
			final IMeasuresProvider measuresProvider,
			final IPartitioningSnapshot partitioning) {
		super(location, filter, measure, postProcessor, measuresProvider);
		// A null snapshot is accepted, since the key's hashCode maps it to 0 and equals compares
		// it with Objects.equals.
		this.partitioning = partitioning;
	}
	
	/**
	 * Copy constructor
	 * 
	 * @param pp {@link PpNode} to copy
	 * @param partitioning {@link IPartitioningSnapshot} associated to this node
	 */
	public PartitioningAwarePpNode(final PpNode pp, final IPartitioningSnapshot partitioning) {
		// The copy takes pp's five construction fields and then, after super returns, adds pp's
		// prefetchers into this node's prefetcher map, so the new node starts with the same
		// prefetchers as pp.
		super(pp.location,
				pp.filter,
				pp.measure,
				pp.postProcessor,
				pp.measuresProvider);
		this.partitioning = partitioning;
		this.prefetchers.putAll(pp.getPrefetchers());
	}

	@Override
	public PlanningGraph.PpDependencyKey getKey() {
		// A new key is built on every call from the inherited fields plus the snapshot, so graph
		// lookups by key treat nodes that differ only in snapshot as different nodes.
		return new PartitioningAwarePpDependencyKey(location, filter, measure, measuresProvider, partitioning);
	}
	
	@Override
	public void acceptVisitor(IPlanningGraphVisitor<IGraphVisitor.IVisitorContext<ADependencyNode>> visitor,
			IGraphVisitor.IVisitorContext<ADependencyNode> ctx) {
		visitor.visitPartitioningAwarePpNode(this, ctx);
	}

	/**
	 * Key for partition-aware post-processing nodes, extending the plain key with the snapshot.
	 */
	public static class PartitioningAwarePpDependencyKey extends PlanningGraph.PpDependencyKey {

		/** The partitioning snapshot that this node is executing on */
		protected final IPartitioningSnapshot partitioning;
		
		public PartitioningAwarePpDependencyKey(
				final IScopeLocation scopeLocation,
				final ICubeFilter filter,
				final IPostProcessedMeasure measure,
				final IMeasuresProvider measuresProvider,
				final IPartitioningSnapshot partitioning) {
			super(scopeLocation, filter, measure, measuresProvider);
			this.partitioning = partitioning;
		}
		
		@Override
		public int hashCode() {
			final int prime = 51;
			int result = super.hashCode();
			// The parent's hash is multiplied by 51 and the snapshot's hash is added, or 0 for a
			// null snapshot.
			result = prime * result + ((partitioning == null) ? 0 : partitioning.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			// Comparing exact classes means this key never equals a plain PpDependencyKey, even
			// when all four shared fields match.
			if (obj == null || getClass() != obj.getClass())
				return false;
			final PartitioningAwarePpDependencyKey other = (PartitioningAwarePpDependencyKey) obj;
			// The fields are compared directly instead of through super.equals, so all five must
			// be equal, nulls included.
			return  Objects.equals(location, other.location) &&
					Objects.equals(filter, other.filter) &&
					Objects.equals(measure, other.measure) &&
					Objects.equals(measuresProvider, other.measuresProvider) &&
					Objects.equals(partitioning, other.partitioning);
		}
		
	}
	
}
