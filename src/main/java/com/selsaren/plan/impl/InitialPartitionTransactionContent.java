/*
 * Describes the initial content of one partition as added records: either all its records, or only
 * those matched by an optional condition query. createReader builds a row cursor over the view's
 * partition and pairs it with the flattener built in the constructor. createPublishTask returns a
 * completer that is registered as pending on the parent. That completer creates a reader, pushes
 * the added records to each listener block by block through a completer chain, and closes the
 * reader on normal or exceptional completion.
 */
package com.selsaren.plan.impl;

import com.ixdaro.store.IDatastoreView;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.impl.CompleterChain;
import com.selsaren.concurrent.impl.ICompleterChain;
import com.selsaren.plan.IPartitionTransactionContentReader;
import com.selsaren.plan.IRecordStream;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.query.ICompiledQuery;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordSetRowsIterator;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;

import java.util.Collection;
import java.util.Iterator;
import java.util.concurrent.CountedCompleter;

public class InitialPartitionTransactionContent extends APartitionTransactionContent {

	/** The new version of the view */
	protected final IDatastoreView newView;
	/** The condition query, null if none */
	protected final ICompiledQuery conditionQuery;
	/** The flattener for this content */
	protected final RecordFlattener flattener;
	
	public InitialPartitionTransactionContent(
			IDatastoreView newView,
			String storeName,
			int partitionId,
			int selectionId,
			ICompiledQuery conditionQuery,
			int[] flatteningInstructions,
			IRecordFormat format, IMixedWorkloadPool partitionPool) {
		super(storeName, partitionId, selectionId, format, partitionPool);
		this.newView = newView;
		this.conditionQuery = conditionQuery;
		// Built once and shared by every reader this content creates.
		this.flattener = RecordFlattener.forPartition(newView, storeName, partitionId, flatteningInstructions, format);
	}

	@Override
	public IPartitionTransactionContentReader createReader() {
		
		final IRecordSetView records = this.newView.getPartition(storeName, partitionId).getRecords();
		
		final ICursor rowsCursor;
		// With a condition, only the query's matching rows are read; otherwise every row of the
		// partition's records is visited.
		if(this.conditionQuery != null) {
			rowsCursor = this.conditionQuery.runOnPartition(this.newView, this.partitionId);
		} else {
			rowsCursor = new FullPartitionCursor(records);
		}
		return new InitialPartitionTransactionContentReader(this.flattener, records, rowsCursor, this.format, this.selectionId, this.partitionId);
	}

	@Override
	public CountedCompleter<Void> createPublishTask(final Collection<? extends IAsyncCompositeSelectionListener> listeners, final CountedCompleter<?> parent) {
		// Register the task as pending task on the parent
		parent.addToPendingCount(1);
		
		// The pending count is raised before the task is returned, so the parent cannot complete
		// before this child does.
		return new CancellableCountedCompleter<Void>(parent) {
			
			private static final long serialVersionUID = 60001L;
			// Set in computeSafely and closed by the completion handlers; it stays null if a
			// failure happens before createReader returns.
			IPartitionTransactionContentReader reader;
			
			@Override
			protected void computeSafely() {
				this.reader = InitialPartitionTransactionContent.this.createReader();
				final IRecordStream addedRecordsStream = this.reader.getAddedRecordsStream();
				if(addedRecordsStream != null) {
					// Each loop iteration fills one buffer from the stream. When rows arrive, each
					// listener is notified with the same buffer and the iteration's completer, and
					// the loop continues. A transfer of zero rows ends the loop.
					final CountedCompleter<?> chain = CompleterChain.from(this).doWhile(new ICompleterChain.ICompleterWhileLoop() {
						
						// Kept so that it is handed back to reuseOrCreateRecordBuffer, together
						// with the reader, on the next iteration.
						private IWritableRecordBlock<IRecordReader> recordsBuffer;
						
						@Override
						public boolean runIteration(CancellableCountedCompleterWithChildren<?> completer) {
							final IWritableRecordBlock<IRecordReader> buffer = APartitionTransactionContent.reuseOrCreateRecordBuffer(reader, recordsBuffer);
							this.recordsBuffer = buffer;
							if(addedRecordsStream.transfer(buffer) > 0) {
								for(final IAsyncCompositeSelectionListener listener : listeners) {
									listener.recordsAddedAsync(
											InitialPartitionTransactionContent.this.getSelectionId(),
											InitialPartitionTransactionContent.this.getPartitionId(),
											buffer,
											completer);
								}
								return true;
							} else {
								return false;
							}
						}
					}).buildChain();
					// Adds a pending count for the chain before starting it, so this task cannot
					// complete before the chain does.
					addToPendingCount(1);
					chain.compute();
				}
			}
			
			@Override
			protected void onRegularCompletion(CountedCompleter<?> caller)
					throws Throwable {
				// Close the reader
				this.reader.close();
				// Relies on computeSafely having assigned the reader, which is the first thing it
				// does.
				super.onRegularCompletion(caller);
			}
			
			@Override
			public boolean onExceptionalCompletion(Throwable ex,
					CountedCompleter<?> caller) {
				// Close the reader even if an error occurred
				if(this.reader != null) {
					this.reader.close();
				}
				return super.onExceptionalCompletion(ex, caller);
			}
		};
	}
	
	/**
	 * Adapts a full row iteration over a record set to ICursor. Only hasNext, next, getCurrentRow
	 * and close work; the other methods throw UnsupportedOperationException.
	 */
	protected static class FullPartitionCursor extends RecordSetRowsIterator implements ICursor {

		/**
		 * Stays -1 until the first successful next(), and keeps the last row once iteration ends.
		 */
		protected int currentRow = -1;
		
		public FullPartitionCursor(IRecordSetView records) {
			super(records);
		}

		@Override
		public boolean hasNext() {
			return hasNextRow();
		}

		@Override
		public boolean next() {
			// At the end this returns false and leaves currentRow unchanged.
			if(hasNextRow()) {
				this.currentRow = nextRow();
				return true;
			} else {
				return false;
			}
		}

		@Override
		public int getCurrentRow() {
			return this.currentRow;
		}

		@Override
		public IRecordFormat getRecordFormat() {
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecordReader getRecord() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int transfer(
				IWritableRecordBlock<? extends IRecordReader> recordsBuffer,
				int[] rowsBuffer,
				int maxRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public Iterator<IRecordReader> iterator() {
			throw new UnsupportedOperationException();
		}

		@Override
		public void close() {
			// Nothing to do
		}
	}

}
