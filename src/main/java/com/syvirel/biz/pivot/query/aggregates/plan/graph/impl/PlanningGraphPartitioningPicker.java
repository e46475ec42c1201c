package com.syvirel.biz.pivot.query.aggregates.plan.graph.impl;

import com.ixdaro.activepivot.core.api.partitioning.IPartitioningSnapshot;
import com.ixdaro.activepivot.core.impl.internal.partitioning.PartitioningSnapshot;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.ixdaro.database.internal.schema.IInternalDatabaseVersion;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.fwk.services.InternalServiceException;
import com.selsaren.pivot.cube.provider.multi.IPartialAggregateProviderVersion;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.trove.impl.QIntSet;
import com.selsaren.trove.impl.QObjectIntMap;
import com.selsaren.util.impl.QfsArrays;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.context.IActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.ILevelInfo;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.impl.QueryCache;
import com.syvirel.fwk.util.impl.QfsCollections;

import gnu.trove.map.TIntIntMap;
import gnu.trove.map.TObjectIntMap;
import gnu.trove.set.TIntSet;
import gnu.trove.set.hash.TIntHashSet;

import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Pick the optimal partitioning for all nodes, while respecting the necessary constraints.
 * 
 */
public class PlanningGraphPartitioningPicker {
	
	/** Id of the {@link IPlanningGraphVisitor} selecting the providers of the nodes. */
	public static final int PROVIDER_SELECTOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/**
	 * Id of the {@link IPlanningGraphVisitor} propagating partitioning levels from roots to leaves.
	 * @see PartitioningLevelsPropagator
	 */
	private static final int PARTITIONING_LEVELS_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/** Id of the {@link IPlanningGraphVisitor} selecting nodes's partitioning. */
	private static final int PARTITIONING_SELECTOR_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/**
	 * Id of the {@link IPlanningGraphVisitor} propagating forbidden partitioning levels bubble up from leaves to roots.
	 * @see ForbiddenPartitioningLevelsBubbler
	 */
	private static final int FORBIDDEN_PARTITIONING_LEVELS_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/**
	 * Id of the {@link IPlanningGraphVisitor} enforcing the partitioning of post-processor nodes from the
	 * partitioning of their parents.
	 * @see IPartitionedPostProcessor
	 * @see UnmergeablePpPartitioningEnforcer
	 */
	private static final int UNMERGEABLE_PP_PARTITIONING_ENFORCER_VISITOR_ID = IPlanningGraphVisitor.idGenerator
			.getAsInt();
	/** Id of the {@link IPlanningGraphVisitor} updating nodes's partitioning when adaptive partitioning is used. */
	public static final int ADAPTIVE_PARTITIONING_SELECTOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/**
	 * Id of the {@link IPlanningGraphVisitor} preparing {@link ExternalNode external nodes} for execution. Has to be
	 * executed once all the partitioning levels have been picked for the graph.
	 * @see ExternalNodePartitioner
	 */
	private static final int EXTERNAL_NODE_VISITOR_ID = IPlanningGraphVisitor.idGenerator.getAsInt();
	/** Constant value for empty partitioning levels. */
	protected static final int[] NO_PARTITIONING_LEVELS = new int[0];
	/** Partitioning levels. */
	protected final TObjectIntMap<ILevelInfo> levelsToPartitioningField;
	/** Planning graph. */
	protected final PlanningGraph planningGraph;
	/** Partitioning manager. */
	private final IPartitioningManager partitioningManager;

	/**
	 * Constructor.
	 *
	 * @param planningGraph Planning graph to set partitioning for.
	 */
	public PlanningGraphPartitioningPicker(PlanningGraph planningGraph) {
		this.planningGraph = planningGraph;
		this.levelsToPartitioningField = computeLevelsToPartitioningFieldsMap(planningGraph.getRetriever());
		this.partitioningManager = planningGraph.getRetriever().getActivePivot().getPartitioningManager();
	}

	/**
	 * Constructor.
	 * 
	 * @param planningGraph         Planning graph to select partitioning for.
	 * @param levelsToPartitioningField level to partitioning field map.
	 * @param partitioningManager   Partitioning manager.
	 */
	public PlanningGraphPartitioningPicker(PlanningGraph planningGraph,
			TObjectIntMap<ILevelInfo> levelsToPartitioningField,
			IPartitioningManager partitioningManager) {
		this.planningGraph = planningGraph;
		this.levelsToPartitioningField = levelsToPartitioningField;
		this.partitioningManager = partitioningManager;
	}


	/**
	 * Compute all the partitioning at once.
	 */
	public void perform() {
		planningGraph.visitFromLeaves(new ProviderSelectorVisitor(planningGraph.getRetriever()));
		// dispatch levels while collecting forbidden levels
		planningGraph.visitFromRoots(new PartitioningLevelsPropagator(true));
		// bubble up forbidden level to ensure the a node's favored partitioning levels are
		// never also forbidden
		planningGraph.visitFromLeaves(new ForbiddenPartitioningLevelsBubbler());
		// dispatch again levels while collecting favored levels this time
		// nodes have already their forbidden levels which will be removed from the favored ones
		planningGraph.visitFromRoots(new PartitioningLevelsPropagator(false));

		// if adaptive partitioning is used, let it update the graph
		if (AdaptivePartitioningSelector.isRequired(planningGraph)) {
			AdaptivePartitioningSelector.apply(planningGraph, levelsToPartitioningField, partitioningManager);
		}

		// Walks from the leaves so that every child's partitioning is set before a parent derives
		// its own from it.
		planningGraph.visitFromLeaves(new PartitioningSelector());

		// Reads the partitioning of each external node's parents, so it can only run after
		// PartitioningSelector has set them.
		planningGraph.visitFromRoots(new ExternalNodePartitioner());

		// Overrides the partitioning of non-partitioned post-processors with their parents'
		// partitioning, so it must run after PartitioningSelector has picked those.
		planningGraph.visitFromRoots(new UnmergeablePpPartitioningEnforcer());
	}

	/**
	 * Compute a map from level to partitioning field based on the partitioning reported by the full and
	 * partial providers.
	 *
	 * @param retriever Aggregate retriever.
	 *
	 */
	protected static TObjectIntMap<ILevelInfo> computeLevelsToPartitioningFieldsMap(
			ActivePivotAggregatesRetriever retriever) {
		// Collects the union of the partitioning fields of the full provider and of every partial
		// provider.
		final TIntSet availablePartFields = new QIntSet(-1);

		// fields partitioning any of the providers
		availablePartFields.addAll(retriever.getFullProvider().getPartitioning().getPartitioningFields());
		for (IPartialAggregateProviderVersion partialVersion : retriever.getPartialProviders().values()) {
			availablePartFields.addAll(partialVersion.getPartitioning().getPartitioningFields());
		}

		// Callers test the result with >= 0, which relies on the -1 given here for levels that
		// were never put.
		final TObjectIntMap<ILevelInfo> levelsToPartitioningField = new QObjectIntMap<>(-1);
		final IHierarchicalMapping mapping = retriever.getHierarchicalMapping();
		// Only standard coordinates are examined. A level is kept when the fact field it selects
		// partitions at least one provider.
		for (int c = 0, numCoords = mapping.getStandardCoordinateCount(); c < numCoords; c++) {
			final IFieldFromSelection fieldFromSelection = mapping.getFactSelectionField(c);
			final int partField = fieldFromSelection.getPosition();
			if (availablePartFields.contains(partField)) {
				final ILevelInfo level = mapping.getLevelInfo(c);
				levelsToPartitioningField.put(level, partField);
			}
		}
		return levelsToPartitioningField;
	}

	/**
	 * Convert a collection of levels into an array of partitioning fields without duplicates that represents
	 * them.
	 *
	 * @param levels
	 *            Levels to convert.
	 * @return The partitioning fields representing the given levels.
	 */
	public int[] extractPartitioningFields(final Collection<? extends ILevelInfo> levels) {
		final TIntSet partFields = new QIntSet(-1);
		for (ILevelInfo lvl : levels) {
			// Levels missing from the map read back negative and are skipped. Example: A→3, B→1,
			// C→3 and an unmapped D give [1, 3].
			int field = this.levelsToPartitioningField.get(lvl);
			if (field >= 0) {
				partFields.add(field);
			}
		}

		if (partFields.isEmpty()) {
			// This is a shared empty array, so callers must not write into it.
			return NO_PARTITIONING_LEVELS;
		}
		final int[] fields = partFields.toArray();
		// Sorting makes equal field sets give equal arrays.
		Arrays.sort(fields);
		return fields;
	}

	/**
	 * Propagates partitioning levels from the roots to the leaves. Depending on the mode, it either computes
	 * the forbidden partitioning levels of the nodes or their favored partitioning levels, from which the
	 * previously computed forbidden levels are removed.
	 */
	protected class PartitioningLevelsPropagator implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {
		/** Whether this will compute forbidden partitioning levels or favored ones */
		protected final boolean computeForbiddenPartitioningLevels;

		/**
		 * Collector which computes favored and eventually forbidden levels and is shared between all the visit
		 * method calls.
		 */
		protected final PartitioningLevelCollector collector;

		/** Constructor */
		public PartitioningLevelsPropagator(boolean computeForbiddenPartitioningLevels) {
			this.computeForbiddenPartitioningLevels = computeForbiddenPartitioningLevels;
			// The first pass needs FORBIDDEN to record removals. In the second pass, removals
			// through the collector are ignored, and the forbidden levels come from the nodes
			// instead.
			final EnumSet<PartitioningLevelCollector.PartitioningLevelType> types = computeForbiddenPartitioningLevels ? EnumSet
					.of(PartitioningLevelCollector.PartitioningLevelType.FAVORED,
							PartitioningLevelCollector.PartitioningLevelType.FORBIDDEN)
					: EnumSet.of(PartitioningLevelCollector.PartitioningLevelType.FAVORED);
			this.collector = new PartitioningLevelCollector(levelsToPartitioningField, types);
		}

		@Override
		public int getClassId() {
			return PARTITIONING_LEVELS_VISITOR_ID;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisitedFromParent(node);
		}

		@Override
		public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			final Stream<ILevelInfo> initialPartitioningLevels;

			// allMatch is true for an empty parent set, so a node without parents is also treated
			// as top level.
			if (node.getParents().stream().allMatch(RootNode.class::isInstance)) {
				// top level node, get partitioning level from the locations
				final IHierarchicalMapping hierarchicalMapping = planningGraph.getRetriever().getHierarchicalMapping();
				initialPartitioningLevels = Arrays.stream(node.location.getRangeCoordinates())
						.mapToObj(hierarchicalMapping::getLevelInfo);
			} else {
				// get partitioning level from parent nodes
				final Set<ILevelInfo> parentPartitioningFields = getParentPartitioningLevels(node);
				// When the parents share no level, the node starts with no level and ends with an
				// empty set.
				initialPartitioningLevels = parentPartitioningFields == null ? Stream.empty()
						: parentPartitioningFields.stream();
			}

			// keep only the levels whose field partitions the node's partitioning
			final IPartitioningSnapshot partitioning = node.getPartitioning();
			final int[] adaptiveFields = partitioning.getAlgorithm().getPartitioningFields();
			// The resulting set is unmodifiable, so anyone reading it must copy it before changing
			// it.
			final Set<ILevelInfo> allowedFields = initialPartitioningLevels
					.filter(f -> QfsArrays.contains(adaptiveFields, levelsToPartitioningField.get(f)))
					.collect(Collectors.toUnmodifiableSet());

			node.setPartitioningLevels(allowedFields);

			// A primitive node must be a leaf. If it has a child, planning aborts here.
			if (!node.getChildren().isEmpty()) {
				throw new IllegalStateException("Children for " + node + ": " + node.getChildren());
			}
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			// Only the second pass handles these nodes. A local collector with both types lets the
			// aggregation procedures forbid levels for this node without touching the shared
			// collector.
			if (!this.computeForbiddenPartitioningLevels) {
				final PartitioningLevelCollector levelCollector = new PartitioningLevelCollector(levelsToPartitioningField,
						EnumSet.of(PartitioningLevelCollector.PartitioningLevelType.FORBIDDEN,
								PartitioningLevelCollector.PartitioningLevelType.FAVORED));
				final Set<ILevelInfo> rangeLevels = LocationUtil.computeRangeLevels(node.getLocation(),
						planningGraph.getRetriever().getActivePivot().getHierarchies(), HashSet::new);
				// start from the ranges levels
				levelCollector.setInitialLevels(new HashSet<>());
				if (rangeLevels != null) {
					levelCollector.addAll(rangeLevels);
				}
				
				for (IAnalysisAggregationProcedure<?> procedure : node.getAggregationProcedures()) {
					procedure.setPartitioningLevels(node.getPrefetchLocation(), levelCollector);
				}
				final Collection<ILevelInfo> allowedLevels = levelCollector.getAddedLevels();
				// A procedure may remove a level and add it back later; removing the recorded
				// forbidden levels makes the removal win.
				allowedLevels.removeAll(levelCollector.getForbiddenLevels());
				
				// The node keeps the collector's own set, which nothing else holds because the
				// collector is local.
				node.setPartitioningLevels(allowedLevels);
			}
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			assert node.children.isEmpty();
		}

		@Override
		public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
			// This is a fresh set owned by this node, or null when the node is top level or its
			// parents share no level. The collector adopts it and may change it.
			final Set<ILevelInfo> parentPartitioningFields = getParentPartitioningLevels(node);

			final IPostProcessor postProcessor = node.getPostProcessor();

			// delegate the initial set of ILevelInfo to parentPartitioningFields to the pp
			this.collector.collectLevels(postProcessor, node.getLocation(), parentPartitioningFields);

			final Collection<ILevelInfo> collectedLevels = this.collector.getAddedLevels();

			// In the first pass, the levels the post-processor removes become the node's forbidden
			// levels. In the second pass, the forbidden levels from the first pass, merged with
			// those bubbled up from children, are dropped from the favored ones.
			if (this.computeForbiddenPartitioningLevels) {
				node.setForbiddenPartitioningLevels(this.collector.getForbiddenLevels());
			} else {
				if (collectedLevels != null && node.getForbiddenPartitioningLevels() != null) {
					collectedLevels.removeAll(node.getForbiddenPartitioningLevels());
				}
			}
			// Set in both passes, because children read these levels through
			// getParentPartitioningLevels during the same pass.
			node.setPartitioningLevels(collectedLevels == null ? Collections.emptySet() : collectedLevels);

			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			// treat it like a normal PP
			this.visitPpNode(node, ctx);
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			// treat it like a normal PP
			this.visitPpNode(node, ctx);
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			if (this.computeForbiddenPartitioningLevels) {
				// A cached result records its parents' shared levels as forbidden. The bubbler
				// then adds them to the parents' forbidden levels, and the second pass removes
				// them from the parents' favored levels. The value is null when the parents share
				// no level.
				node.setForbiddenPartitioningLevels(getParentPartitioningLevels(node));
			}
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			// Only the second pass handles these nodes. Only FAVORED is collected, so the request
			// can add levels, but removals through the collector are ignored.
			if (!this.computeForbiddenPartitioningLevels) {
				final PartitioningLevelCollector levelCollector = new PartitioningLevelCollector(levelsToPartitioningField,
						EnumSet.of(PartitioningLevelCollector.PartitioningLevelType.FAVORED));

				// Put no initial levels
				levelCollector.setInitialLevels(null);

				node.getRequest().setPartitioningLevels(levelCollector);
				final Collection<ILevelInfo> levels = levelCollector.getAddedLevels();
				node.setPartitioningLevels(levels == null ? Collections.emptySet() : levels);
			}

			assert node.getChildren().isEmpty();
		}
	}

	/**
	 * Visitor giving the nodes of post-processors that are not {@link IPartitionedPostProcessor} the
	 * partitioning of their parents. When the parents have different partitionings, the node is replaced by
	 * one {@link PartitioningAwarePpNode} per parent partitioning.
	 *
	 * @see IPartitionedPostProcessor
	 */
	protected class UnmergeablePpPartitioningEnforcer implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return UNMERGEABLE_PP_PARTITIONING_ENFORCER_VISITOR_ID;
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisitedFromParent(node);
		}

		@Override
		public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
			// Partitioned post-processors keep the partitioning picked for them. All others take
			// the partitioning of their parents.
			if (!(node.getPostProcessor() instanceof IPartitionedPostProcessor)) {
				final Set<ADependencyNode> parentList = node.getParents();
				// group the parents by partitioning
				final Map<IPartitioningSnapshot, Set<ADependencyNode>> parentGroups = parentList.stream()
						.collect(Collectors.toMap(ADependencyNode::getPartitioning, Collections::singleton,
								(l1, l2) -> {
									// The singleton sets built by toMap cannot be changed, so
									// merging creates a new set.
									final HashSet<ADependencyNode> r = new HashSet<>(l1);
									r.addAll(l2);
									return r;
								}));
				if (parentGroups.size() == 1) {
					// we don't need to copy the node
					node.setPartitioning(parentList.iterator().next().getPartitioning());
					ctx.visitNext(node.getChildren());
					return;
				}

				// Example: parents P1 and P2 with snapshot S and parent P3 with snapshot T give
				// two copies. One carries S and is linked from P1 and P2; the other carries T and
				// is linked from P3. Every copy depends on all of the node's children.
				for (Map.Entry<IPartitioningSnapshot, Set<ADependencyNode>> e : parentGroups.entrySet()) {
					final IPartitioningSnapshot newPartitioning = e.getKey();
					final Set<ADependencyNode> parentSet = e.getValue();
					final PartitioningAwarePpNode newNode = new PartitioningAwarePpNode(node, newPartitioning);

					// We add it to the queryPlan
					if (node.getChildren().isEmpty()) {
						planningGraph.getLeafNodes().put(newNode.getKey(), newNode);
					} else {
						planningGraph.getIntermediateNodes().put(newNode.getKey(), newNode);
					}

					// Link with Parents
					parentSet.forEach(p -> p.addDependency(newNode));
					// Unlink with former parents
					parentSet.forEach(p -> p.removeDependency(node));

					// Link with Children
					node.getChildren().forEach(newNode::addDependency);
				}

				// Remove old node
				node.recursivelyRemoveFromGraph(planningGraph);
			}
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			// such nodes are not expected in the graph before this visitor runs
			assert false;
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			return new SimpleNoArgsVisitorContext(this);
		}
	}

	/**
	 * Bubbles the forbidden partitioning levels of the children up to their parents, to ensure that the
	 * forbidden levels are never also favored.
	 *
	 * @see PartitioningLevelsPropagator
	 */
	protected class ForbiddenPartitioningLevelsBubbler implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return FORBIDDEN_PARTITIONING_LEVELS_VISITOR_ID;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisitedFromChild(node);
		}

		@Override
		public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
			// do nothing
		}

		@Override
		public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.parents);
		}

		@Override
		public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
			// Merging into the node's own list lets levels forbidden low in the graph reach the PP
			// nodes above as the walk moves up.
			collectAndMergeForbiddenPartitioningLevelsFromChildren(node);

			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			// treat it like a normal PP
			this.visitPpNode(node, ctx);
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		/**
		 * Add the child's forbidden levels to the node one.
		 * 
		 * @param node Node to collect forbidden levels for.
		 */
		protected void collectAndMergeForbiddenPartitioningLevelsFromChildren(ADependencyNode node) {
			// A node without partitioning levels, or without children, has nothing to merge.
			if (!(node instanceof IHavePartitioningLevels)
					|| node.getChildren() == null
					|| node.getChildren().isEmpty()) {
				return;
			}

			Set<ILevelInfo> forbidden = null;

			for (ADependencyNode child : node.getChildren()) {
				if (!(child instanceof IHavePartitioningAndForbiddenLevels)) {
					continue;
				}

				final Collection<ILevelInfo> forbiddenPartitioningLevels = ((IHavePartitioningAndForbiddenLevels) child)
						.getForbiddenPartitioningLevels();
				if (forbiddenPartitioningLevels != null) {
					if (forbidden == null) {
						forbidden = new HashSet<>();
					}
					forbidden.addAll(forbiddenPartitioningLevels);
				}
			} // for each child

			// avoid overwriting the current forbidden partitioning levels
			if (forbidden != null) {
				final IHavePartitioningAndForbiddenLevels nodeWithPartitioning = ((IHavePartitioningAndForbiddenLevels) node);
				// The node's own list is copied because the getter may return an immutable empty
				// list. A PP node visited by the first pass never has a null list, since
				// getForbiddenLevels never returns null.
				final Collection<ILevelInfo> forbiddenPartitioningLevels = new ArrayList<>(
						nodeWithPartitioning.getForbiddenPartitioningLevels());
				forbiddenPartitioningLevels.addAll(forbidden);
				nodeWithPartitioning.setForbiddenPartitioningLevels(forbiddenPartitioningLevels);
			}
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			// treat it like a normal PP
			this.visitPpNode(node, ctx);
		}
	}

	/** Visitor updating the partitioning hint of all the nodes. */
	protected class PartitioningSelector implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return PARTITIONING_SELECTOR_VISITOR_ID;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisitedFromChild(node);
		}

		@Override
		public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
			// do nothing
		}

		@Override
		public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			// Plain primitive nodes keep the partitioning they already carry; only their parents
			// need visiting.
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			final PrimitiveNode primitiveNode = node.getRetrievalNode();
			assert primitiveNode != null;
			final IPartitioningSnapshot partitioning;

			if (node.getAggregationProcedures().isEmpty()) {
				// no aggregation, pretend we're a plain primitive node
				partitioning = computePrimitiveNodePartitioning(node);
			} else {
				// do the partitioning computing as usual
				partitioning = computeNodePartitioning(node,
						extractPartitioningFields(node.getPartitioningLevels()),
						true);
			}
			node.setPartitioning(partitioning);
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(final SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			// Computed from the children, as for a plain primitive node.
			node.setPartitioning(computePrimitiveNodePartitioning(node));
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitCachedPrimitiveNode(final CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.parents);
		}

		@Override
		public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
			node.setPartitioning(computeNodePartitioning(node, extractPartitioningFields(node.getPartitioningLevels()), true));
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			this.visitPpNode(node, ctx);
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitExternalNode(ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getParents());
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			// treat it like a normal PP
			this.visitPpNode(node, ctx);
		}
	}

	/**
	 * Visitor preparing {@link ExternalNode external nodes} for execution. It will create a middle partitioning from
	 * all common fields between a parent and a child nodes of the {@link ExternalNode}.
	 *
	 */
	public class ExternalNodePartitioner implements IPlanningGraphVisitor<SimpleNoArgsVisitorContext> {

		@Override
		public int getClassId() {
			return EXTERNAL_NODE_VISITOR_ID;
		}

		@Override
		public SimpleNoArgsVisitorContext createContext(final Object... args) {
			assert args == null || args.length == 0;
			return new SimpleNoArgsVisitorContext(this);
		}

		@Override
		public boolean beforeVisitingNode(final ADependencyNode node) {
			return IPlanningGraphVisitor.super.beforeVisitingNode(node) && markVisited(node);
		}

		@Override
		public void visitRoot(RootNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitPrimitiveNode(PrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPrimitiveNode(SharingPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPrimitiveNode(CachedPrimitiveNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitCachedPrimitiveAggregationNode(CachedPrimitiveAggregationNode node,
				SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitPpNode(PpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitRangeSharingPpNode(SharingPpNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitCachedPpNode(CachedPpNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitExternalNode(final ExternalNode node, SimpleNoArgsVisitorContext ctx) {
			// Without partitioning levels there is nothing to align, so the request runs
			// unpartitioned with an empty field mapping.
			if (node.getPartitioningLevels().isEmpty()) {
				node.setMiddlePartitioning(PartitioningSnapshot.NONE, QIntIntHashMap.EMPTY_MAP);
				return;
			}

			final IActivePivotContext context = planningGraph.getRetriever().getActivePivot().getContext();
			final IInternalDatabaseVersion databaseVersion = (IInternalDatabaseVersion) QueryCache.retrieveDatabaseVersion(context);
			final IPartitioningSnapshot storePartitioning = node.getRequestPartitioning(databaseVersion);
			if (storePartitioning == PartitioningSnapshot.NONE) {
				node.setMiddlePartitioning(PartitioningSnapshot.NONE, QIntIntHashMap.EMPTY_MAP);
				return;
			}

			final int[] partitioningFields = extractPartitioningFields(node.getPartitioningLevels());
			// With one parent, its partitioning is used as it is. With several, the greatest
			// partitioning common to all of them on the node's fields is used.
			final IPartitioningSnapshot commonPartitioning = node.getParents().size() == 1
					? node.getParents().iterator().next().getPartitioning()
					: partitioningManager.computeGreatestPartitioning(
					node.getParents().stream().map(ADependencyNode::getPartitioning).collect(Collectors.toList()),
					partitioningFields);

			if (commonPartitioning == PartitioningSnapshot.NONE) {
				node.setMiddlePartitioning(PartitioningSnapshot.NONE, QIntIntHashMap.EMPTY_MAP);
				return;
			}

			// Maps store field indexes to partitioning fields, so the store partitioning can be
			// expressed on the same fields as the parents' partitioning.
			final TIntIntMap fieldMapping = calculateFieldMapping(node);
			// The middle partitioning is the greatest one common to the parents' partitioning and
			// the translated store partitioning, restricted to the node's fields.
			final IPartitioningSnapshot middlePartitioning = partitioningManager.computeGreatestPartitioning(Arrays.asList(
					commonPartitioning,
					translateStorePartitioning(storePartitioning, fieldMapping)),
					partitioningFields);

			node.setMiddlePartitioning(middlePartitioning, fieldMapping);
		}

		@Override
		public void visitAggregationPrimitiveNode(PrimitiveAggregationNode node, SimpleNoArgsVisitorContext ctx) {
			ctx.visitNext(node.getChildren());
		}

		@Override
		public void visitEmptyNode(EmptyNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitEmptyJoinNode(EmptyExternalNode node, SimpleNoArgsVisitorContext ctx) {
			assert node.getChildren().isEmpty();
		}

		@Override
		public void visitPartitioningAwarePpNode(PartitioningAwarePpNode node, SimpleNoArgsVisitorContext ctx) {
			this.visitPpNode(node, ctx);
		}

		/**
		 * Translate given partitioning from store fields to level indexes based on field mapping.
		 */
		private IPartitioningSnapshot translateStorePartitioning(final IPartitioningSnapshot storePartitioning, final TIntIntMap fieldMapping) {
			final IPartitioning translatedStorePartitioning = partitioningManager.createTranslatedPartitioning(
					storePartitioning.getAlgorithm(),
					fieldMapping,
					true);
			return PartitioningSnapshot.from(translatedStorePartitioning, fieldMapping, storePartitioning);
		}

		/**
		 * Compute field mapping from store indexes to level indexes.
		 */
		private TIntIntMap calculateFieldMapping(final ExternalNode node) {
			final TIntIntMap fieldMapping = new QIntIntHashMap();
			final IRecordFormat recordFormat = node.getRequestRecordFormat();
			for (Map.Entry<ILevelInfo, Set<FieldPath>> entry : node.getRequest().getMapping().entrySet()) {
				// The value is the level's partitioning field from levelsToPartitioningField;
				// levels without one read back negative and are skipped.
				final int levelIdx = levelsToPartitioningField.get(entry.getKey());
				if (levelIdx >= 0) {
					for (FieldPath field : entry.getValue()) {
						final int storeIdx = recordFormat.getFieldIndex(DeprecatedDatabaseApi.getExpression(field));
						// A level bound to several store fields yields one entry per field, all
						// with the same partitioning field. A store field shared by two levels
						// keeps the last value put.
						fieldMapping.put(storeIdx, levelIdx);
					}
				}
			}
			return fieldMapping;
		}
	}

	/**
	 * Get the partitioning levels shared by all the parents of the node.
	 *
	 * @return The intersection of the partitioning levels of the node's parents, or {@code null} if the node is
	 *         top level or the intersection is empty.
	 */
	Set<ILevelInfo> getParentPartitioningLevels(ADependencyNode node) {
		// Example: parents with levels {A, B} and {B, C} give {B}, while {A} and {C} give null.
		// The returned set is new, so callers may change it.
		if (node.isTopLevel()) {
			return null;
		} else {
			Set<ILevelInfo> intersection = null;
			for (final ADependencyNode parent : node.getParents()) {
				final Collection<ILevelInfo> fields = parent instanceof IHavePartitioningAndForbiddenLevels
						? ((IHavePartitioningAndForbiddenLevels) parent).getPartitioningLevels()
						: null;

				// A single parent without levels, or one that is not
				// IHavePartitioningAndForbiddenLevels, makes the whole result null.
				if (fields == null || fields.isEmpty()) {
					intersection = null;
					break;
				} else if (intersection == null) {
					intersection = new HashSet<>(fields);
				} else {
					intersection.retainAll(fields);

					if (intersection.isEmpty()) {
						intersection = null;
						break;
					}
				}
			}
			return intersection;
		}
	}

	/**
	 * Compute partitioning of primitive nodes. All partitioning fields are considered.
	 *
	 * @param node
	 *            Primitive node to compute partitioning for.
	 *
	 * @see PrimitiveAggregationNode
	 */
	protected IPartitioningSnapshot computePrimitiveNodePartitioning(final ADependencyNode node) {
		final Set<IPartitioningSnapshot> partitionings = new HashSet<>();
		for (final ADependencyNode child : node.getChildren()) {
			// Empty, external and empty-external children do not contribute a partitioning.
			if (!(child instanceof EmptyNode) && !(child instanceof ExternalNode)
					&& !(child instanceof EmptyExternalNode)) {
				// empty and external children are ignored
				partitionings.add(child.getPartitioning());
			}
		}
		// With no contributing child the node is unpartitioned; with one distinct partitioning,
		// that partitioning is reused unchanged.
		if (partitionings.isEmpty()) {
			return PartitioningSnapshot.NONE;
		}

		if (partitionings.size() == 1) {
			return partitionings.iterator().next();
		} else {
			// primitive nodes computed from all the available partitioning fields
			final TIntSet fields = new TIntHashSet(levelsToPartitioningField.values());

			return partitioningManager.computeGreatestPartitioning(partitionings, fields.toArray());
		}
	}

	/**
	 * Compute partitioning of node based on its children partitioning.
	 *
	 * @param node
	 *            Node.
	 * @param partitioningFields
	 *            Fields the partitioning of the node should be based on.
	 * @param lock
	 *            Must be {@code true}.
	 */
	protected IPartitioningSnapshot computeNodePartitioning(final ADependencyNode node,
			final int[] partitioningFields,
			final boolean lock) {
		assert lock;

		// Without fields the node is unpartitioned, whatever its children are.
		if (partitioningFields != null && partitioningFields.length > 0) {

			final Set<IPartitioningSnapshot> partitionings = new HashSet<>();
			for (final ADependencyNode child : node.getChildren()) {
				if (!(child instanceof EmptyNode) && !(child instanceof ExternalNode)
						&& !(child instanceof EmptyExternalNode)) {
					// empty and external children are ignored
					partitionings.add(child.getPartitioning());
				}
			}
			if (partitionings.isEmpty()) {
				return PartitioningSnapshot.NONE;
			}

			if (partitionings.size() == 1) {
				final IPartitioningSnapshot selectedPartitioning = partitionings.iterator().next();
				// A single distinct child partitioning is adapted to the node's fields. Several
				// are merged into the greatest common partitioning on those fields.
				return partitioningManager.adaptPartitioningToFields(selectedPartitioning, partitioningFields, true);
			} else {
				return partitioningManager.computeGreatestPartitioning(partitionings, partitioningFields);
			}
		}
		return PartitioningSnapshot.NONE;
	}

	/**
	 * Internal helper class that can extract partitioning fields from {@link ILevelInfo}s computed to check if
	 * they are truly favored or not.
	 */
	protected static class PartitioningLevelCollector extends AbstractCollection<ILevelInfo> {

		/** Map giving the partitioning field for a level */
		protected final TObjectIntMap<ILevelInfo> levelToPartitioningFields;
		/** Collection types */
		protected final EnumSet<PartitioningLevelType> types;

		/**
		 * Levels collected at present - null if none have been collected yet so as to avoid needless
		 * allocations
		 */
		protected Set<ILevelInfo> levels;
		/**
		 * Levels that <em>would</em> have been collected if they weren't removed from the collector
		 */
		protected Set<ILevelInfo> forbiddenLevels;

		public PartitioningLevelCollector(final TObjectIntMap<ILevelInfo> levelToPartitioningFields,
				final EnumSet<PartitioningLevelType> types) {
			this.levelToPartitioningFields = levelToPartitioningFields;
			this.types = types;
		}

		@Override
		public Iterator<ILevelInfo> iterator() {
			return this.levels == null ? Collections.emptyIterator()
					: new PartitioningLevelCollectorIterator(this.levels.iterator());
		}

		@Override
		public int size() {
			if (this.levels == null) {
				return 0;
			}
			return this.levels.size();
		}

		@Override
		public boolean add(ILevelInfo levelInfo) throws IllegalStateException {
			// A level is accepted only when FAVORED levels are collected and the level has a
			// partitioning field. Anything else is dropped and add returns false, so a
			// post-processor cannot favor a level that no provider is partitioned on.
			if (this.types.contains(PartitioningLevelType.FAVORED)
					&& this.levelToPartitioningFields.containsKey(levelInfo)) {
				if (this.levels == null) { //needless allocation avoidance
					this.levels = new HashSet<>();
				}
				return this.levels.add(levelInfo);
			} else {
				return false;
			}
		}

		/**
		 * Set the initial levels to track
		 *
		 * @param levels
		 *            Levels to track
		 */
		protected void setInitialLevels(final Set<ILevelInfo> levels) {
			// The given set is adopted, not copied, so later additions and removals change the
			// caller's set. A null set is allowed; a set is then allocated on the first accepted
			// add. Forbidden levels are reset so that a collector shared across nodes does not
			// carry them from one node to the next.
			this.levels = levels;
			this.forbiddenLevels = null;
		}

		/**
		 * Getter for levels added
		 *
		 * @return Collection of tracked levels
		 */
		public Collection<ILevelInfo> getAddedLevels() {
			// Returns the live set, so changing the result changes the collector. An immutable
			// empty list is returned when nothing was collected.
			return this.levels == null ? Collections.emptyList() : this.levels;
		}

		/**
		 * Getter for levels removed
		 *
		 * @return Collection of re-forbidden levels
		 */
		public Collection<ILevelInfo> getForbiddenLevels() {
			// May return an immutable empty list, so callers must copy it before adding to it.
			return this.forbiddenLevels == null ? Collections.emptyList() : this.forbiddenLevels;
		}

		/**
		 * Collect the tracked levels of the given post processor
		 *
		 * @param postProcessor
		 *            Post processor to track the levels of
		 * @param location
		 *            Location of that post processor
		 * @param parentPartitioningLevels
		 *            Levels induced by the parent partitioning
		 */
		public void collectLevels(
				final IPostProcessor postProcessor,
				final ILocation location,
				final Set<ILevelInfo> parentPartitioningLevels) {
			// Any failure of the post-processor is wrapped with the post-processor and the
			// location, and planning stops.
			try {
				this.setInitialLevels(parentPartitioningLevels);
				postProcessor.setPartitioningLevels(location, this);
			} catch (final Exception e) {
				throw new InternalServiceException("Cannot compute partitioning levels of " + postProcessor
						+ " for location " + location, e);
			}
		}

		/** Enumeration of different type of partitioning level types collected by this collector */
		protected enum PartitioningLevelType {
			/** Forbidden levels */
			FORBIDDEN, /** Favored level */
			FAVORED
		}

		/**
		 * Iterator which tracks forbidden levels if needed and forwards everything else to the enclosed
		 * iterator.
		 *
		 */
		protected class PartitioningLevelCollectorIterator implements Iterator<ILevelInfo> {
			/** The enclosed iterator */
			protected final Iterator<ILevelInfo> underlying;
			/** The element the current iterator points at */
			protected ILevelInfo current = null;

			/** Constructor */
			public PartitioningLevelCollectorIterator(final Iterator<ILevelInfo> underlying) {
				this.underlying = underlying;
			}

			@Override
			public boolean hasNext() {
				return this.underlying.hasNext();
			}

			@Override
			public ILevelInfo next() {
				this.current = this.underlying.next();
				return this.current;
			}

			@Override
			public void remove() {
				// Removal through this iterator is the only way a level becomes forbidden, because
				// AbstractCollection's remove, removeAll and retainAll all go through
				// iterator().remove(). When FORBIDDEN is not among the types, the call does
				// nothing, so the level stays collected and nothing is recorded.
				if (!PartitioningLevelCollector.this.types.contains(PartitioningLevelType.FORBIDDEN)) {
					return;
				}

				this.underlying.remove();
				// The removed level is recorded so the caller can remove it again later, even if
				// the post-processor adds it back after removing it.
				PartitioningLevelCollector.this.forbiddenLevels = QfsCollections
						.addToSet(PartitioningLevelCollector.this.forbiddenLevels, this.current);
			}

		}
	}

}
