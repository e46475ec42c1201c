/*
 * Filters rows, read in batches, by a compiled condition and shows each matching record through a
 * field mapping onto the read format. The nested batch iterator flattens a batch with the
 * condition instructions, evaluates the condition on each record and marks rejected rows with
 * Integer.MAX_VALUE; if any record matched, it then flattens the read fields, and its next() skips
 * the marked rows. The cursor looks one record ahead: hasNext() advances the iterator and records
 * nextRow, and next() takes over that record and row. rewind() resets both row markers to -1 and
 * rewinds the iterator, and the constructor calls it.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.IRowsIterator;
import com.selsaren.store.query.plan.condition.ICompiledConditionInstance;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.store.record.impl.RecordReaderMapper;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.record.impl.WritableRecordBlockAcceptor;

/**
 * Condition cursor doing a scan of unfiltered record to filter the records complying with the operand's condition.
 */
public class ConditionCursor extends ACursor {

	protected final ConditionBatchRecordIterator batchIterator;
	protected final IRecordFormat readFormat;
	protected final IRecordFormat fullFormat;
	protected final ICompiledConditionInstance condition;
	protected final RecordReaderMapper currentRecord;

	/**
	 * Row of the record last taken by next(), or -1 before any; when it differs from nextRow, a
	 * record found by hasNext() is still waiting for next().
	 */
	protected int currentRow;
	protected int nextRow;
	/**
	 * Spare record handed to the batch iterator on each next() in exchange for the matched one.
	 */
	protected IWritableRecord nextFulLRecord;

	/**
	 * Constructor.
	 */
	public ConditionCursor(IRowsIterator rows, IRecordFormat readFormat, IRecordFormat fullFormat, int[] fieldMapping, ICompiledConditionInstance condition, IRecordFlattener conditionFlattener, IRecordFlattener readFlattener) {
		final int batchSize = rows.size(16);
		this.batchIterator = new ConditionBatchRecordIterator(condition, conditionFlattener, readFlattener, fullFormat, rows, batchSize);

		this.fullFormat = fullFormat;
		this.readFormat = readFormat;
		this.condition = condition;
		this.currentRecord = new RecordReaderMapper(readFormat, fieldMapping);
		this.nextFulLRecord = fullFormat.newRecord();
		rewind();
	}

	@Override
	public void rewind() {
		this.nextRow = -1;
		this.currentRow = -1;
		this.batchIterator.rewind();
	}

	@Override
	public int transfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer, int[] rowsBuffer, int maxRows) {
		assert this.readFormat.equals(recordsBuffer.getRecordFormat());

		int transfered = 0;

		final IRecordAcceptor acceptor = new WritableRecordBlockAcceptor(recordsBuffer, 0);

		recordsBuffer.ensureCapacity(maxRows);

		// Copies matches into both buffers from index 0 and stops at maxRows or when no match is
		// left; with maxRows 3 and two matches remaining, it returns 2.
		while (transfered < maxRows && this.next()) {

			final int row = this.getCurrentRow();

			assert row != -1;
			Records.transfer(this.getRecord(), acceptor);
			rowsBuffer[transfered] = row;
			transfered++;
		}

		return transfered;
	}

	@Override
	public boolean hasNext() {
		// Makes repeated calls idempotent: a first call may set nextRow to 5 while currentRow is
		// 2, and a second call sees 2 != 5 and returns true without advancing, so row 5 is not
		// skipped.
		return this.currentRow != this.nextRow || this.doHasNext();
	}

	/**
	 * Unconditional search for next record satisfying the condition.
	 *
	 * @return {@code true} if such a records exists
	 */
	protected boolean doHasNext() {
		final ConditionBatchRecordIterator iter = this.batchIterator;
		final IRecordReader next = iter.next();
		if (next != null) {
			this.nextRow = iter.getCurrentRow();
			return true;
		}

		return false;
	}

	@Override
	public boolean next() {
		if (this.hasNext()) {
			// Gives the spare record to the iterator and keeps the record it returns, which the
			// mapper then reads.
			this.nextFulLRecord = this.batchIterator.swapCurrentRecord(this.nextFulLRecord);
			this.currentRecord.setUnderlying(this.nextFulLRecord);
			this.currentRow = this.nextRow;
			return true;
		}

		return false;
	}

	@Override
	public IRecordReader getRecord() {
		this.ensureNext();
		return this.currentRecord;
	}

	@Override
	public int getCurrentRow() {
		this.ensureNext();
		return this.currentRow;
	}

	/** Throws if the Cursor does not support a current row */
	protected void ensureNext() {
		// -1 means no next() has succeeded since the last rewind.
		if (this.currentRow == -1) {
			throw new IllegalStateException("next should have been called");
		}
	}

	@Override
	public void close() {
		// Nothing to do
	}

	protected static class ConditionBatchRecordIterator extends RowListFlattenerCursor.ABatchRecordIterator {

		protected final IRecordFlattener readFlattener;
		protected final ICompiledConditionInstance condition;

		protected int[][] currentRowStack;

		/** Constructor. */
		public ConditionBatchRecordIterator(ICompiledConditionInstance condition, IRecordFlattener conditionFlattener, IRecordFlattener readFlattener, IRecordFormat fullFormat, IRowsIterator rows, int batchSize) {
			super(conditionFlattener, fullFormat, rows, batchSize);
			this.readFlattener = readFlattener;
			this.condition = condition;
		}

		@Override
		public IRecordReader next() {
			while (true) {
				if (this.currentPosition < this.currentBatchSize - 1) {
					// Records left in the current batch.
					this.currentPosition++;

					// Rows rejected by flattenRead carry Integer.MAX_VALUE and are skipped here.
					if (Integer.MAX_VALUE != this.getCurrentRow()) {
						return this.blockFull.getRecord(this.currentPosition);
					}
				} else {
					// Try to flush the next batch.
					while (!this.flushNextBatch()) {
						// Either it succeeded.
						// Or there is not more rows to retrieve.
						if (!this.rows.hasNextRow()) {
							// Reached only when a batch could not be flushed and no rows remain; a
							// failed flush with rows left is retried.
							return null;
						}
					}
				}
			}
		}

		@Override
		protected void flattenCondition() {
			// Fills blockFull with the fields the condition needs; currentRowStack is passed back
			// in and reused for the next batch.
			this.currentRowStack = this.conditionflattener.flatten(this.rowBatch, this.currentBatchSize, this.blockFull, this.currentRowStack);
		}

		@Override
		protected boolean flattenRead() {
			// evaluate the conditions
			int idx = 0;
			int matched = 0;
			for (; idx < this.currentBatchSize; idx++) {
				final IRecordReader toEval = this.blockFull.getRecord(idx);
				if (this.condition.evaluate(toEval)) {
					matched++;
				} else {
					// The marker makes next() skip this position.
					this.rowBatch[idx] = Integer.MAX_VALUE;
				}
			}
			// If no record in the batch matches, it returns false, so the read flattening is
			// skipped and next() moves on to another batch.
			if (matched > 0) {
				this.readFlattener.flatten(this.rowBatch, idx, this.blockFull, this.currentRowStack);
				return true;
			}
			return false;
		}

	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.readFormat;
	}
}
