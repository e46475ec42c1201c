package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;

import gnu.trove.map.TObjectIntMap;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Collectors;

/**
 * Visitor selecting the fields used by the adaptive partitionings of the leaf nodes of a planning graph.
 * <p>
 * Nodes are grouped with their ancestors while visiting the graph. Within each group, the adaptive leaf nodes are then
 * given a common partitioning, computed from the partitioning fields all of them can use and from the non-adaptive
 * partitionings defined in the group.
 */
class AdaptivePartitioningSelector implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {
	
	@Override
	public int getClassId() {
		return PlanningGraphPartitioningPicker.ADAPTIVE_PARTITIONING_SELECTOR_ID;
	}
	
	@Override
	public SimpleNoArgsVisitorContext createContext(Object... args) {
		return new SimpleNoArgsVisitorContext(this);
	}
	
	@Override
	public boolean beforeVisitingNode(ADependencyNode node) {
		// Each node is processed once, even when it is reached through several parents.
		return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
	}
	
	@Override
	public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
		// The root joins no group, so grouping starts at its children.
		ctx.visitNext(node.getChildren());
	}
	
	//#region Primitive Nodes
	@Override
	public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
		// Leaves are recorded by key, and a later leaf with an equal key replaces the earlier one.
		this.recordLeafNode(node);
		this.processNode(node, ctx);
	}
	@Override
	public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx){
		this.recordLeafNode(node);
		this.processNode(node, ctx);
	}
	@Override
	public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx){
		this.recordLeafNode(node);
		this.processNode(node, ctx);
	}
	@Override
	public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx){
		this.recordLeafNode(node);
		this.processNode(node, ctx);
	}
	@Override
	public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx){
		this.recordLeafNode(node);
		this.processNode(node, ctx);
	}
	//#endregion Primitive Nodes
	
	//#region Aggregation Nodes
	@Override
	public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	@Override
	public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
		this.processNode(node, ctx);
	}
	@Override
	public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	@Override
	public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	@Override
	public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	//#endregion Aggregation Nodes
	
	//#region Special nodes
	@Override
	public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	@Override
	public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx){
		this.processNode(node, ctx);
	}
	//#endregion Special nodes
	
	private void recordLeafNode(ADependencyNode node) {
		this.primitiveNodes.put(node.getKey(), node);
	}
	
	private void processNode(ADependencyNode node, SimpleNoArgsVisitorContext ctx) {
		// Grouping happens before the children are visited, so a child finds its parents' groups
		// already recorded.
		this.regroupNodeAncestors(node);

		ctx.visitNext(node.getChildren());
	}
	
	/**
	 * Puts the given node in the same group as its non-root ancestors so they can be processed together when choosing fields. If
	 * an ancestor is already in a group, the group is joined.
	 * 
	 * @param node
	 *            The node whose parent to group
	 */
	private void regroupNodeAncestors(final ADependencyNode node) {
		final HashSet<PlanningGraph.IDependencyKey> group = new HashSet<>();
		group.add(node.getKey());

		// Add together all the available ancestor groups
		for (final ADependencyNode parent : node.getParents()) {
			// Root parents are skipped, otherwise every node under the root would land in a single
			// group.
			if (parent instanceof RootNode) {
				continue;
			}

			final Set<PlanningGraph.IDependencyKey> parentGroup = this.dependencyGroups.get(parent.getKey());
			if (parentGroup != null) {
				group.addAll(parentGroup);
			}
		}

		// The dependency group may be joining some other previous group,
		// so we need to overrides those parents with the new larger group.
		for (final PlanningGraph.IDependencyKey nodeKey : group) {
			// Every member is pointed to the merged set. Example: with parent P1 in {P1, X} and
			// parent P2 in {P2}, visiting N gives {N, P1, X, P2}, and all four keys map to it, so
			// no key keeps an older, smaller group.
			this.dependencyGroups.put(nodeKey, group);
		}
	}

	/**
	 * Applies adaptive partitioning selection on each group of nodes that must have the same partitioning.
	 *
	 * This should be called after the graph visit.
	 */
	public void setAdaptivePartitionings() {
		// distinct drops the repeated references to the same set, so each group is handled once.
		this.dependencyGroups.values().stream().distinct().forEach(this::setAdaptivePartitioningsInGroup);
	}

	private void setAdaptivePartitioningsInGroup(final Set<PlanningGraph.IDependencyKey> group) {
		final List<ADependencyNode> adaptivePrimitiveNodes = this.collectGroupAdaptiveNodes(group);
		if (adaptivePrimitiveNodes.isEmpty()) {
			// No node in the group is adaptive => keep the existing partitionings
			return;
		}

		final IPartitioningSnapshot chosenPartitioning = this.defineGroupPartitioning(group, adaptivePrimitiveNodes);

		// Adapt the partitioning
		adaptivePrimitiveNodes.forEach(n -> ((PrimitiveNode) n).setExplicitPartitioning(chosenPartitioning));
	}
	/** List of the adaptive primitive nodes within the group */
	private List<ADependencyNode> collectGroupAdaptiveNodes(Collection<? extends PlanningGraph.IDependencyKey> group) {
		return group.stream() // Keep the already recorded leaf nodes of the group
				.map(this.primitiveNodes::get)
				.filter(Objects::nonNull)
				// Keep only the remaining nodes that want an adaptive partitioning
				.filter(n -> {
					// Nodes whose partitioning is unavailable count as neither adaptive nor
					// defined.
					final IPartitioningSnapshot ps = getPartitioningOrNull(n);
					return ps != null && AdaptivePartitioning.isAdaptivePartitioning(ps.getAlgorithm());
				})
				.collect(Collectors.toUnmodifiableList());
	}
	private IPartitioningSnapshot defineGroupPartitioning(Collection<? extends PlanningGraph.IDependencyKey> group, Collection<? extends ADependencyNode> adaptivePrimitiveNodes) {
		// Remaining nodes that are bound to an existing partitioning
		final List<IPartitioningSnapshot> definedPartitionings = collectDefinedPartitionings(group);
		
		final Collection<ILevelInfo> forbiddenLevels = collectForbiddenLevels(group);
		
		if(adaptivePrimitiveNodes.size() == 1) {
			final ADependencyNode rootNode = adaptivePrimitiveNodes.iterator().next();
			// A lone adaptive node that is top level gets NONE without any field search.
			if(rootNode.isTopLevel()) {
				// A single top-level adaptive node is not partitioned
				return PartitioningSnapshot.NONE;
			}
		}
		
		final int[] partitioningFields = findCandidatePartitioningFields(adaptivePrimitiveNodes, definedPartitionings, forbiddenLevels);
		
		final IPartitioningSnapshot partitioning = computeBestPartitioning(adaptivePrimitiveNodes, definedPartitionings, partitioningFields);
		// A result with cardinality -999 is replaced by NONE.
		if(partitioning.getAlgorithm().getCardinality() == IPartitioning.UNKNOWN_CARDINALITY) {
			// This does not have content => Overwrite it with NONE
			return PartitioningSnapshot.NONE;
		} else {
			return partitioning;
		}
	}
	
	private List<IPartitioningSnapshot> collectDefinedPartitionings(Collection<? extends PlanningGraph.IDependencyKey> group) {
		// Only the non-adaptive partitionings of the group's leaves count as defined, so adaptive
		// leaves never constrain each other here.
		return group.stream() // Keep the already recorded leaf nodes of the group
				.map(this.primitiveNodes::get)
				.filter(Objects::nonNull)
				// Keep only the partitioning-bound nodes
				.map(AdaptivePartitioningSelector::getPartitioningOrNull)
				.filter(Objects::nonNull)
				.filter(ps -> !AdaptivePartitioning.isAdaptivePartitioning(ps.getAlgorithm()))
				.collect(Collectors.toUnmodifiableList());
	}
	
	private Set<ILevelInfo> collectForbiddenLevels(Collection<? extends PlanningGraph.IDependencyKey> group) {
		// Forbidden levels are gathered from the group's keys that implement
		// IHavePartitioningAndForbiddenLevels.
		return group.stream()
				.filter(IHavePartitioningAndForbiddenLevels.class::isInstance)
				.map(IHavePartitioningAndForbiddenLevels.class::cast)
				.map(IHavePartitioningAndForbiddenLevels::getForbiddenPartitioningLevels)
				.flatMap(Collection::stream)
				.collect(Collectors.toUnmodifiableSet());
	}
	
	/**
	 * Returns the candidate partitioning fields, which are the intersection of all the candidate partitioning fields over the nodes
	 *
	 * @param adaptivePrimitiveNodes
	 *            Adaptive nodes of the group
	 * @param definedPartitionings
	 *            Partitionings defined by group leaves
	 * @return The advised set of partitioning fields of the adaptive partitioning
	 */
	private int[] findCandidatePartitioningFields(final Collection<? extends ADependencyNode> adaptivePrimitiveNodes, final List<? extends IPartitioningSnapshot> definedPartitionings, final Collection<ILevelInfo> forbiddenLevels) {
		if (adaptivePrimitiveNodes.isEmpty()) {
			return new int[0];
		}
		
		final Iterator<? extends ADependencyNode> it = adaptivePrimitiveNodes.iterator();
		final PrimitiveNode node = (PrimitiveNode) it.next();
		// Candidates are intersected across the adaptive nodes. Example: {1, 3, 4} for the first
		// and {3, 4, 5} for the next give {3, 4}. An empty intersection stops early with an empty
		// array.
		final Set<Integer> candidates = this.resolvePartitioningFieldCandidates(node, definedPartitionings, forbiddenLevels);
		if (candidates.isEmpty()) {
			return new int[0];
		}

		while (it.hasNext()) {
			final Set<Integer> currentCandidates = this.resolvePartitioningFieldCandidates((PrimitiveNode) it.next(), definedPartitionings, forbiddenLevels);
			candidates.retainAll(currentCandidates);
			if (candidates.isEmpty()) {
				return new int[0];
			}
		}

		// The array follows the set's iteration order, not sorted order.
		return candidates.stream().mapToInt(value -> value).toArray();
	}
	/**
	 * Returns the advised set of candidate partitioning fields of the adaptive partitioning, for a primitive node
	 * 
	 * @param node
	 *            Leaf node interrogated
	 * @param definedPartitionings
	 *            Partitionings defined by group leaves
	 * @param forbiddenLevels
	 *            Levels which cannot be used to partition adaptive partitioning
	 * @return The eligible partitioning fields for this node
	 */
	private Set<Integer> resolvePartitioningFieldCandidates(final PrimitiveNode node, final List<? extends IPartitioningSnapshot> definedPartitionings, final Collection<ILevelInfo> forbiddenLevels) {
		// Forbidden levels are dropped first. A level absent from levelsToPartitioningField yields
		// the Trove map's no-entry value instead of being skipped. Fields that any defined
		// partitioning already splits by value are excluded.
		return node.getPartitioningLevels()
			.stream()
			.filter(Predicate.not(forbiddenLevels::contains))
			.map(this.levelsToPartitioningField::get)
			// Ensure the partitioning field is not used by any defined partitioning
			.filter(i -> (definedPartitionings.stream().noneMatch(p -> p.getAlgorithm().isPartitionedByValue(i))))
			.collect(Collectors.toSet());
	}
	private IPartitioningSnapshot computeBestPartitioning(Collection<? extends ADependencyNode> adaptivePrimitiveNodes, List<? extends IPartitioningSnapshot> definedPartitionings, int[] partitioningFields) {
		// Several defined partitionings are merged, a single one is adapted to the fields, and
		// with none, an adaptive node's partitioning is adapted instead, after the fields are
		// sorted in place.
		if (definedPartitionings.size() > 1) {
			return this.partitioningManager.computeGreatestPartitioning(definedPartitionings, partitioningFields);
		}
		else {
			final IPartitioningSnapshot ps;
			// None or 1 defined partitioning
			if (definedPartitionings.isEmpty()) {
				// No partitioning defined, then take the partitioning of any adaptive node
				Arrays.sort(partitioningFields);
				// With several adaptive nodes, which node's partitioning is used is unspecified.
				// The list is non-empty on this path, so orElseThrow does not fire.
				ps = adaptivePrimitiveNodes.stream().findAny().orElseThrow().getPartitioning();
			} else {
				// Adapt the single defined partitioning
				ps = definedPartitionings.get(0);
			}
			return this.partitioningManager.adaptPartitioningToFields(ps, partitioningFields, true);
		}
	}
	
	private static IPartitioningSnapshot getPartitioningOrNull(final ADependencyNode node) {
		// A node whose getPartitioning throws IllegalStateException is treated as having no
		// partitioning.
		try {
			return node.getPartitioning();
		} catch (final IllegalStateException e) {
			// The node has no partitioning information
			// NOT THE NICEST WAY, BUT IT AVOIDS CHECKING IN A LOT OF PLACES.
			return null;
		}
	}

	/**
	 * Returns if this partitioning phase is required.
	 * 
	 * @param planningGraph
	 *            Graph already optimized.
	 * @return Whether it should be applied
	 */
	public static boolean isRequired(final PlanningGraph planningGraph) {
		// Empty leaves are skipped, and the rest are asked directly, without the catch in
		// getPartitioningOrNull. The phase runs only if some leaf is adaptive.
		return planningGraph.getLeafNodes().values().stream()
				.filter(n -> !(n instanceof EmptyNode) && !(n instanceof EmptyExternalNode))
				.map(ADependencyNode::getPartitioning).filter(Objects::nonNull).map(IPartitioningSnapshot::getAlgorithm)
				.anyMatch(AdaptivePartitioning::isAdaptivePartitioning);
	}
	
	/**
	 * Replace adaptive partitioning by tailored ones for each group of leaf nodes.
	 * 
	 * @param planningGraph
	 *            the optimized graph
	 * @param levelsToPartitioningField
	 *            a map of partitioning levels to partitioning fields
	 * @param partitioningManager
	 *            manager to enrich and create partitioning
	 */
	public static void apply(final PlanningGraph planningGraph, final TObjectIntMap<ILevelInfo> levelsToPartitioningField, final IPartitioningManager partitioningManager) {
		final AdaptivePartitioningSelector adaptivePartitioningSelector = new AdaptivePartitioningSelector(levelsToPartitioningField, partitioningManager);
		// The visit must finish first, because setAdaptivePartitionings needs the complete groups
		// and recorded leaves.
		planningGraph.visitFromRoots(adaptivePartitioningSelector);
		adaptivePartitioningSelector.setAdaptivePartitionings();
	}
	
	private AdaptivePartitioningSelector(final TObjectIntMap<ILevelInfo> levelsToPartitioningField, final IPartitioningManager partitioningManager) {
		this.levelsToPartitioningField = levelsToPartitioningField;
		this.partitioningManager = partitioningManager;
	}
	
	/** Conversion map. */
	private final TObjectIntMap<ILevelInfo> levelsToPartitioningField;
	
	/** Manager. */
	private final IPartitioningManager partitioningManager;

	/** Groups of dependency keys of different nodes requiring similar partitioning. */
	private final Map<PlanningGraph.IDependencyKey, Set<PlanningGraph.IDependencyKey>> dependencyGroups = new HashMap<>();
	
	/** Leaf nodes recorded during the graph traversal. */
	private final Map<PlanningGraph.IDependencyKey, ADependencyNode> primitiveNodes = new HashMap<>();
}
