package com.selsaren.plan.impl;

import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 *
 * Abstract implementation of a {@link IPartitionTransactionContentReader}
 *
 */
public abstract class APartitionTransactionContentReader implements IPartitionTransactionContentReader {

	/** The partition ID */
	protected final int partitionId;

	/** The action ID of the content */
	protected final int selectionId;

	/** The field ids formats of the content to build updated record blocks* */
	protected final IRecordFormat format;

	protected APartitionTransactionContentReader(final int partitionId, final int selectionId, final IRecordFormat format) {
		this.partitionId = partitionId;
		this.selectionId = selectionId;
		this.format = format;
	}

	/**
	 * Capacity used by the no-argument createRecordBlock.
	 */
	protected abstract int getDefaultBlockSize();

	@Override
	public IWritableRecordBlock<IRecordReader> createRecordBlock() {
		return createRecordBlock(getDefaultBlockSize());
	}

	@Override
	public IWritableRecordBlock<IRecordReader> createRecordBlock(int size) {
		// Every block uses this reader's format, so its layout matches the records the streams
		// write into it.
		return new ChunkSetRecordBlock(this.format,
				size);
	}

}
