package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.part.IPartitioning;
import com.selsaren.store.part.impl.PartitioningUtil;
import com.selsaren.store.record.IRecordFormat;

import gnu.trove.map.TIntIntMap;

/**
 * Implementation of {@link IRecordSetFactory} to create {@link MultiVersionColumnarRecordSet}.
 *
 */
public class ColumnarRecordSetFactory extends ARecordSetFactory {

	/** Store partitioning */
	protected final IPartitioning storePartitioning;

	/**
	 * Constructor.
	 * 
	 * @param partitioning
	 *            Store partitioning
	 * @param recordFormat
	 *            Format of records
	 * @param allocationSettings
	 *            Settings for the chunk allocation on the system
	 */
	public ColumnarRecordSetFactory(
			final IPartitioning partitioning,
			final IRecordFormat recordFormat,
			final int chunkSize,IAllocationSettings[] allocationSettings) {
		// Record format, chunk size and allocation settings are shared by every partition created
		// here.
		super(recordFormat, chunkSize, allocationSettings);
		this.storePartitioning = partitioning;
	}

	@Override
	public MultiVersionColumnarRecordSet create(final int partition) {
		// Builds a fresh record set for the given partition, then wraps it as the initial version
		// of a multi-version record set.
		return createMultiVersionController(
				new ColumnarRecordSet(
						this.recordFormat,
						this.chunkSize,
						allocationSettings,
						getSingleValueFieldMap(partition)));
	}

	/**
	 * @param partition Partition ID
	 * @return The {@link TIntIntMap} mapping between a partitioning dictionary ID and a field index
	 */
	protected TIntIntMap getSingleValueFieldMap(final int partition) {
		// Fields whose value is fixed for this partition by the store partitioning, keyed by
		// partitioning dictionary id and mapped to a field index.
		return PartitioningUtil.getPartitionedByValueMap(this.storePartitioning, partition);
	}

	/**
	 * Creates the multi version controller for {@link ColumnarRecordSet}.
	 * @param initialVersion Initial version
	 * @return New {@link MultiVersionColumnarRecordSet}
	 */
	protected MultiVersionColumnarRecordSet createMultiVersionController(final ColumnarRecordSet initialVersion) {
		// Override point for subclasses that need another multi-version controller around the same
		// initial record set.
		return new MultiVersionColumnarRecordSet(initialVersion);
	}
}
