/*
 * Keeps an aggregate provider split into partitions, each backed by its own underlying provider
 * that is built lazily the first time a partition is requested. The constructor first fixes the
 * partitioning: an explicit one from the definition, else one that a subclass derives from the
 * selection session, else a constant one. When a session exists, it also records which streamed
 * view feeds the provider and how that view's fields map onto provider fields.
 * getOrCreatePartition builds a missing partition through CreatePartition, which runs in that
 * partition's transaction pool. It then inserts the partition under the instance lock into a
 * volatile array that grows to a power-of-two length and is replaced on growth.
 */
package com.selsaren.pivot.cube.provider.partition.impl;

import com.ixdaro.copper.ProviderCoordinate;
import com.ixdaro.database.internal.view.IStreamedView;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.ixdaro.pivot.internal.structure.IPivotMultiVersionTreeRewriting;
import com.ixdaro.pivot.internal.structure.impl.PivotMultiVersionRewriteContext;
import com.ixdaro.selection.IFieldFromSelection;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.impl.AggregateProviderBuilder;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationContext;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IActivePivotSchemaSelectionSession;
import com.selsaren.store.IActivePivotSchemaSelectionSessionAware;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.ConstantPartitioning;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.trove.impl.QIntIntHashMap;
import com.selsaren.util.impl.UnsafeUtil;
import com.syvirel.biz.pivot.IPartitioningManager;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.cube.provider.IPartitionAware;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;

import gnu.trove.TIntCollection;
import gnu.trove.map.TIntIntMap;

import java.util.Collection;
import java.util.Objects;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.RecursiveTask;
import java.util.concurrent.atomic.AtomicReferenceArray;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.IntStream;

/**
 * Base class for aggregate providers that need to be partitioned.
 */
public abstract class APartitionedAggregateProviderBase extends AGlobalAggregateProviderBase {

	/**
	 * Class logger
	 */
	protected static final Logger logger = Logger.getLogger(APartitionedAggregateProviderBase.class.getName());

	/**
	 * Selection session utilized when computing the provider
	 */
	protected IActivePivotSchemaSelectionSession selectionSession;

	/**
	 * The definition of this aggregate provider
	 */
	protected final IAggregateProviderDefinition definition;

	/**
	 * Partitions on which aggregates are computed.
	 */
	protected volatile AtomicReferenceArray<AggregateProviderPartition> partitions;

	/**
	 * Maximum allocated partition ID.
	 */
	protected volatile int maxPartitionId = 0;

	/**
	 * {@link IPartitioning} that defines how data is partitioned on {@link #partitions}.
	 */
	protected final IPartitioning partitioning;

	/**
	 * Context describing the stream feeding this provider.
	 */
	protected final FeedingContext feedingContext;

	/**
	 * Constructor.
	 *
	 * @param parts             Creation parts
	 * @param context           Creation context
	 */
	protected APartitionedAggregateProviderBase(AggregateProviderCreationParts parts,
			final AggregateProviderCreationContext context) {
		// Call parent constructor
		super(parts);

		// Starts empty; getOrCreatePartition grows the array the first time a partition id beyond
		// its length is requested.
		this.partitions = new AtomicReferenceArray<>(0);

		// Save creation variables
		this.selectionSession = context.getSelectionSession();
		this.definition = parts.getDefinition();

		// Precedence is explicit description first, then an implicit partitioning from the
		// session, and the constant partitioning only when there is neither a description nor a
		// session.
		if (definition.getPartitioningDescription() != null) {
			// A partitioning is set -> use it to partition
			this.partitioning = context.getPartitioningManager()
					.createPartitioning(this.definition.getPartitioningDescription(), this, context);

		} else if (this.selectionSession != null) {

			// No partitioning set -> try to create a implicit partitioning from the mapping fields
			this.partitioning = Objects.requireNonNull(
					createPartitioningFromSession(this.mapping, this.selectionSession, context.getPartitioningManager()),
					"No partitioning generated from the session");
			// The level check skips building the message string, which calls
			// getPartitioningDescription, when CONFIG logging is off.
			if (APartitionedAggregateProviderBase.logger.isLoggable(Level.CONFIG)) {
				APartitionedAggregateProviderBase.logger.config("Generated partitioning for provider " + this + ": "
						+ this.getPartitioningDescription());
			}
		} else {
			// No selection session: this provider uses a default constant partitioning.
			this.partitioning = ConstantPartitioning.INSTANCE;
		}

		// Stays null without a selection session, so getFeedingContext callers and
		// isPartitionedByValue depend on a session having been given.
		this.feedingContext = this.selectionSession == null ? null : buildFeedingContext(
				selectionSession,
				mapping,
				partitioning,
				getProviderCoordinate()
		);
	}

	/**
	 * Picks the feeding view, maps its field indices to provider fact positions, and asks the
	 * provider partitioning whether it is implied by the view's partitioning under that mapping.
	 * The result is stored as the isImplied flag.
	 */
	private static FeedingContext buildFeedingContext(
			IActivePivotSchemaSelectionSession selectionSession,
			IHierarchicalMapping mapping,
			IPartitioning providerPartitioning,
			ProviderCoordinate coordinate
	) {
		final IStreamedView feedingStream = getFeedingStream(selectionSession, coordinate);
		final TIntIntMap sourceToProviderMapping = createMappingFromView(mapping, feedingStream);

		final boolean impliedFromView = providerPartitioning.isImpliedBy(feedingStream.getPartitioning(), sourceToProviderMapping);
		return new FeedingContext(feedingStream, sourceToProviderMapping, impliedFromView);
	}

	/**
	 * Providers listed among the partial provider selections read from their own feeding view, and
	 * all others read from the cube view.
	 */
	private static IStreamedView getFeedingStream(IActivePivotSchemaSelectionSession selectionSession, ProviderCoordinate coordinate) {
		// Verify if the provider is associated to a feeding view
		if (selectionSession.getSelectionMapping().getPartialProviderSelections().containsKey(coordinate)) {
			final StreamingViewId streamId = selectionSession.getSelectionMapping().getPartialProviderViewId(coordinate);
			// If the selection mapping names a view id with no entry in the feeding views, this
			// throws NullPointerException naming the coordinate, so construction fails.
			return Objects.requireNonNull(
					selectionSession.getFeedingViews().get(streamId),
					() -> "Missing feeding view for provider " + coordinate
			);
		} else {
			// If not, the provider uses the cube view
			return selectionSession.getCubeStreamedView();
		}
	}

	/**
	 * Keys are field indices in the view's dictionarized record format, and values are selection
	 * positions. For example, a selection field aliased "qty" at position 1 that sits at index 3
	 * in the feed format yields 3→1.
	 */
	public static TIntIntMap createMappingFromView(IHierarchicalMapping mapping, IStreamedView feedingView) {
		final IRecordFormat feedFormat = feedingView.getQueryResultFormat().getDictionarizedRecordFormat();
		final TIntIntMap fieldMapping = new QIntIntHashMap(feedFormat.getFieldCount());
		for (final IFieldFromSelection selectionField : mapping.getFactSelectionFields()) {
			final String alias = selectionField.getAlias();
			// Aliases absent from the feed format return a negative index and are left out, so the
			// map can hold fewer entries than there are fact selection fields.
			final int idx = feedFormat.getFieldIndex(alias);

			// store the position of the corresponding fields in the selection
			if (idx >= 0) {
				fieldMapping.put(idx, selectionField.getPosition());
			}
		}

		return fieldMapping;
	}

	/**
	 * Must return non-null, because the constructor wraps the result in requireNonNull and would
	 * throw.
	 */
	protected abstract IPartitioning createPartitioningFromSession(
			IHierarchicalMapping mapping,
			IActivePivotSchemaSelectionSession selectionSession,
			IPartitioningManager partitioningManager);

	/**
	 * Returns the Cube view.
	 * @return the Cube view
	 */
	protected final IStreamedView getCubeView() {
		// Reads through the selection session, so it needs one to have been set.
		return this.selectionSession.getCubeStreamedView();
	}

	public Collection<String> getMeasureNames() {
		return this.measuresProvider.getAllMeasureNames();
	}

	/**
	 * @see com.selsaren.pivot.cube.provider.impl.AGlobalAggregateProviderBase#getType()
	 */
	@Override
	public String getType() {
		return this.definition.getPluginKey();
	}

	/**
	 * The partition is read without locking first. If it is missing, one is built outside the
	 * lock, which keeps the slow construction from blocking other threads, and then inserted under
	 * the lock. Two threads racing on the same id can both build a partition, but only the first
	 * one stored is kept and returned to both; the other's is discarded.
	 */
	public AggregateProviderPartition getOrCreatePartition(int pTargetPartitionId, IEpoch epoch) {

		// Try getting the partition without locking
		AggregateProviderPartition partition = null;

		if (pTargetPartitionId < this.partitions.length()) {
			partition = this.partitions.get(pTargetPartitionId);
		}

		if (partition == null) {

			// Creation task
			final ICreationPartitionTask constructor = getCreatePartitionTask(pTargetPartitionId, epoch);

			// Create partition (outside of sync block)
			partition = constructor.create();

			// Synchronize and insert partition
			synchronized (this) {
				if (pTargetPartitionId >= this.partitions.length()) {
					// Shifting 1 left by an order means the new length is always a power of two,
					// so repeated growth reallocates rarely.
					final int newSize = 1 << UnsafeUtil.getOrder(pTargetPartitionId + 1);
					final AtomicReferenceArray<AggregateProviderPartition> newPartitions =
							new AtomicReferenceArray<>(newSize);

					// Copy previously created partitions
					for (int i = 0; i < partitions.length(); i++) {
						newPartitions.set(i, partitions.get(i));
					}

					// The slot is set without a check here because the fresh array has nothing
					// beyond the old length.
					newPartitions.set(pTargetPartitionId, partition);
					// The array is published through a single volatile write after copying, so
					// lock-free readers see either the old array or the fully filled new one.
					this.partitions = newPartitions;
				}
				else {
					// See if the partition was not already added.
					final AggregateProviderPartition currentPartition = this.partitions.get(pTargetPartitionId);
					if (currentPartition != null) {
						partition = currentPartition;
					}
					else {
						this.partitions.set(pTargetPartitionId, partition);
					}
				}

				// maxPartitionId only ever increases; dropPartition does not lower it.
				if (pTargetPartitionId > this.maxPartitionId) {
					this.maxPartitionId = pTargetPartitionId;
				}
			}
		}

		return partition;
	}

	/**
	 * Synchronized so it cannot interleave with growth in getOrCreatePartition. It returns the
	 * removed partition, or null when the id is out of range or the slot is already empty. A later
	 * getOrCreatePartition call for the same id builds a fresh partition.
	 */
	public synchronized AggregateProviderPartition dropPartition(int pTargetPartitionId) {
		if (pTargetPartitionId < this.partitions.length()) {
			return this.partitions.getAndSet(pTargetPartitionId, null);
		}
		return null;
	}

	/**
	 * Returns the provider partitions.
	 * @return the provider partitions
	 */
	public AtomicReferenceArray<AggregateProviderPartition> getPartitions() {
		return this.partitions;
	}

	public IActivePivotSchemaSelectionSession getSelectionSession() {
		return selectionSession;
	}

	protected abstract IMixedWorkloadPool getThreadPool(int pTargetPartitionId);

	/**
	 * Overridable factory; the default runs construction inside the partition's transaction pool.
	 */
	protected ICreationPartitionTask getCreatePartitionTask(int pTargetPartitionId, IEpoch initialEpoch) {
		return new CreatePartition(pTargetPartitionId, initialEpoch);
	}

	/**
	 * The path holds feeding-stream field indices. The result is true only if each one maps to a
	 * provider field that is partitioned by value for this partition. An empty path gives true.
	 * For example, with path {2,5}, mapping 2→0 and 5→4, and by-value fields {0,4}, the result is
	 * true; if 5 has no mapping, the no-entry value fails the test.
	 */
	public boolean isPartitionedByValue(int pTargetPartitionId, int[] path) {
		final TIntCollection partitionedByValueFields = getPartitioning().getPartitionedByValueFields(pTargetPartitionId);
		// A path longer than the set of by-value fields returns false early, without mapping any
		// field.
		if(path.length > partitionedByValueFields.size()){
			return false;
		}

		final TIntIntMap streamToProviderMapping = this.feedingContext.getStreamToProviderMapping();
		return IntStream.of(path).allMatch(field -> {
			// field is a feeding stream index, we map it to the equivalent provider fact index
			final int fieldIndexOnProvider = streamToProviderMapping.get(field);
			return fieldIndexOnProvider != streamToProviderMapping.getNoEntryValue()
					&& partitionedByValueFields.contains(fieldIndexOnProvider);
		});
	}

	/**
	 * Each present partition's underlying provider is rewritten in place through the context and
	 * then wrapped in a new partition object that keeps the same id and pool. The new array has
	 * the same length, and empty slots stay null.
	 */
	protected void rewritePartitions(APartitionedAggregateProviderBase rewritten,
			PivotMultiVersionRewriteContext context) {

		rewritten.partitions = new AtomicReferenceArray<>(this.partitions.length());
		rewritten.maxPartitionId = this.maxPartitionId;

		for (int i = 0; i < this.partitions.length(); i++) {
			final AggregateProviderPartition partition = this.partitions.get(i);
			if (partition != null) {
				((IPivotMultiVersionTreeRewriting) partition.underlying).rewriteMultiVersion(context);
				rewritten.partitions.set(i,
					new AggregateProviderPartition(partition.underlying, partition.partitionId, partition.threadPool));
			}
		}
	}

	@Override
	public IPartitioning getPartitioning() {
		return this.partitioning;
	}

	public FeedingContext getFeedingContext() {
		return this.feedingContext;
	}

	/**
	 * Task that creates an {@link AggregateProviderPartition} handling how to create the underlying provider.
	 */
	protected interface ICreationPartitionTask {
		AggregateProviderPartition create();
	}

	/**
	 * Task which creates the underlying partition within the transaction pool of that partition.
	 */
	protected class CreatePartition extends RecursiveTask<AggregateProviderPartition> implements ICreationPartitionTask {

		private static final long serialVersionUID = 201709131348L;

		protected final IEpoch initialEpoch;
		protected final int partitionId;
		/**
		 * Resolved once per task from the subclass hook, and handed on to the created partition.
		 */
		protected final IMixedWorkloadPool pool;

		protected CreatePartition(int pTargetPartitionId, IEpoch initialEpoch) {
			this.partitionId = pTargetPartitionId;
			this.initialEpoch = initialEpoch;
			this.pool = APartitionedAggregateProviderBase.this.getThreadPool(pTargetPartitionId);
		}

		@Override
		public AggregateProviderPartition create() {
			// When already running on the partition's transaction pool, the task computes inline
			// rather than submitting itself to the same pool and waiting on it. Otherwise invoke
			// runs it in that pool and blocks until the partition is built.
			if (ForkJoinTask.getPool() == pool.getTransactionPool()) {
				return compute();
			} else {
				return pool.getTransactionPool().invoke(this);
			}
		}

		@Override
		protected AggregateProviderPartition compute() {
			// Create the provider
			final IMultiVersionAggregateProvider provider = new AggregateProviderBuilder(
					APartitionedAggregateProviderBase.this.coordinate,
					APartitionedAggregateProviderBase.this.mapping,
					APartitionedAggregateProviderBase.this.mvHierarchies,
					APartitionedAggregateProviderBase.this.definition,
					APartitionedAggregateProviderBase.this.definedMeasureNames,
					APartitionedAggregateProviderBase.this.selectionSession,
					APartitionedAggregateProviderBase.this.context
			).build(this.initialEpoch);

			// Built providers that accept a selection session or a partition id receive them here,
			// before the partition wraps them.
			if (provider instanceof IActivePivotSchemaSelectionSessionAware) {
				((IActivePivotSchemaSelectionSessionAware) provider)
						.setSelectionSession(APartitionedAggregateProviderBase.this.selectionSession);
			}

			if (provider instanceof IPartitionAware) {
				((IPartitionAware) provider).setPartitionId(this.partitionId);
			}

			// Create partition
			return new AggregateProviderPartition(provider, this.partitionId, this.pool);
		}
	}

	/**
	 * Holds the feeding view, the stream-to-provider field mapping and the isImplied flag, all
	 * fixed at construction.
	 */
	public static final class FeedingContext {
		/** Feeding stream, a view for this provider used to record fired changes. */
		private final IStreamedView stream;
		/** Mapping from feeding fields to provider fields*/
		private final TIntIntMap streamToProviderMapping;
		/** True if the provider partitioning is implied by the feeding partitioning/ mapping */
		private final boolean isImplied;

		/**
		 * Gives the reverse direction, from provider position to stream index, derived from the
		 * stored mapping.
		 */
		public TIntIntMap getProviderToStreamMapping() {
			return QIntIntHashMap.invert(streamToProviderMapping);
		}

		public FeedingContext(IStreamedView stream, TIntIntMap streamToProviderMapping, boolean isImplied) {
			this.stream = stream;
			this.streamToProviderMapping = streamToProviderMapping;
			this.isImplied = isImplied;
		}

		public IStreamedView getStream() {
			return stream;
		}

		public TIntIntMap getStreamToProviderMapping() {
			return streamToProviderMapping;
		}

		public boolean isImplied() {
			return isImplied;
		}
	}
}
