package com.selsaren.plan.impl;

import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.IRecordFlattener;
import com.selsaren.trove.impl.QIntArrayList;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;

import java.util.NoSuchElementException;

/**
 * Record stream that transfers the rows of a trove collection.
 * <p>
 * The number of rows to transfer is known upfront, from the size of the collection.
 */
public class IncrementalRecordsStream extends ARecordsStream {

	protected RowsBlockCursor validRows;

	public IncrementalRecordsStream(IRecordFlattener recordFlattener,
			TIntCollection validRows) {
		super(recordFlattener);
		this.validRows = new RowsBlockCursor(validRows);
	}

	@Override
	public boolean hasSomethingToRead() {
		// True while the underlying iterator has more rows.
		return validRows.remaining();
	}

	@Override
	protected synchronized int doTransfer(IWritableRecordBlock<? extends IRecordReader> recordsBuffer) {
		// Sends at most one buffer's capacity per call. With 2500 rows left and a capacity of
		// 1024, successive calls send 1024, 1024, then 452 rows.
		final int numberOfRowsToTransfer = Math.min(validRows.remainingSize(), recordsBuffer.getCapacity());
		final TIntList rowsToTransfer = validRows.sub(numberOfRowsToTransfer);

		// The row count is passed explicitly alongside the array of rows taken for this block.
		recordFlattener.flatten(rowsToTransfer.toArray(), numberOfRowsToTransfer, recordsBuffer);

		return numberOfRowsToTransfer;
	}

	/**
	 * Holds nothing to release.
	 */
	@Override
	public void close() {
	}

	/**
	 * Models a cursor into a {@link TIntCollection}.
	 * {@link RowsBlockCursor#sub(int)} returns the next block of elements.
	 * <p>
	 * {@link RowsBlockCursor#remaining()} and {@link RowsBlockCursor#remainingSize()} tell whether
	 * elements remain and how many (size minus the current position).
	 */
	public static class RowsBlockCursor {

		protected final TIntCollection underlyingList;
		protected final TIntIterator underlyingIterator;

		protected int currentPosition = 0;

		/**
		 * @param underlying
		 *            {@link TIntCollection} for which a cursor needs to be created
		 */
		public RowsBlockCursor(TIntCollection underlying) {
			super();
			this.underlyingList = underlying;
			this.underlyingIterator = underlying.iterator();
		}

		/**
		 * @param size
		 *            the number of elements to transfer (without checking for any bounds)
		 * @return the next size elements of the underlying collection
		 * @throws NoSuchElementException if fewer than size elements remain
		 */
		public synchronized TIntList sub(final int size) throws NoSuchElementException {
			final TIntList res = new QIntArrayList();
			for (int i = 0; i < size; i++) {
				// The position counts elements taken, so remainingSize is size minus position.
				// This holds only while the collection's size does not change during the cursor's
				// use.
				currentPosition++;
				res.add(underlyingIterator.next());
			}
			return res;
		}

		/**
		 * @return <tt>true</tt> if at least one element remains in the iteration.
		 */
		public boolean remaining() {
			return underlyingIterator.hasNext();
		}

		/**
		 * @return the number of elements remaining
		 */
		public int remainingSize() {
			return underlyingList.size() - currentPosition;
		}
	}

}
