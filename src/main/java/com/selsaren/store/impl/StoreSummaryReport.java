package com.selsaren.store.impl;

import com.ixdaro.store.IInternalStoreVersion;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.store.IChunkSet;
import com.selsaren.store.IMultiVersionStore;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStoreMetadata;
import com.selsaren.store.IStorePartitionVersion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Immutable report of a store's characteristics.
 *
 */
@lombok.Value
public class StoreSummaryReport {
	/** Name of the analyzed store */
	protected final String storeName;

	/** Number of fields (==columns) of the store */
	protected final int fieldCount;

	/** Size of the chunk in the store */
	protected final int chunkSize;

	/** Garbage collection factor used */
	protected final double garbageCollectionFactor;

	/** The list of the summary report of the store's partitions */
	protected final PartitionSummaryReport[] partitions;

	/**
	 * Accessor of the partition count
	 *
	 * @return partition count
	 */
	public int getPartitionCount() {
		// Counts only partitions that existed when the report was built, which can be fewer than
		// the partition ids.
		return partitions.length;
	}

	/**
	 *
	 * @param store to analyze
	 * @return a new summary report
	 */
	public static StoreSummaryReport from(IMultiVersionStore store) {
		final IInternalStoreVersion storeVersion = store.getMostRecentVersion();
		final IStoreMetadata storeMetadata = storeVersion.getMetadata();

		final String storeName = storeMetadata.getName();

		final int fieldCount = storeMetadata.getFieldNames().size();

		// The same factor is used for every store.
		final double garbageCollectionFactor = Chunks.CHUNK_GARBAGE_COLLECTION_FACTOR;

		// Chunk size comes from the store metadata, not the most recent version's metadata.
		final int chunkSize = store.getMetadata().getChunkSize();

		final List<PartitionSummaryReport> partitionSummaryReports = new ArrayList<>(storeVersion.getMaxPartitionId());
		storeVersion.getPartitionIds().forEach((int partitionId) -> {
			final IStorePartitionVersion partition = storeVersion.getPartition(partitionId);
			// A partition id can map to no partition; it is skipped, so the array may be shorter
			// than the id range.
			if (partition != null) {
				partitionSummaryReports.add(PartitionSummaryReport.from(partition, chunkSize));
			}
			return true;
		});

		final PartitionSummaryReport[] partitions = partitionSummaryReports.stream().toArray(PartitionSummaryReport[]::new);

		return new StoreSummaryReport(storeName,
				fieldCount,
				chunkSize,
				garbageCollectionFactor,
				partitions);
	}

	/**
	 * Constructor.
	 *
	 * @param storeName
	 * @param fieldCount
	 * @param chunkSize
	 * @param garbageCollectionFactor
	 * @param partitions
	 */
	public StoreSummaryReport(String storeName, int fieldCount, int chunkSize, double garbageCollectionFactor,
			PartitionSummaryReport[] partitions) {
		super();
		this.storeName = storeName;
		this.fieldCount = fieldCount;
		this.chunkSize = chunkSize;
		this.garbageCollectionFactor = garbageCollectionFactor;
		this.partitions = partitions;
	}

	/** Immutable report of the characteristics of a partition on a store. */
	@lombok.Value
	public static final class PartitionSummaryReport {
		/** Identifier of the partition */
		protected final int partitionId;

		/** Number of chunks used in the partition */
		protected final int chunkCount;

		/** Maximum row identifier */
		protected final int maxRowId;

		/** used rows in the partition */
		protected final int usedRows;

		/** non written rows */
		protected final int nonWrittenRows;

		/** partition capacity */
		protected final int capacity;

		/** garbage ratio */
		protected final double garbageRatio;

		/**
		 *
		 * @param partition to analyze
		 * @return a partition report
		 */
		public static PartitionSummaryReport from(IStorePartitionVersion partition, int chunkSize) {
			final IRecordSetVersion columnarRecordSetVersion = partition.getRecords();
			final IRecordSetBase base = columnarRecordSetVersion.getBase();

			final int partitionId = partition.getPartitionId();
			final int recordSetSize = columnarRecordSetVersion.size();
			// An empty record set gives -1.
			final int maxRowId = recordSetSize - 1;
			final int rowCount = columnarRecordSetVersion.computeNumValidRows();

			final int freeRows = base.getFreeRows();

			// Assumes the base is a ColumnarRecordSet; any other implementation fails with a
			// ClassCastException.
			final ChunkSet[] chunkSets = ((ColumnarRecordSet) base).chunks;

			// partitioningBy always yields both keys, so get(false) is never null, even when every
			// chunk set is dead.
			final Map<Boolean, List<ChunkSet>> deadChunkSets = Arrays.stream(chunkSets)
					.collect(Collectors.partitioningBy(IChunkSet::isDead));

			// Sums chunks across alive chunk sets, so this counts chunks, not chunk sets.
			final int aliveChunkCount =
					deadChunkSets.get(false).stream().mapToInt(chunkSet -> chunkSet.getChunks().length).sum();

			final int capacity = deadChunkSets.get(false).stream().mapToInt(ChunkSet::getPhysicalChunkSize).sum();

			// The rows of the last alive, non-sparse chunk set that are not written yet are not counted
			final ChunkSet lastChunk = chunkSets[chunkSets.length - 1];
			final int correctedCapacity;
			if (!lastChunk.isDead() && !lastChunk.isSparseChunkSet()) {
				// floorMod(-size, chunkSize) is the unwritten tail of the last chunk. Example:
				// size 300, chunkSize 256 gives 212, so a capacity of 512 becomes 300. When size
				// is a multiple of chunkSize, nothing is subtracted.
				correctedCapacity = capacity - Math.floorMod(-maxRowId - 1, chunkSize);
			} else {
				correctedCapacity = capacity;
			}

			// Double division: a corrected capacity of 0 gives NaN or Infinity rather than an
			// exception.
			final double garbageRatio = ((double) freeRows) / ((double) correctedCapacity);

			// The stored capacity is the uncorrected one; only the ratio uses the corrected value.
			return new PartitionSummaryReport(
				partitionId,
				aliveChunkCount,
				maxRowId,
				rowCount,
				freeRows,
				capacity,
				garbageRatio);
		}

		/**
		 * Constructor.
		 *
		 * @param partitionId
		 * @param chunkCount
		 * @param maxRowId
		 * @param usedRows
		 * @param nonWrittenRows
		 * @param capacity
		 * @param garbageRatio
		 */
		public PartitionSummaryReport(int partitionId, int chunkCount, int maxRowId, int usedRows, int nonWrittenRows,
				int capacity, double garbageRatio) {
			super();
			this.partitionId = partitionId;
			this.chunkCount = chunkCount;
			this.maxRowId = maxRowId;
			this.usedRows = usedRows;
			this.nonWrittenRows = nonWrittenRows;
			this.capacity = capacity;
			this.garbageRatio = garbageRatio;
		}
	}
}
