/*
 * Reads what one partition's transaction changed as record streams. The constructor turns the
 * partition update and the optional dropped partition into row collections, then wraps each
 * non-empty collection in a stream and leaves null for each empty one. Added and updated-new rows
 * use the added flattener, deleted and updated-old rows use the removed flattener, and dropped
 * rows use their own flattener. The getters return the streams built at construction, and close()
 * closes each non-null one.
 */
package com.selsaren.plan.impl;

import com.selsaren.plan.IDroppedRecordStream;
import com.selsaren.plan.IRecordStream;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IRecordSetVersion;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.flatten.impl.RecordFlattener;
import com.selsaren.trove.impl.QIntArrayList;
import com.selsaren.trove.impl.QIntLinkedList;
import com.syvirel.fwk.IPair;
import com.syvirel.fwk.impl.Pair;

import gnu.trove.TIntCollection;
import gnu.trove.iterator.TIntIterator;
import gnu.trove.list.TIntList;
import gnu.trove.procedure.TIntProcedure;

import java.util.Collection;
import java.util.List;
import java.util.NoSuchElementException;

public class IncrementalPartitionTransactionContentReader extends
		APartitionTransactionContentReader {

	public static final int BLOCK_SIZE = 1024;

	protected final IStorePartitionUpdate partitionUpdate;
	/**
	 * The left side is the int-array list handed to the dropped stream, and the right side is the
	 * partition version whose records are scanned into droppedRows; it is null when no partition
	 * was dropped.
	 */
	protected final IPair<List<int[]>, IStorePartitionVersion> droppedPartition;

	/**
	 * For a MergingStorePartitionUpdate these fields are views over the update's own collections.
	 * Otherwise they are fresh lists filled once by scanPartitionUpdate.
	 */
	protected final TIntCollection addedRows;
	protected final TIntCollection deletedRows;
	protected final TIntCollection updatedNewRows;
	protected final TIntCollection updatedOldRows;
	/**
	 * Every row of the dropped partition's records, in scan order; it is an empty list, not null,
	 * when there is no dropped partition.
	 */
	protected final TIntList droppedRows;

	protected final IRecordStream addedRecordsStream;
	protected final IRecordStream deletedRecordsStream;
	/**
	 * The left side streams the new rows of updates and the right side the old rows. Either side
	 * may be null, and the pair itself is null only when both are.
	 */
	protected final IPair<IRecordStream, IRecordStream> updatedRecordsStream;
	protected final IDroppedRecordStream droppedPartitionContentStream;

	public IncrementalPartitionTransactionContentReader(
			RecordFlattener addedRecordsFlattener,
			RecordFlattener removedRecordsFlattener,
			RecordFlattener droppedRecordsFlattener,
			int partitionId,
			int selectionId,
			IRecordFormat format,
			IStorePartitionUpdate partitionUpdate,
			IPair<List<int[]>, IStorePartitionVersion> droppedPartition) {
		super(partitionId, selectionId, format);
		this.partitionUpdate = partitionUpdate;
		this.droppedPartition = droppedPartition;

		// Setup the initial sets
		if (droppedPartition != null) {
			// droppedRows must be set before the streams are created, because an empty result
			// leaves the dropped stream null.
			this.droppedRows = scanDroppedPartition(droppedPartition
					.getRight().getRecords());
		} else {
			// No dropped partition
			this.droppedRows = new QIntArrayList();
		}

		if (partitionUpdate != null) {
			// A merging update exposes its collections directly, so no scan is needed. The update
			// map's keys become the new rows, its values become the old rows, and
			// getUpdatedByTarget is appended after both. Example: keys {4,6}, values {1,2} and
			// by-target {9} give new rows 4,6 then 9, and old rows 1,2 then 9.
			if (partitionUpdate instanceof MergingStorePartitionUpdate) {
				final MergingStorePartitionUpdate update = (MergingStorePartitionUpdate) partitionUpdate;
				this.addedRows = update.getAdded();
				this.deletedRows = update.getRemoved();
				this.updatedNewRows = new TwoCollectionsWrapper(
						update.getUpdate().keySet(),
						update.getUpdatedByTarget());
				this.updatedOldRows = new TwoCollectionsWrapper(update
						.getUpdate().valueCollection(),
						update.getUpdatedByTarget());
			} else {
				// Any other update is replayed once through its procedure to fill four new lists.
				this.addedRows = new QIntArrayList();
				this.deletedRows = new QIntArrayList();
				this.updatedNewRows = new QIntArrayList();
				this.updatedOldRows = new QIntArrayList();
				scanPartitionUpdate(partitionUpdate, addedRows, deletedRows,
						updatedNewRows, updatedOldRows);
			}
		} else {
			this.addedRows = new QIntArrayList();
			this.deletedRows = new QIntArrayList();
			this.updatedNewRows = new QIntArrayList();
			this.updatedOldRows = new QIntArrayList();
		}

		// Create the streams
		this.droppedPartitionContentStream = this.droppedRows.isEmpty() ? null
				: new IncrementalDroppedRecordsStream(droppedRecordsFlattener,
						this.droppedRows, this.droppedPartition.getLeft());
		// A stream exists only for a non-empty row set. The dropped stream built just above reads
		// droppedPartition.getLeft(), which is non-null whenever droppedRows is non-empty, because
		// droppedRows is filled only from a non-null droppedPartition.
		this.addedRecordsStream = addedRows.isEmpty() ? null
				: new IncrementalRecordsStream(addedRecordsFlattener, addedRows);
		this.deletedRecordsStream = deletedRows.isEmpty() ? null
				: new IncrementalRecordsStream(removedRecordsFlattener,
						deletedRows);

		// The update streams reuse the added and removed flatteners, so an update's new rows are
		// flattened like added rows and its old rows like deleted ones.
		final IncrementalRecordsStream updatedNewRecordsStream = updatedNewRows
				.isEmpty() ? null : new IncrementalRecordsStream(
				addedRecordsFlattener, updatedNewRows);
		final IncrementalRecordsStream updatedOldRecordsStream = updatedOldRows
				.isEmpty() ? null : new IncrementalRecordsStream(
				removedRecordsFlattener, updatedOldRows);

		this.updatedRecordsStream = updatedNewRecordsStream == null
				&& updatedOldRecordsStream == null ? null : new Pair<IRecordStream, IRecordStream>(updatedNewRecordsStream,
						updatedOldRecordsStream);
	}

	@Override
	protected int getDefaultBlockSize() {
		return BLOCK_SIZE;
	}

	/**
	 * @return all rows contained in the dropped partition
	 */
	protected static TIntList scanDroppedPartition(
			final IRecordSetVersion droppedViewRecords) {
		final TIntList result = new QIntLinkedList(Integer.MIN_VALUE);
		// Scan the records
		droppedViewRecords.scan(new IRecordProcedure() {

			@Override
			public boolean process(int row, IRecordReader record) {
				result.add(row);
				return true;
			}
		});
		return result;
	}

	/**
	 * Consumes the given partition update and feeds the given row collections
	 */
	protected void scanPartitionUpdate(
			IStorePartitionUpdate partitionUpdate,
			final TIntCollection addedRows,
			final TIntCollection deletedRows,
			final TIntCollection updatedNewRows,
			final TIntCollection updatedOldRows) {
		// Each callback appends to the collections passed in, so rows are stored in the order the
		// update reports them. An updated record puts its new row and its old row at the same
		// index of updatedNewRows and updatedOldRows, which keeps the two lists aligned.
		partitionUpdate.execute(new IStorePartitionUpdate.IProcedure() {

			@Override
			public void recordAdded(int row) {
				addedRows.add(row);
			}

			@Override
			public void recordDeleted(int row) {
				deletedRows.add(row);
			}

			@Override
			public void recordUpdated(int deletedRow, int addedRow) {
				updatedNewRows.add(addedRow);
				updatedOldRows.add(deletedRow);
			}

			@Override
			public void complete() {
				// Nothing to do
			}
		});
	}

	@Override
	public IRecordStream getAddedRecordsStream() {
		return this.addedRecordsStream;
	}

	@Override
	public IRecordStream getDeletedRecordsStream() {
		return this.deletedRecordsStream;
	}

	@Override
	public IPair<IRecordStream, IRecordStream> getUpdatedRecordsStreams() {
		return this.updatedRecordsStream;
	}

	@Override
	public IDroppedRecordStream getDroppedContentStream() {
		return this.droppedPartitionContentStream;
	}

	@Override
	public void close() {
		// Each stream is closed only if it was created. The updated pair may hold one null side,
		// so each side is checked on its own.
		if (this.addedRecordsStream != null) {
			this.addedRecordsStream.close();
		}
		if (this.deletedRecordsStream != null) {
			this.deletedRecordsStream.close();
		}
		if (this.droppedPartitionContentStream != null) {
			this.droppedPartitionContentStream.close();
		}
		if (this.updatedRecordsStream != null
				&& this.updatedRecordsStream.getLeft() != null) {
			this.updatedRecordsStream.getLeft().close();
		}
		if (this.updatedRecordsStream != null
				&& this.updatedRecordsStream.getRight() != null) {
			this.updatedRecordsStream.getRight().close();
		}
	}

	/**
	 * A read-only concatenation of two int collections that iterates all of the first, then all of
	 * the second, without copying either. size() adds the two sizes, so a value held by both is
	 * counted twice, just as the iterator returns it twice; sizes 2 and 1 give 3.
	 */
	protected static class TwoCollectionsWrapper extends
			IteratorReadOnlyCollection {

		protected final TIntCollection firstCollection;
		protected final TIntCollection secondCollection;

		public TwoCollectionsWrapper(final TIntCollection firstCollection,
				final TIntCollection secondCollection) {
			super();
			this.firstCollection = firstCollection;
			this.secondCollection = secondCollection;
		}

		@Override
		public TIntIterator iterator() {
			return new TwoIteratorsWrapper(firstCollection.iterator(),
					secondCollection.iterator());
		}

		@Override
		public int size() {
			return this.firstCollection.size() + this.secondCollection.size();
		}
		
		@Override
		public boolean isEmpty() {
			// This is true only when both collections are empty, and that decides whether the
			// constructor creates an update stream.
			return this.firstCollection.isEmpty() && this.secondCollection.isEmpty();
		}

	}

	/**
	 * next() drains first before touching second. hasNext() stays true while either iterator has
	 * elements, and next() throws NoSuchElementException once both are exhausted.
	 */
	protected static class TwoIteratorsWrapper implements TIntIterator {

		protected final TIntIterator first;
		protected final TIntIterator second;

		public TwoIteratorsWrapper(TIntIterator first, TIntIterator second) {
			super();
			this.first = first;
			this.second = second;
		}

		@Override
		public boolean hasNext() {
			return first.hasNext() || second.hasNext();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException();
		}

		@Override
		public int next() {
			if (first.hasNext()) {
				return first.next();
			} else if (second.hasNext()) {
				return second.next();
			} else {
				throw new NoSuchElementException();
			}
		}

	}

	/**
	 * The base for views that leave iterator(), size() and isEmpty() to subclasses. Every other
	 * TIntCollection method, including forEach and getNoEntryValue, throws
	 * UnsupportedOperationException. The return after each throwUnsupp() call is never reached,
	 * but the compiler needs it because it cannot tell that the helper always throws.
	 */
	protected abstract static class IteratorReadOnlyCollection implements
			TIntCollection {

		protected IteratorReadOnlyCollection() {
			super();
		}

		@Override
		public boolean contains(int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public int[] toArray() {
			throwUnsupp();
			return null;
		}

		@Override
		public int[] toArray(int[] dest) {
			throwUnsupp();
			return null;
		}

		@Override
		public boolean add(int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean remove(int entry) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean containsAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(Collection<? extends Integer> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean addAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean retainAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(Collection<?> collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(TIntCollection collection) {
			throwUnsupp();
			return false;
		}

		@Override
		public boolean removeAll(int[] array) {
			throwUnsupp();
			return false;
		}

		@Override
		public void clear() {
			throwUnsupp();
		}

		@Override
		public boolean forEach(TIntProcedure procedure) {
			throwUnsupp();
			return false;
		}

		@Override
		public int getNoEntryValue() {
			throwUnsupp();
			return -1;
		}

		protected void throwUnsupp() {
			throw new UnsupportedOperationException();
		}

	}
}
