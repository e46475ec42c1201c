package com.selsaren.store.record.impl;

import com.ixdaro.chunks.cells.IReadableArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableArrayCursor;
import com.selsaren.chunk.IArray;
import com.selsaren.column.IColumnarTable;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import gnu.trove.list.array.TIntArrayList;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * A record block with a subset of records. The ordering of the subset follow the given lexicographical order of the valid records.
 */
public class FilteredRecordBlock<RecordT extends IRecordReader> extends ARecordBlock<RecordT> {

	/** The block with the records which pass the filter. */
	protected final IRecordBlock<RecordT> records;
	/** Array with the indexes of the valid records. */
	protected final TIntArrayList validRecords;

	/**
	 * Creates a new filtered record block.
	 *
	 * @param records the block with the records which pass the filter
	 * @param validRecords Array with the indexes of the valid records
	 *
	 * @return the filtered block
	 */
	public static <RecordT extends IRecordReader> FilteredRecordBlock<RecordT> create(
			final IRecordBlock<RecordT> records,
			final TIntArrayList validRecords) {

		// This always returns the columnar subclass, whose constructor casts the records to
		// IColumnarTable, so a non-columnar block fails here.
		return new FilteredColumnarRecordBlock<>(records, validRecords);
	}

	/**
	 * Constructor.
	 *
	 * @param records the block with the records which pass the filter
	 * @param validRecords Array with the indexes of the valid records
	 */
	protected FilteredRecordBlock(final IRecordBlock<RecordT> records, final TIntArrayList validRecords) {
		this.records = records;
		this.validRecords = validRecords;
	}

	@Override
	public int size() {
		return this.validRecords.size();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.records.getRecordFormat();
	}

	@Override
	public boolean isNull(final int row, final int column) {
		// The row must be below size(); getQuick does not check it against the list size. The same
		// rule applies to every read below.
		return this.records.isNull(this.validRecords.getQuick(row), column);
	}

	@Override
	public Object read(final int row, final int column) {
		return this.records.read(this.validRecords.getQuick(row), column);
	}

	@Override
	public boolean readBoolean(final int row, final int column) {
		return this.records.readBoolean(this.validRecords.getQuick(row), column);
	}

	@Override
	public int readInt(final int row, final int column) {
		return this.records.readInt(this.validRecords.getQuick(row), column);
	}

	@Override
	public long readLong(final int row, final int column) {
		return this.records.readLong(this.validRecords.getQuick(row), column);
	}

	@Override
	public double readDouble(final int row, final int column) {
		return this.records.readDouble(this.validRecords.getQuick(row), column);
	}

	@Override
	public float readFloat(final int row, final int column) {
		return this.records.readFloat(this.validRecords.getQuick(row), column);
	}

	@Override
	public Iterator<RecordT> iterator() {
		return new FilteredIterator();
	}

	/**
	 * Iterator over the filtered records of the block, following the order of the valid records Array.
	 *
	 */
	protected class FilteredIterator implements Iterator<RecordT> {

		/** The underlying iterator of all the records. */
		protected final Iterator<RecordT> underlyingIt = FilteredRecordBlock.this.records.iterator();
		/**
		 * Starts at -1 so the first pre-increment lands on index 0.
		 */
		protected int underlyingRecordIdx = -1;
		protected int validRecordIdx = -1;

		@Override
		public boolean hasNext() {
			final TIntArrayList validRecords = FilteredRecordBlock.this.validRecords;
			// Stops at the first valid index past the end of the block, so trailing out-of-range
			// indexes are silently skipped.
			return this.validRecordIdx + 1 < validRecords.size()
					&& validRecords.getQuick(this.validRecordIdx + 1) < FilteredRecordBlock.this.records.size();
		}

		@Override
		public RecordT next() {
			final Iterator<RecordT> underlyingIt = this.underlyingIt;
			final TIntArrayList validRecords = FilteredRecordBlock.this.validRecords;
			if (++this.validRecordIdx >= validRecords.size()) {
				throw new NoSuchElementException();
			}

			final int targetNextUnderlyingIdx = validRecords.getQuick(this.validRecordIdx);

			if (targetNextUnderlyingIdx >= FilteredRecordBlock.this.records.size()) {
				throw new NoSuchElementException();
			}

			// The underlying iterator only moves forward. Valid indexes must therefore be strictly
			// increasing: a repeated or smaller index scans to the end and reaches the
			// IllegalStateException.
			while (underlyingIt.hasNext()) {
				final RecordT rec = underlyingIt.next();
				if (++this.underlyingRecordIdx == targetNextUnderlyingIdx) {
					return rec;
				}
			}
			throw new IllegalStateException();
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("This is a read-only filtered view");
		}
	}

	@Override
	public boolean isImmutable() {
		// Always reports immutable, whatever the state of the underlying block.
		return true;
	}

	@Override
	public void markImmutable() {
		this.records.markImmutable();
	}

	/**
	 * Filtered block which extends an underlying columnar Block.
	 *
	 */
	protected static class FilteredColumnarRecordBlock<RecordT extends IRecordReader> extends FilteredRecordBlock<RecordT> implements IColumnarTable {
		/**
		 * Underlying block, seen as a columnar table.
		 */
		protected final IColumnarTable underlyingTable;

		/**
		 * Constructor.
		 *
		 * @param records the block with the records which pass the filter
		 * @param validRecords Array with the indexes of the valid records
		 */
		public FilteredColumnarRecordBlock(final IRecordBlock<RecordT> records, final TIntArrayList validRecords) {
			super(records, validRecords);
			this.underlyingTable = (IColumnarTable) records;
		}

		@Override
		public List<String> getColumnNames() {
			return this.underlyingTable.getColumnNames();
		}

		@Override
		public int getColumnIndex(final String columnName) {
			return this.underlyingTable.getColumnIndex(columnName);
		}

		@Override
		public IArray getColumn(final int columnIndex) {
			// A new wrapper is created on each call; its positions are filtered rows.
			return new FilteredArray(this.underlyingTable.getColumn(columnIndex));
		}

		/**
		 * Filtered array, reading the underlying array at the positions of the valid records.
		 *
		 */
		protected class FilteredArray implements IArray {

			protected final IArray underlyingArray;

			public FilteredArray(final IArray array) {
				this.underlyingArray = array;
			}

			@Override
			public boolean isNull(final int position) {
				// Uses the bounds-checked get(), so a position at or past the filtered size throws
				// here.
				return this.underlyingArray.isNull(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public Object read(final int position) {
				return this.underlyingArray.read(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public boolean readBoolean(final int position) {
				return this.underlyingArray.readBoolean(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public int readInt(final int position) {
				return this.underlyingArray.readInt(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public long readLong(final int position) {
				return this.underlyingArray.readLong(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public double readDouble(final int position) {
				return this.underlyingArray.readDouble(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public float readFloat(final int position) {
				return this.underlyingArray.readFloat(FilteredColumnarRecordBlock.this.validRecords.get(position));
			}

			@Override
			public IReadableArrayCursor createArrayCursor() {
				return new ReadableArrayCursor(this.underlyingArray) {

					@Override
					public void moveToPosition(final int position) {
						// Cursor positions are filtered rows, translated to underlying rows before
						// moving.
						super.moveToPosition(FilteredColumnarRecordBlock.this.validRecords.get(position));
					}
				};
			}
		}
	}
}
