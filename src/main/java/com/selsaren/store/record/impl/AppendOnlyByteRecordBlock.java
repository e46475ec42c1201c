package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IRecordFormat;

/**
 * This class represents a block of records where record can only be added by appending them to the back of the block. Randomly modifying the fields in existing data is not allowed. It has a fixed maximum capacity provided
 * during its construction as well has fixed size. Written records cannot possibly be modified or removed from the block once written.
 *
 */
public class AppendOnlyByteRecordBlock extends AWritableFixedSizeRecordBlock {

	/**
	 * This is the number of records written, and also the only index writeStarted accepts next.
	 */
	protected int recordsCount;

	/**
	 * Creates a new record block.
	 *
	 * @param capacity - number of records it can hold. Expected to be positive. Num of bytes used will be {@link #capacity} * record size.
	 * @param format   - fields format
	 */
	public AppendOnlyByteRecordBlock(int capacity, IRecordFormat format) {
		super(capacity, format);
		recordsCount = 0;
	}

	/** Return that the record can be read if its position is below recordsCount. */
	@Override
	protected boolean hasRecord(int position) {
		return position < recordsCount;
	}

	/**
	 * To be used with the recordIndex when writing a new record to this block. Checks that the record is appended at the correct position and updates the block size.
	 */
	@Override
	public void writeStarted(int recordIndex) {
		// Only index recordsCount is accepted, and only while below capacity. With 2 records held,
		// index 2 is accepted; 1 and 3 are rejected. The count rises before the data is copied.
		if (recordIndex == recordsCount && recordIndex < capacity) {
			recordsCount++;
		} else {
			throw new IllegalArgumentException("This is an append-only record block that can only start writing at the index following the last record currently held. " +
					"Cannot add a record at index " + recordIndex + " while it should be written at index " + recordsCount + 
					". Max capacity is " + capacity);
		}
	}

	@Override
	public void writeComplete(int recordIndex) {
		// Nothing to do here as the record is complete after writeStarted has been called.
	}

	/**
	 * Appends the input record at the back of the block. Calling this method is equivalent to calling {@link #copy(IByteRecord, int)} with the desired record to copy and recordIndex just after the last record currently
	 * held by this block.
	 *
	 * @param record - record to be appended
	 */
	public void append(IByteRecord record) {
		// Appending at recordsCount always passes the writeStarted check unless the block is full.
		copy(record, recordsCount);
	}

	@Override
	public int size() {
		return recordsCount;
	}
}
