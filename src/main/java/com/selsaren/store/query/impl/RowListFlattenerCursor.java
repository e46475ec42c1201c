package com.selsaren.store.query.impl;

import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.record.impl.RecordBlock;

/**
 * This class flatten a row iterator.
 */
public class RowListFlattenerCursor extends ACursor {

	/** Current row iterator. */
	protected final BatchRecordIterator batchIterator;

	/** Record format. */
	protected final IRecordFormat format;

	/** Current row. */
	protected int currentRow;

	/** Current record. */
	protected IRecordReader currentRecord;

	/**
	 * Constructor.
	 *
	 * @param rowsIterator List of rows to flatten.
	 * @param format Record format.
	 * @param flattener Flattener of the rows.
	 */
	public RowListFlattenerCursor(final IRowsIterator rowsIterator,
									final IRecordFormat format,
									final IRecordFlattener flattener) {
		this.format = format;
		// Batch size is at most 16 and shrinks to the row count when fewer rows exist, e.g. 5 rows
		// give a batch of 5 and no rows give 0.
		final int batchSize = rowsIterator.size(16);
		this.batchIterator = new BatchRecordIterator(flattener, format, rowsIterator, batchSize);
		// Leaves currentRow at -1, so getRecord and getCurrentRow throw until next has been
		// called.
		rewind();
	}

	@Override
	public int transfer(
			IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
			final int[] rowsBuffer,
			final int maxRows) {
		final BatchRecordIterator batchIter = batchIterator;
		final IRowsIterator rowsList = batchIterator.rows;
		// Rows already flattened in the current batch go out first and are consumed, so a later
		// next does not return them again.
		int numRowsToPrefetch = batchIter.transferBatchedRows(rowsBuffer, maxRows);
		// rowsBuffer must hold at least maxRows entries; fresh rows are pulled directly from the
		// source until the buffer is full.
		while (rowsList.hasNextRow() && numRowsToPrefetch < maxRows) {
			rowsBuffer[numRowsToPrefetch++] = rowsList.nextRow();
		}
		// Leftover batch rows and fresh rows are flattened together into recordsBuffer in one
		// call.
		batchIterator.conditionflattener.flatten(rowsBuffer, numRowsToPrefetch, recordsBuffer);
		return numRowsToPrefetch;
	}

	@Override
	public IRecordReader getRecord() {
		ensureNext();
		return this.currentRecord;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public boolean hasNext() {
		return this.batchIterator.hasNext();
	}

	@Override
	public void rewind() {
		this.currentRow = -1;
		this.batchIterator.rewind();
	}

	@Override
	public int getCurrentRow() {
		ensureNext();
		return this.currentRow;
	}


	protected void ensureNext() {
		if (this.currentRow == -1) {
			throw new IllegalStateException("next should have been called");
		}
	}


	@Override
	public boolean next() {
		if (hasNext()) {
			// The batch iterator must advance before its position is read, or the previous row
			// would be reported.
			this.currentRecord = this.batchIterator.next();
			this.currentRow = this.batchIterator.getCurrentRow();
			return true;
		}
		return false;
	}

	@Override
	public void close() {
		// Nothing to do
	}

	/**
	 * Row batch iterator, useful to scan blocks of rows.
	 */
	public static class BatchRecordIterator extends ABatchRecordIterator {

		public BatchRecordIterator(IRecordFlattener flattener, IRecordFormat recordFormat, IRowsIterator rows, int batch) {
			super(flattener, recordFormat, rows, batch);
		}

		@Override
		public IRecordReader next() {
			// After a rewind, the sentinel position makes this false, so the first call always
			// loads a batch.
			if (!hasNextInBatch()) {
				// No more elements in the current block, fill the next one
				flushNextBatch();
			}
			// Callers must check hasNext first: an empty batch leaves no record at position 0.
			return nextFromBatch();
		}

		protected IRecordReader nextFromBatch() {
			this.currentPosition++;
			return this.blockFull.getRecord(this.currentPosition);
		}

		public boolean hasNext() {
			return hasNextInBatch() || this.rows.hasNextRow();
		}

		protected boolean hasNextInBatch() {
			// A position of -1 means no record of the batch has been read; the last valid slot is
			// currentBatchSize - 1.
			return this.currentPosition < this.currentBatchSize - 1;
		}

		@Override
		protected void flattenCondition() {
			this.conditionflattener.flatten(this.rowBatch, this.currentBatchSize, this.blockFull);
		}

		@Override
		protected boolean flattenRead() {
			return this.currentBatchSize > 0;
		}

		public int transferBatchedRows(final int[] rowBuffer, final int maxRows) {
			int count = 0;
			// Advances the same position that next uses, so each batched row is handed out once.
			while (count < maxRows && hasNextInBatch()) {
				this.currentPosition++;
				rowBuffer[count++] = this.getCurrentRow();
			}
			return count;
		}
	}

	/**
	 * Row batch iterator, useful to scan blocks of rows.
	 */
	public static abstract class ABatchRecordIterator {

		/** Iterator on the rows */
		protected final IRowsIterator rows;

		/** Size of a batch of rows. */
		protected final int batchSize;

		/** Selected rows. */
		protected final int[] rowBatch;

		/**
		 * The record block used to iterate over the records.
		 */
		protected final RecordBlock blockFull;

		/** The active block formatter. */
		protected final IRecordFlattener conditionflattener;

		/** Current iterator position in the {@link #blockFull} block. */
		protected int currentPosition;

		/**
		 * The size of the batch being iterated, might be less than the batch size
		 *  if this is the last batch.
		 */
		protected int currentBatchSize;

		protected ABatchRecordIterator(IRecordFlattener flattener, IRecordFormat recordFormat, IRowsIterator rows, int batch) {
			super();
			this.batchSize = batch;
			this.rowBatch = new int[batch];
			this.blockFull = new RecordBlock(recordFormat);
			this.rows = rows;
			this.conditionflattener = flattener;
			// Also rewinds the source rows, so construction restarts the source from its first
			// row.
			this.rewind();
		}

		/** Rewind the iterator. */
		public void rewind() {
			this.rows.rewind();
			// Sentinels: with size -1 and position Integer.MAX_VALUE, hasNextInBatch is false and
			// getCurrentRow and swapCurrentRecord are invalid until next loads a batch.
			this.currentBatchSize = -1;
			this.currentPosition = Integer.MAX_VALUE;
		}

		/**
		 * Swaps the current record with the provided one.
		 *
		 * The given reference will point to the swapped record afterward if any. So the given reference is expected to be a {@link IWritableRecord writable} whereas the one
		 * inside the iterator is expected to be a {@link IRecordReader reader} of this record format.
		 *
		 * @param recordToSwap the record to swap
		 * @return the previous record that was swapped, to allow for recycling.
		 */
		public IWritableRecord swapCurrentRecord(final IWritableRecord recordToSwap) {
			// Only valid after next has placed currentPosition on a loaded record.
			return this.blockFull.swap(this.currentPosition, recordToSwap);
		}

		/**
		 * Load the rows batch and flatten them if needed.
		 */
		protected boolean flushNextBatch() {
			int count = 0;
			// The last batch may be shorter than batchSize, or empty when the source is exhausted.
			while (count < this.batchSize) {
				if (this.rows.hasNextRow() == false) {
					break;
				}
				this.rowBatch[count] = this.rows.nextRow();
				count++;
			}

			this.currentBatchSize = count;

			// Flatten the block.
			flattenCondition();
			// Set after flattening so the first increment in nextFromBatch lands on slot 0.
			this.currentPosition = -1;
			return flattenRead();
		}

		/**
		 * @return Next record.
		 */
		public abstract IRecordReader next();

		protected abstract void flattenCondition();

		protected abstract boolean flattenRead();

		/**
		 * @return Current row.
		 */
		public int getCurrentRow() {
			return this.rowBatch[this.currentPosition];
		}
	}
}
