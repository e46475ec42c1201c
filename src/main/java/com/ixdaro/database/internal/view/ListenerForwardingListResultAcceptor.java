package com.ixdaro.database.internal.view;

import com.ixdaro.database.api.query.IPartitionedResultAcceptor;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.store.impl.ChunkSetRecordBlock;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.Records;

import java.util.concurrent.CountedCompleter;

/**
 * Streams each cursor to the listener in chunks bounded by the buffer capacity, as a chain of
 * asynchronous iterations under one cancellable parent task.
 */
public class ListenerForwardingListResultAcceptor implements IPartitionedResultAcceptor {

	private final StreamingViewId streamId;

	private final IAsyncCompositeViewListener.IAsyncListViewListener listener;

	private final CancellableCountedCompleterWithChildren<?> parentTask;

	private final int chunkSize;

	public ListenerForwardingListResultAcceptor(
			StreamingViewId streamId,
			IAsyncCompositeViewListener.IAsyncListViewListener listener,
			int chunkSize, CancellableCountedCompleterWithChildren<?> parentTask) {
		this.streamId = streamId;
		this.listener = listener;
		this.chunkSize = chunkSize;
		this.parentTask = parentTask;
	}

	@Override
	public boolean acceptBatchResults() {
		return true;
	}

	@Override
	public void onResult(final int plugIndex, ICursor result) {
		// An empty cursor builds no chain and leaves the pending count untouched, so the listener
		// gets no call for it.
		if (hasSomethingToRead(result)) {
			final CountedCompleter<?> chain = CompleterChain
					.from(this.parentTask)
					.doWhile(new ICompleterChain.ICompleterWhileLoop() {
						// Reuse the same buffer between iterations.
						private IWritableRecordBlock<IRecordReader> recordsBuffer;

						@Override
						public boolean runIteration(
								CancellableCountedCompleterWithChildren<?> nextPartialTransferTaskBuilder) {

							recordsBuffer = reuseOrCreateRecordBuffer(result, recordsBuffer);

							final int readRecordsNumber = transfer(result, recordsBuffer);

							// A zero count means the cursor is drained and returning false ends
							// the loop; each non-empty chunk goes to the listener with the task
							// for the next iteration.
							if (readRecordsNumber > 0) {
								listener.recordsAddedAsync(
										streamId,
										plugIndex,
										recordsBuffer,
										nextPartialTransferTaskBuilder);
								return true;
							}

							return false;
						}
					})
					.buildChain();
			// Incremented before compute() so the parent's pending count already covers the chain
			// when it starts, even if it finishes at once.
			this.parentTask.addToPendingCount(1);
			// Runs the first iteration on the calling thread.
			chain.compute();
		}
	}

	@Override
	public void complete() {
		// Nothing to do (the forwarding tasks to the listener is asynchronous).
	}

	@Override
	public void completeExceptionally(Throwable ex) {
		// Fail asap if one of the queries fails.
		this.parentTask.cancel(ex);
	}

	private static boolean hasSomethingToRead(ICursor cursor) {
		return cursor.hasNext();
	}

	private IWritableRecordBlock<IRecordReader> reuseOrCreateRecordBuffer(
			ICursor cursor,
			IWritableRecordBlock<IRecordReader> recordsBuffer) {
		// A block that has become immutable cannot be cleared and refilled, so a new one with
		// chunkSize is allocated instead.
		if (recordsBuffer == null || recordsBuffer.isImmutable()) {
			return new ChunkSetRecordBlock(cursor.getRecordFormat(), this.chunkSize);
		} else {
			recordsBuffer.clear();
			return recordsBuffer;
		}
	}

	/**
	 * Transfers data from a cursor to an online transaction result.
	 *
	 * @param data            the cursor to read from
	 * @param onlineResult    the online transaction result to write into
	 */
	private static int transfer(ICursor data, IWritableRecordBlock<? extends IRecordReader> onlineResult) {
		int readRecordsNumber = 0;
		if (hasSomethingToRead(data)) {
			// Do the transfer only if there is some data to add.
			readRecordsNumber = doTransfer(data, onlineResult);
		}
		return readRecordsNumber;
	}

	private static int doTransfer(
			final ICursor data,
			final IWritableRecordBlock<? extends IRecordReader> onlineResult
	) {
		final WritableRecordBlockRowWriter rowWriter = createRowWriter(onlineResult);
		int row = 0;
		// For example, capacity 1000 and 2500 remaining records give chunks of 1000, 1000 and 500,
		// then a 0 that ends the loop.
		final int end = onlineResult.getCapacity();
		// The capacity check must come before data.next(); the other order would advance the
		// cursor past a record that is never written.
		while (row < end && data.next()) {
			rowWriter.moveToRow(row);
			Records.transfer(data.getRecord(), rowWriter);
			row++;
		}
		// Equals the number of records written in this chunk.
		return row;
	}

	/**
	 * Creates a row writer for the given block.
	 *
	 * @param userBlock the block where to write
	 * @return a row writer
	 */
	private static WritableRecordBlockRowWriter createRowWriter(final IWritableRecordBlock<? extends IRecordReader> userBlock) {
		return new WritableRecordBlockRowWriter(userBlock);
	}

	/**
	 * Simple writer to write to a block row by row.
	 *
	 */
	private static class WritableRecordBlockRowWriter implements IRecordAcceptor {

		/**
		 * The block to write into.
		 */
		private final IWritableRecordBlock<? extends IRecordReader> block;

		/**
		 * The current row.
		 */
		private int row = 0;

		/**
		 * Move to the specified row.
		 *
		 * @param row the row to move to
		 */
		public void moveToRow(final int row) {
			// Every field write targets the row set here, so it must be set before each
			// Records.transfer call.
			this.row = row;
		}

		@Override
		public void transferStarted(final int recordLength) {
			// Rejects records whose field count differs from the block's format, e.g. a 5-field
			// record into a 4-field block.
			final int expectedSize = this.block.getRecordFormat().getFieldCount();
			if (recordLength != expectedSize) {
				throw new IllegalStateException(
					String.format(
						"Transferring a record with incompatible size: %d (actual) != %d (expected)",
							recordLength, expectedSize));
			}
		}

		@Override
		public void transferComplete() {
			// Marks the current row as fully written in the block.
			this.block.writeComplete(this.row);
		}

		@Override
		public void write(final int fieldIndex, final Object value) {
			this.block.write(this.row, fieldIndex, value);
		}

		@Override
		public void writeBoolean(final int fieldIndex, final boolean value) {
			this.block.writeBoolean(this.row, fieldIndex, value);
		}

		@Override
		public void writeInt(final int fieldIndex, final int value) {
			this.block.writeInt(this.row, fieldIndex, value);
		}

		@Override
		public void writeLong(final int fieldIndex, final long value) {
			this.block.writeLong(this.row, fieldIndex, value);
		}

		@Override
		public void writeFloat(final int fieldIndex, final float value) {
			this.block.writeFloat(this.row, fieldIndex, value);
		}

		@Override
		public void writeDouble(final int fieldIndex, final double value) {
			this.block.writeDouble(this.row, fieldIndex, value);
		}


		/**
		 * Constructor.
		 *
		 * @param block the block to write into
		 */
		public WritableRecordBlockRowWriter(final IWritableRecordBlock<? extends IRecordReader> block) {
			this.block = block;
		}

		/**
		 * Get the row.
		 *
		 * @return the row
		 */
		public int getRow() {
			return this.row;
		}

	}
}
