package com.selsaren.plan;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;

/**
 * Interface of a stream allowing to transfer its content (records) into given buffers.
 *
 */
public interface IRecordStream extends AutoCloseable {

	/**
	 * Transfer the records of this stream into the given buffer. This method is thread safe.
	 *
	 * @param recordsBuffer Record buffer to fill in. The number of records transferred will be limited by the buffer
	 *                      capacity.
	 * @return The number of records actually filled into the buffer.
	 */
	int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer);

	/** Close this stream (freeing potential resources) */
	@Override
	void close();
}
