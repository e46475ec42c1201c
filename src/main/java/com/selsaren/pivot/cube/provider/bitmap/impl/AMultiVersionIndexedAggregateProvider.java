package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.ixdaro.monitoring.export.IPivotMetricExporter;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.index.impl.AIntegerArray;
import com.selsaren.index.impl.IntegerArrayVersion;
import com.selsaren.index.impl.MultiVersionIntegerArray;
import com.selsaren.jmx.JmxAttribute;
import com.selsaren.logging.MessagesCore;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.multiversion.squash.ISquashableAggregateProviderVersion;
import com.selsaren.pivot.agg.impl.AggregateStore;
import com.selsaren.pivot.cube.provider.IAggregateProviderBase;
import com.selsaren.pivot.cube.provider.IMultiVersionAggregateProvider;
import com.selsaren.pivot.cube.provider.impl.AMultiVersionAggregateProvider;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IDroppableComponent;
import com.syvirel.biz.pivot.IRebuildable;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.IProperty;
import com.syvirel.fwk.monitoring.IMonitoredComponent;
import com.syvirel.fwk.monitoring.IOperationInfo;
import com.syvirel.fwk.monitoring.IStatistics;

import io.micrometer.core.instrument.Metrics;
import io.micrometer.core.instrument.Tags;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Multi-version aggregate provider backed by an indexed base.
 *
 * @see AIndexedAggregateProviderBase
 */
public abstract class AMultiVersionIndexedAggregateProvider<IndexT extends IBitmapIndex> extends
		AMultiVersionAggregateProvider<
				AIndexedAggregateProviderBase<IndexT>,
				IndexedAggregateProviderVersion<IndexT>,
				AIndexedAggregateProviderTransaction<IndexT>>
		implements IMultiVersionAggregateProvider, IMonitoredComponent, IPivotMetricExporter, IRebuildable<IndexedAggregateProviderVersion<IndexT>>, IDroppableComponent {
	/** Class logger */
	private static final Logger LOGGER = MessagesCore.getLogger(AMultiVersionIndexedAggregateProvider.class);
	/**
	 * Divisor for the MB getters below. Integer division rounds down, so 1,572,864 bytes reports 1
	 * and anything under 1,048,576 bytes reports 0.
	 */
	protected static final int MB = 1024 * 1024;

	/**
	 * Constructor.
	 *
	 * @param base
	 *            The base of the aggregate provider (with all non versioned data)
	 */
	protected AMultiVersionIndexedAggregateProvider(final AIndexedAggregateProviderBase<IndexT> base) {
		this(base, Epoch.INITIAL_EPOCH);
	}

	/**
	 * Constructor.
	 *
	 * @param base
	 *            The base of the aggregate provider (with all non versioned data)
	 * @param initialEpoch
	 *            The first epoch to be used
	 */
	protected AMultiVersionIndexedAggregateProvider(
			final AIndexedAggregateProviderBase<IndexT> base,
			IEpoch initialEpoch) {
		super(base, initialEpoch);
		// Registers gauges that read this provider and its base id, so it must run after
		// super(...) has set the base.
		initializeMeters();
	}

	@Override
	public ATasksPerNumaNode compress(boolean destroyOnly) {
		@SuppressWarnings("unchecked")
		final var latestVersion = this.getMostRecentVersion();
		if (latestVersion != null) {
			// Captures the size of the version seen now, so the aggregate store task compresses to
			// that size even if it runs later.
			final int size = latestVersion.getSize();
			return new TasksPerNumaNode()
					.merge(latestVersion.getBase().pointIndex.compress(destroyOnly))
					.merge(latestVersion.getBase().pointToAggregateMapping.compress(destroyOnly))
					.add(() -> base.aggregateStore.compress(size, destroyOnly));
		} else {
			// No version exists yet, so there is nothing to compress.
			return TasksPerNumaNode.empty();
		}
	}

	protected AIndexedAggregateProviderBase<IndexT> getBase() {
		return this.base;
	}

	@Override
	public IndexedAggregateProviderVersion<IndexT> rebuild(
			final CancellableCountedCompleter<?> completer) {
		final var startTime = System.nanoTime();

		// Retrieve the oldest version
		IndexedAggregateProviderVersion<IndexT> oldestVersion = this.base.getOldestVersion();
		// The epoch 0 version is skipped. If nothing follows it the store is empty and there is
		// nothing to rebuild. Otherwise the next version, and its point to aggregate mapping,
		// become the oldest.
		if (oldestVersion.getEpochId() == 0L) {
			oldestVersion = oldestVersion.getNext();
			if (oldestVersion == null) {
				return null;
			} // No rebuild for empty store
			oldestVersion.markAsOldestVersion();
			oldestVersion.pointToAggregateMapping.markAsOldestVersion();
		}

		// Base and latest version are captured before this.base is replaced further down.
		final AIndexedAggregateProviderBase<IndexT> currentBase = this.base;
		final IndexedAggregateProviderVersion<IndexT> currentLatest = this.latest;

		// Compute the old point to agg index to use to rebuild the point to agg mapping
		final var validPointToAggIndexes = AIntegerArray.extractValidIndexes(oldestVersion.pointToAggregateMapping, currentLatest.pointToAggregateMapping);

		// Compute the compress ratio. If there is nothing much to compress don't bother doing anything
		final int oldSize = this.base.pointIndex.size();
		final int numValidIndexes = validPointToAggIndexes.cardinality();

		// Fraction of points that would be dropped; rebuildLimit is a percentage. With 1000 points
		// and 700 valid, the ratio is 0.3, and a limit of 50 (0.5) skips the rebuild.
		final double compressRatio = 1d - (numValidIndexes / (double) oldSize);
		if (compressRatio < this.base.rebuildLimit / 100d) {
			// Don't bother doing anything
			return null;
		}

		// Rebuild the point to agg index mapping
		final var rebuiltPair = currentBase.pointToAggregateMapping.rebuild(validPointToAggIndexes, oldSize, numValidIndexes);
		final var newOldestPointToAggV = rebuiltPair.getRight();
		final var newPointToAggMultiV = rebuiltPair.getLeft();

		// Clone the index to adjust to the rebuilt one
		final var newPointIndex = currentBase.pointIndex.clone(validPointToAggIndexes);

		// Clone the base
		// The method used will depend on the type of aggregate provider the base is
		final var newBase = IAggregateProviderBase.rebuildFromRegistry(this.getType(), currentBase, newPointIndex, newPointToAggMultiV);
		// Discarded rows of the new mapping must be released against the new base, not the old
		// one.
		newPointToAggMultiV.setDiscardProcedure(new AIndexedAggregateProviderBase.DiscardedRowsProcedure(newBase));

		// The version chain is recreated on the new base and registered as its oldest version
		// before the provider switches to that base.
		final var newOldestVersion = oldestVersion.createVersionsByChangingBase(newBase, newOldestPointToAggV);
		newBase.setOldestVersion(newOldestVersion);

		this.base = newBase;
		// The latest version becomes the head of the recreated chain, so it belongs to the new
		// base too.
		setLatest(SquashUtil.getHead(newOldestVersion));

		LOGGER.log(
				Level.INFO,
				"Rebuild operation (from " + currentBase.pointIndex.size() + " to "
						+ this.base.pointIndex.size() + " points) in "
						+ ((System.nanoTime() - startTime) / 1_000_000) + "ms");

		// The new oldest version is returned; null means no rebuild took place.
		return newOldestVersion;
	}

	/**
	 * Ensures that the two provider versions have got the same epoch ids all along the versions line.
	 *
	 * @param version The base version
	 * @param otherVersion The other version that will be compared to the base.
	 * @return true if all versions have the same epoch id all along the version line. Throws otherwise.
	 */
	public static boolean checkSameEpoch(final ISquashableAggregateProviderVersion version,
			final ISquashableAggregateProviderVersion otherVersion) {
		// Checks run only through assert, so with assertions disabled this returns true without
		// comparing anything.
		ISquashableAggregateProviderVersion currentVersion = version;
		ISquashableAggregateProviderVersion currentOtherVersion = otherVersion;
		while (currentVersion != null) {
			assert currentOtherVersion != null && currentVersion.getEpochId() == currentOtherVersion.getEpochId() : currentVersion + " " + currentOtherVersion;
			currentVersion = currentVersion.getNext();
			currentOtherVersion = currentOtherVersion.getNext();
		}
		assert currentOtherVersion == null;
		return true;
	}

	/**
	 * Clears the latest version and the transaction before dropping the base's point to aggregate
	 * mapping.
	 */
	public void drop() {
		this.setLatest(null);
		this.transaction = null;
		this.base.pointToAggregateMapping.drop();
	}

	/**
	 * Creates a new provider instance on the given base.
	 * @param base a {@link AIndexedAggregateProviderBase}
	 * @return a new {@link AMultiVersionIndexedAggregateProvider}.
	 */
	protected abstract AMultiVersionIndexedAggregateProvider<IndexT> createMultiVersionIndexedAggregateProvider(AIndexedAggregateProviderBase<IndexT> base);

	@Override
	protected IndexedAggregateProviderVersion<IndexT> createVersion(IEpoch epoch, AIndexedAggregateProviderTransaction<IndexT> transaction) {
		// Every new version is bound to the base current at creation time; the transaction
		// argument is not used.
		return new IndexedAggregateProviderVersion<>(epoch, this.base);
	}

	@Override
	@JmxAttribute(desc = "Provider type")
	public String getType() {
		return super.getType();
	}

	@Override
	@JmxAttribute(desc = "Epoch id of the latest version")
	public long getLatestEpoch() {
		return super.getLatestEpoch();
	}

	@Override
	public List<IProperty> getAvailableAttributes() {
		return Collections.emptyList();
	}

	@Override
	public List<IOperationInfo> getAvailableOperations() {
		return Collections.emptyList();
	}

	@Override
	public IStatistics getStatistics() {
		return null;
	}

	@JmxAttribute(desc = "Number of points")
	public int getNbOfPoints() {
		return getPointIndex().size();
	}

	@JmxAttribute(desc = "Size of the Point Index (MB)")
	public long getPointIndexSize() {
		return getPointIndex().getTotalMemoryFootprint() / MB;
	}

	@JmxAttribute(desc = "Size of the Aggregate Store (on-heap) (MB)")
	public long getOnHeapAggregateStoreSize() {
		return getAggregateStore().getMemoryStatistic().getRetainedOnHeap() / MB;
	}

	@JmxAttribute(desc = "Size of the Aggregate Store (off-heap) (MB)")
	public long getOffHeapAggregateStoreSize() {
		return getAggregateStore().getMemoryStatistic().getRetainedOffHeap() / MB;
	}

	@Override
	public Map<String, ? extends IMonitoredComponent> getMonitoredChildren() {
		return null;
	}

	public ColumnarIntegerArrayDictionary getPointIndex() {
		return this.base.pointIndex;
	}

	public AggregateStore getAggregateStore() {
		return this.base.aggregateStore;
	}

	public int[] getNumFreedRows() {
		return this.base.aggregateStore.getNumFreedRows();
	}

	@SuppressWarnings("unchecked")
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return this.base.getMemoryStatistic(getMostRecentVersion());
	}

	@Override
	public void initializeMeters() {
		// Tags are computed once at registration. The gauge functions read this.base on every
		// poll, so after a rebuild they report the new base under the same tag.
		Metrics.globalRegistry.gauge("aggregate_provider_point_list_size",
				Tags.of("aggregate_provider", String.valueOf(getBase().getId())),
				this, AMultiVersionIndexedAggregateProvider::getNbOfPoints);

		Metrics.globalRegistry.gauge("aggregate_provider_point_list_memory_footprint",
				Tags.of("aggregate_provider", String.valueOf(getBase().getId())),
				this, AMultiVersionIndexedAggregateProvider::getPointIndexSize);

		Metrics.globalRegistry.gauge("aggregate_provider_aggregate_store_on_heap",
				Tags.of("aggregate_provider", String.valueOf(getBase().getId())),
				this, AMultiVersionIndexedAggregateProvider::getOnHeapAggregateStoreSize);

		Metrics.globalRegistry.gauge("aggregate_provider_aggregate_store_off_heap",
				Tags.of("aggregate_provider", String.valueOf(getBase().getId())),
				this, AMultiVersionIndexedAggregateProvider::getOffHeapAggregateStoreSize);
	}
}
