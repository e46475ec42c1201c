package com.selsaren.plan;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.syvirel.fwk.IPair;

/**
 *
 * API to read partition transaction content. Contains all the streams to the different parts of the partition content and
 * is able to create records buffers compatible with the record formats of each stream.
 *
 */
public interface IPartitionTransactionContentReader extends AutoCloseable {

	/** @return transaction Content stream for added records. */
	IRecordStream getAddedRecordsStream();

	/** @return transaction Content stream for deleted records. */
	IRecordStream getDeletedRecordsStream();

	/**
	 * @return transaction Content stream for updated records.
	 * In the pair the 1st element is the stream of the updated records and the 2nd is a stream of the values that
	 * have been overwritten.
	 */
	IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams();

	/**
	 * @return transaction Content stream for dropped records.
	 * In case records were dropped from the view using column conditions,
	 * and the columns were part of the column masks, non dropped records may have changed,
	 * so we stream them.
	 */
	IDroppedRecordStream getDroppedContentStream();

	/** Creates a record buffer able to streamed records into with the given room for records. */
	IWritableRecordBlock<IRecordReader> createRecordBlock(int maxNbRecord);

	/** Creates a record buffer able to streamed records into with the default room for records. */
	IWritableRecordBlock<IRecordReader> createRecordBlock();

	/** Closes this reader freeing potential resources hold by it. */
	@Override
	void close();

}
