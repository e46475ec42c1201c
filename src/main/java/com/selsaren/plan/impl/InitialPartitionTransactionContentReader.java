/*
 * Reads a partition's initial content through a single added-records stream, built from the row
 * cursor, flattener and record set given to the constructor. The deleted, updated and dropped
 * stream getters return null. The default block size is fixed, and close() closes the added
 * stream.
 */
package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.syvirel.fwk.IPair;

public class InitialPartitionTransactionContentReader extends APartitionTransactionContentReader {

	protected final IRecordStream addedRecordsStream;
	protected final int defaultBlockSize;
	
	public InitialPartitionTransactionContentReader(IRecordFlattener recordFlattener, IRecordSetView transactionRecords, ICursor rowsCursor, IRecordFormat format, int selectionId, int partitionId) {
		super(partitionId, selectionId, format);
		// 4 * 1024 = 4096, four times the incremental reader's BLOCK_SIZE.
		this.defaultBlockSize = 4 * 1024;

		// Create the records stream
		this.addedRecordsStream = new InitialRecordsStream(rowsCursor, recordFlattener, transactionRecords);
	}

	@Override
	protected int getDefaultBlockSize() {
		return this.defaultBlockSize;
	}
	
	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return null;
	}
	
	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return null;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return null;
	}

	@Override
	public void close() {
		if(this.addedRecordsStream != null) {
			this.addedRecordsStream.close();
		}
	}

}
