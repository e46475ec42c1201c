package com.selsaren.store.query.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.impl.MultiVersionStorePartition;
import com.selsaren.store.part.IPartitionSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.AndPartitionSelector;
import com.selsaren.store.part.impl.SkipNonePartitionSelector;
import com.selsaren.store.query.condition.ICompiledOperation;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.ICompiledPartitionOperation;
import com.selsaren.store.query.plan.ICompiledReferenceOperation;
import com.selsaren.store.query.plan.IExecutionPlanBuilder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.ref.IConcreteReference;
import com.selsaren.store.ref.IReferenceMetadata;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.list.TIntList;
import gnu.trove.set.TIntSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Implementation of {@link ICompiledOperation} searching the partitions of a store, reached from a root store by
 * following a path of references, and planning the partition operations to run on them.
 */
public class CompiledStoreSearch implements ICompiledOperation {

	/** Name of the store the search starts from */
	protected final String rootStore;
	/**
	 * Ids of the references to follow from the root store to reach the searched store
	 */
	protected final TIntList path;

	/**
	 * The current location in the tree
	 */
	protected final ITreeStoreNode node;

	/** The operations to apply */
	protected final Collection<ICompiledPartitionOperation> operations;

	/**
	 * Creates a {@link CompiledStoreSearch}
	 */
	public CompiledStoreSearch(String rootStore, TIntList path, ITreeStoreNode node, Collection<ICompiledPartitionOperation> operations) {
		this.rootStore = rootStore;
		this.path = path;
		this.node = node;
		this.operations = operations;
	}

	@Override
	public IPartitionSelector extractPartitionSelector(IPartitioning baseStorePartitioning, IRecordFormat baseStoreFormat) {
		// Partition selection impossible if we have to go through a reference
		if (!this.path.isEmpty()) {
			// No selector can be derived: partitions reached through references cannot be chosen
			// from the root store's partitioning.
			return null;
		}

		final List<IPartitionSelector> pss = new ArrayList<>(this.operations.size());
		for (final ICompiledPartitionOperation operation : this.operations) {
			final IPartitionSelector ps = operation.extractPartitionSelector(baseStorePartitioning, baseStoreFormat);
			if (ps != null) {
				pss.add(ps);
			}
			// null partition selector: could not evaluate given the partitioning
		}

		if (pss.size() == 0) {
			// No operation gave a selector, so no partition is skipped.
			return SkipNonePartitionSelector.INSTANCE;
		} else if (pss.size() == 1) {
			return pss.get(0);
		} else {
			// Several selectors are combined, so a partition must satisfy all of them.
			return new AndPartitionSelector(pss);
		}
	}

	@Override
	public void plan(IDatastoreView view, TIntSet partitionIds, IExecutionPlanBuilder executionPlan) {
		final Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> targets = getTargets(view, partitionIds);

		// Consecutive content operations are gathered and planned as one content task per target.
		// They are flushed when a reference operation interrupts them or the last operation is
		// reached. For example, [C1, C2, R, C3] plans {C1, C2}, then R, then {C3}.
		Collection<ICompiledPartitionContentOperation> contentOps = new ArrayList<>();

		int idx = 0;

		final int size = operations.size();
		for (final ICompiledPartitionOperation op : operations) {
			final boolean isContentOp = op.isContentOperation();
			final boolean isLastOp = idx == size - 1;

			if (isContentOp) {
				contentOps.add((ICompiledPartitionContentOperation) op);
			}

			// handling of non consecutive content operations AND of the last one
			if ((!isContentOp || isLastOp) && !contentOps.isEmpty()) {
				for (final Map.Entry<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> entry : targets.entrySet()) {
					final IStorePartitionView targetPartition = entry.getValue().getLeft();
					if (targetPartition == null) {
						// The path could not reach this partition, but an empty task is still
						// planned for its id.
						executionPlan.addEmptyContentTask(node, entry.getKey());
					} else {
						executionPlan.addContentTask(node, targetPartition, contentOps);
					}
				}
				// The previous list was handed to the plan builder, so a new one is started
				// instead of clearing it.
				contentOps = new ArrayList<>();
			}

			if (!isContentOp) {
				final ICompiledReferenceOperation refOp = (ICompiledReferenceOperation) op;
				for (final Map.Entry<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> entry : targets.entrySet()) {
					final IStorePartitionView ownerPartition = entry.getValue().getLeft();
					if (ownerPartition == null) {
						executionPlan.addEmptyContentTask(node, entry.getKey());
					} else if (refOp.isOwning()) {
						// Owning operations find their target through the owner partition's own
						// reference. Incoming ones use the references collected by getTargets.
						final ICompiledOwnReferenceOperation ownOp = (ICompiledOwnReferenceOperation) op;
						final IConcreteReference ref = ownerPartition.getConcreteReference(ownOp.getReferenceId());
						final IStorePartitionView targetPartition = view.getPartition(ref.getMetadata().getTargetStoreName(), ref.getTargetPartitionId());

						executionPlan.addOwnReferenceTask(node, ownerPartition, targetPartition, ownOp);

					} else {
						executionPlan.addIncomingReferenceTask(node, ownerPartition, entry.getValue().getRight(), (ICompiledIncomingReferenceOperation) op);
					}
				}
			}

			idx++;
		}
	}

	/** Returns a map, partitionId -> (storePartitionView, references to the partition) */
	protected Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> getTargets(IDatastoreView view, TIntSet partitionIds) {
		// Only root partitions whose id was requested are kept.
		final Stream<? extends IStorePartitionView> rootPartitions = view.getPartitions(rootStore).stream().filter(p -> partitionIds.contains(p.getPartitionId()));
		if (path.isEmpty()) {
			// Without a path, each root partition is its own target and no references lead to it.
			return rootPartitions.collect(Collectors.toMap(IStorePartitionView::getPartitionId, i -> new Pair<>(i, Collections.emptyList())));
		} else {
			final Map<Integer, IPair<IStorePartitionView, List<IConcreteReference>>> map = new HashMap<>();
			rootPartitions.forEach(partition -> {

				// walking along the reference path
				IStorePartitionView target = partition;
				IConcreteReference ref = null;
				boolean completePath = true;
				int i = 0;
				final int end = path.size();
				// Stops at the first partition that is not in the view. i is then one past the
				// failing reference.
				for (; i < end && completePath; i++) {
					final int value = path.get(i);
					ref = target.getConcreteReference(value);
					target = view.getPartition(ref.getMetadata().getTargetStoreName(), ref.getTargetPartitionId());
					completePath = target != null; // failed to reach the queried partition
				}

				if (!completePath) {
					// computing the final partition id by following the rest of the path from the failing reference
					IReferenceMetadata nextRefMetadata = ref.getMetadata();
					int finalPartitionId = ref.getTargetPartitionId();
					// The rest of the path is followed on metadata only, mapping the partition id
					// through each target store's partitioning. This gives the unreachable
					// partition an id.
					for (; i < end; i++) {
						final IStoreMetadata targetMetadata = nextRefMetadata.getTargetStoreMetadata();
						nextRefMetadata = targetMetadata.getReferencesMetadata().get(path.get(i));
						finalPartitionId = MultiVersionStorePartition.getTargetPartitionId(nextRefMetadata, targetMetadata, finalPartitionId);
					}

					// adding the non completed path
					map.computeIfAbsent(finalPartitionId, k -> new Pair<>(null, Collections.emptyList()));
				} else if (ref != null) { // null ref means NO reference to anything
					// adding the last reference of the path
					final IStorePartitionView finalTarget = target;
					// Several root partitions can reference the same target partition; their
					// references accumulate in one list.
					map.computeIfAbsent(ref.getTargetPartitionId(), k -> new Pair<>(finalTarget, new ArrayList<>())).getRight().add(ref);
				}
			});
			return map;
		}

	}

	@Override
	public String toString() {
		return "CompiledStoreSearch [path=" + path + ", node=" + node + ", operations=" + operations + "]";
	}

}
