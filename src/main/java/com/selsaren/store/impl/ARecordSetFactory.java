package com.selsaren.store.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.store.IMultiVersionRecordSet;
import com.selsaren.store.IPartitionContentFactory;
import com.selsaren.store.record.IRecordFormat;

/**
 * Base class for {@link IPartitionContentFactory} implementations creating record sets.
 *
 *
 */
public abstract class ARecordSetFactory implements IPartitionContentFactory<IMultiVersionRecordSet> {

	/** Record format of the store */
	protected final IRecordFormat recordFormat;

	/** Size of a chunk page */
	protected final int chunkSize;

	/** Settings used for the allocation of vectors in the chunk sets backing the record sets */
	protected final IAllocationSettings[] allocationSettings;


	/**
	 * Constructs a new instance.
	 *
	 * @param recordFormat See {@link #recordFormat}.
	 * @param chunkSize See {@link #chunkSize}.
	 * @param allocationSettings See {@link #allocationSettings}.
	 */
	protected ARecordSetFactory(final IRecordFormat recordFormat, final int chunkSize, final IAllocationSettings[] allocationSettings) {
		// The settings array is kept by reference, not copied, so the caller's later changes to it
		// are seen here.
		this.recordFormat = recordFormat;
		this.chunkSize = chunkSize;
		this.allocationSettings = allocationSettings;
	}

}
