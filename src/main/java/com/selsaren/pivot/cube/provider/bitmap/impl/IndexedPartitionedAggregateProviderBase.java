package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.pivot.internal.structure.IPivotBaseTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pivot.cube.provider.partition.INumaNodeSelectorFactory;
import com.selsaren.pivot.cube.provider.partition.impl.APartitionedAggregateProviderBase;
import com.selsaren.pivot.cube.provider.partition.impl.AggregateProviderPartition;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.part.INumaNodeSelector;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.AdaptivePartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.ui.ITableBuilder;
import com.selsaren.util.ui.impl.TableBuilder;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.context.impl.ActivePivotContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IJoinMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import gnu.trove.map.TIntIntMap;

import java.util.Arrays;
import java.util.OptionalInt;
import java.util.stream.IntStream;

/**
 * Partitioned bitmap provider base whose partitions each run on a thread pool chosen by a NUMA
 * node selector. Join measures are not supported.
 */
public class IndexedPartitionedAggregateProviderBase
    extends APartitionedAggregateProviderBase
		implements IPivotBaseTreeRewriting<IndexedPartitionedAggregateProviderBase> {

	/** Selector used to distribute partitions on the different NUMA nodes */
	protected final INumaNodeSelector numaSelector;

	/**
	 * Constructor.
	 *
	 * @param parts the parts for the creation of the new instance of this provider
	 * @param context the context for the executions of this provider
	 */
	public IndexedPartitionedAggregateProviderBase(
			final AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// The NUMA selector is built after the super constructor because it reads the session,
		// partitioning and definition that the super constructor sets.
		super(parts, context);

		this.numaSelector = createNumaSelector(
			this.selectionSession,
			this.partitioning,
			this.definition.getNumaNodeSelectorPlugin());
	}

	@Override
	protected boolean isSupportedMeasure(IAggregatedMeasure<?, ?> measureMember) {
		// Every aggregated measure except join measures is accepted.
		return !(measureMember instanceof IJoinMeasure);
	}

	/**
	 * Chooses how fact selections are split across this provider's partitions, based on the cube
	 * view partitioning.
	 */
	@Override
	protected IPartitioning createPartitioningFromSession(IHierarchicalMapping mapping,
			IActivePivotSchemaSelectionSession selectionSession,
			IPartitioningManager partitioningManager) {
		final IPartitioning viewPartitioning = getCubeView().getPartitioning();
		final IPartitioning factSelectionPartitioning;

		// With no partitioning field, or with adaptive partitioning, there is nothing to
		// translate, so all facts go through a single constant partitioning.
		if (viewPartitioning.getPartitioningFields().length == 0
				|| AdaptivePartitioning.isAdaptivePartitioning(viewPartitioning)) {
			factSelectionPartitioning = ConstantPartitioning.INSTANCE;
		} else {
			// If no view field maps to a provider field, the view partitioning cannot be expressed
			// in provider terms, so constant partitioning is used as well.
			final TIntIntMap factToProviderMapping = createMappingFromView(this.mapping, getCubeView());
			factSelectionPartitioning = factToProviderMapping.isEmpty()
					? ConstantPartitioning.INSTANCE
					: partitioningManager.createTranslatedPartitioning(
							viewPartitioning,
							factToProviderMapping,
							false);
		}
		return factSelectionPartitioning;
	}

	/**
	 * Creates the numa node selector used to spread the threads and datastore partitions on the numa
	 * nodes
	 *
	 * @param selectionSession The datastore selection of the pivot
	 * @param partitioning the partitioning of the cube view
	 * @param selectorKey A key used to retrieve the numa node selector
	 * @return A numa node selector
	 */
	protected INumaNodeSelector createNumaSelector(
			IActivePivotSchemaSelectionSession selectionSession,
			IPartitioning partitioning,
			String selectorKey) {
		// The fact feed partitioning comes from the streamed view and can differ from the cube
		// view partitioning passed in. The factory receives both, together with the plugin key.
		IPartitioning factFeedPartitioning = selectionSession.getCubeStreamedView().getPartitioning();
		return INumaNodeSelectorFactory.build(selectorKey, partitioning, factFeedPartitioning);
	}

	@Override
	protected IMixedWorkloadPool getThreadPool(int partitionId) {
		// Each partition id is resolved to a pool through the NUMA selector built in the
		// constructor.
		return INumaNodeSelector.getThreadPool(this.numaSelector, partitionId);
	}

	/**
	 * Builds a text table with one row per non-null provider partition: its pool id, and the store
	 * partitions and NUMA nodes that can feed it. Node numbers are reduced modulo poolsCount, so
	 * poolsCount must be positive.
	 */
	public String getNumaConfiguration(int poolsCount) {
		final INumaNodeSelector storeSelector = this.feedingContext.getStream().getNumaNodeSelector();
		final IPartitioning storePartitioning = this.feedingContext.getStream().getPartitioning();

		// Must match the four column names below. Each column is 20 characters wide.
		final int columnCount = 4;
		final String[] colNames = new String[] {
				"Bitmap partition",
				"Bitmap NUMA",
				"Base store partition",
				"Base store NUMA"
		};
		final int[] width = new int[columnCount];
		Arrays.fill(width, 20);
		final TableBuilder tb = new TableBuilder();
		tb.startTable(width);
		tb.addCells(ITableBuilder.Orientation.CENTER, (Object[]) colNames);
		tb.addLineSeparator();

		// Without any field partitioned by value, every store partition may feed each provider partition
		final int[] partitioningFieldIndexes = IntStream
				.of(
						this.feedingContext.getStreamToProviderMapping().values())
				.filter(this.partitioning::isPartitionedByValue)
				.toArray();
		if (partitioningFieldIndexes.length == 0) {
			appendPartitioningInformation(poolsCount, storeSelector, columnCount, tb);
		} else {
			appendStorePartitioningInformation(poolsCount, storeSelector, storePartitioning, columnCount, tb);
		}
		final StringBuilder sb = new StringBuilder();
		tb.endTableAndAppend(sb);
		return sb.toString();
	}

	private void appendPartitioningInformation(
			int poolsCount,
			final INumaNodeSelector storeSelector,
			final int columnCount,
			final TableBuilder tb) {
		// Use the full index
		final int maxId = this.maxPartitionId;
		final String storeRange = "0.." + maxId;
		final OptionalInt maxStoreNode;
		// The store node range is shown as "0..max" of the reduced node numbers. For example,
		// maxId 3 with nodes 0, 1, 2, 3 and poolsCount 2 gives "0..1". A negative maxId gives an
		// empty range and "<empty>".
		maxStoreNode = IntStream.rangeClosed(0, maxId)
				.map(i -> storeSelector.getNumaNode(i) % poolsCount)
				.max();
		final String storeNodeRange = maxStoreNode.isPresent() ? "0.." + maxStoreNode.getAsInt() : "<empty>";

		final Object[] cells = new Object[columnCount];
		// Null slots are skipped, so row numbers stay the provider partition indexes and may have
		// gaps.
		for (int partitionIndex = 0; partitionIndex < this.partitions.length(); partitionIndex++) {
			final AggregateProviderPartition targetPartition = this.partitions.get(partitionIndex);
			if (targetPartition != null) {
				Arrays.fill(cells, null);
				cells[0] = partitionIndex;
				cells[1] = targetPartition.getThreadPool().getPoolId();
				cells[2] = storeRange;
				cells[3] = storeNodeRange;
				tb.addCells(ITableBuilder.Orientation.RIGHT, cells);
			}
		}
	}

	private void appendStorePartitioningInformation(
			final int poolsCount,
			final INumaNodeSelector storeSelector,
			final IPartitioning storePartitioning,
			final int columnCount,
			final TableBuilder tb) {
		final Object[] cells = new Object[columnCount];
		// The mapping is needed because the array of possible values is in this coordinate
		// system and not in the mapping of the source stream
		final TIntIntMap thisToStoreMapping = new QIntIntHashMap(
				this.feedingContext.getStreamToProviderMapping().values(),
				this.feedingContext.getStreamToProviderMapping().keys());
		for (int partitionIndex = 0; partitionIndex < this.partitions.length(); partitionIndex++) {
			final AggregateProviderPartition targetPartition = this.partitions.get(partitionIndex);
			if (targetPartition != null) {
				Arrays.fill(cells, null);
				cells[0] = partitionIndex;
				cells[1] = targetPartition.getThreadPool().getPoolId();
				// Fields partitioned by value in this provider partition, with their values
				final TIntIntMap valueFields = this.partitioning.getPartitionedByValueMap(partitionIndex);
				// Getting the store partitions that could contain some points in the index partition
				// given the values
				// of the partitioned by values.
				final int[] storeFields =
						IPartitioning.translateFields(valueFields.keys(), thisToStoreMapping);
				// Store partitions are listed as returned. Their nodes are deduplicated, so
				// several store partitions on one node show that node once.
				final int[] storePartitions =
						storePartitioning.getPossiblePartitionIds(storeFields, valueFields.values()).toArray();
				// Getting the NUMA nodes of those store partitions
				final int[] storeNodes = IntStream
						.of(storePartitions)
						.map(i -> storeSelector.getNumaNode(i) % poolsCount)
						.distinct()
						.toArray();
				cells[2] = Arrays.toString(storePartitions);
				cells[3] = Arrays.toString(storeNodes);
				tb.addCells(ITableBuilder.Orientation.RIGHT, cells);
			}
		}
	}

	@Override
	public IndexedPartitionedAggregateProviderBase rewriteBase(PivotMultiVersionRewriteContext context) {
		// The new base shares the definition, hierarchies, measures and contribution filter, and
		// takes the rewritten mapping and context. It builds its own NUMA selector in its
		// constructor.
		final IndexedPartitionedAggregateProviderBase newBase =
				new IndexedPartitionedAggregateProviderBase(
						new AggregateProviderCreationParts(
								coordinate,
								this.definition,
								context.getHierarchicalMapping(coordinate),
								this.mvHierarchies,
								this.definedMeasureNames,
								this.contributionFilter,
								context.getRewrittenBase((ActivePivotContext) this.context)),
						context.getAggregateProviderContext());
		// Partitions are rewritten only once the new base exists, because they are attached to it.
		rewritePartitions(newBase, context);
		return newBase;
	}

}
