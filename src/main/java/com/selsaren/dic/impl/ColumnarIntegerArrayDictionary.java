package com.selsaren.dic.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.dic.IFixedLengthIntegerArrayDictionary;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.pool.ATasksPerNumaNode;
import com.selsaren.pool.impl.TasksPerNumaNode;
import com.selsaren.store.IChunkCreator;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.AColumnChunkSet;
import com.selsaren.store.impl.ChunkFactory;
import com.selsaren.store.impl.ChunkSet;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Integer Array Dictionary implementation which uses columns for storing points, read from chunks created internally. Each
 * column holds one coordinate of the points as integers.
 */
public class ColumnarIntegerArrayDictionary extends AFixedLengthIntegerArrayDictionary implements IFixedLengthIntegerArrayDictionary {

	/** Contains all data columns: one column per coordinate plus one for the hash code. */
	protected final IntegerColumnChunkSet columns;
	/** The size of each chunk column. */
	protected final int chunkSize;
	
	/**
	 * 32 * 1024 = 32768 rows per column chunk.
	 */
	protected static final int DEFAULT_COLUMN_CHUNK_SIZE = 1024 * 32;

	/**
	 * Constructs a new transient ColumnarIntegerArrayDictionary without column names.
	 *
	 */
	public ColumnarIntegerArrayDictionary() {
		this(new String[0], true);
	}

	/**
	 * Constructs a new ColumnarIntegerArrayDictionary with optional transient setting and chunk size.
	 *
	 * @param pointLength the dimensionality of each input point
	 * @param chunkSize the size of each column chunk
	 * @param isTransient whether the dictionary will be transient or not
	 */
	public ColumnarIntegerArrayDictionary(final int pointLength, final int chunkSize, final boolean isTransient) {
		this(createGenericColumnNames(pointLength), chunkSize, isTransient);
	}

	/**
	 * Constructs a new ColumnarIntegerArrayDictionary with optional transient setting.
	 *
	 * @param columnNames coordinates representation for all points added, one per column
	 * @param isTransient whether the dictionary will be transient or not
	 */
	public ColumnarIntegerArrayDictionary(final String[] columnNames, final boolean isTransient) {
		this(columnNames, DEFAULT_COLUMN_CHUNK_SIZE, isTransient);
	}
	
	/**
	 * Constructs a new ColumnarIntegerArrayDictionary with optional transient setting and chunk size.
	 *
	 * @param columnNames coordinates representation for all points added, one per column
	 * @param initialSize the size of each column chunk
	 * @param isTransient whether the dictionary will be transient or not
	 */
	public ColumnarIntegerArrayDictionary(final String[] columnNames, final int initialSize, final boolean isTransient) {
		super(columnNames.length, initialSize, isTransient);
		this.columns = new IntegerColumnChunkSet(columnNames, initialSize, isTransient);
		this.chunkSize = initialSize;
	}

	/**
	 * Creates {@link #pointLength} generic column names, given all columns need a name at the moment.
	 *
	 * @param pointLength how many coordinates each input point has
	 */
	protected static String[] createGenericColumnNames(final int pointLength) {
		final String[] columnNames = new String[pointLength];
		for (int i = 0; i < pointLength; i++) {
			columnNames[i] = "dictionary column " + i;
		}
		return columnNames;
	}

	@Override
	public boolean supportConcurrentReads() {
		return false;
	}

	@Override
	public boolean supportConcurrentWrites() {
		return false;
	}

	/**
	 * @return the number of columns in this dictionary
	 */
	public int getColumnCount() {
		// Counts only the coordinate columns; the extra hash column is excluded.
		return getPointLength();
	}

	/** @return the size of each column chunk */
	public int getChunkSize() {
		return this.chunkSize;
	}

	@Override
	public int readHashCode(final int position) {
		return this.columns.readInt(position, this.pointLength);
	}

	/**
	 * The resulting capacity also sets order through UnsafeUtil.getOrder in expandKeys.
	 */
	protected int computeCapacity() {
		// With no coordinate columns, a capacity of one is reported instead of the column
		// capacity.
		if (pointLength == 0) {
			// without any coordinate column, report a capacity of one
			return 1;
		}
		return this.columns.capacity();
	}

	@Override
	public int keyCapacity() {
		return this.capacity;
	}

	@Override
	protected void expandKeys(final int capacity) {
		this.columns.ensureCapacity(capacity);
		this.capacity = computeCapacity();
		this.order = UnsafeUtil.getOrder(this.capacity);
	}

	@Override
	public AbstractHash.HashTable createHashTable(long length) {
		return createBufferHashTable(length);
	}

	@Override
	public ColumnarIntegerArrayDictionary clone() {
		throw new UnsupportedOperationException();
	}

	public ColumnarIntegerArrayDictionary clone(final ChunkedBitmap selection) {
		final ColumnarIntegerArrayDictionary clone = new ColumnarIntegerArrayDictionary(this.columns.columnNames, this.chunkSize, this.isTransient);
		int p;
		final int size = this.size();
		int newSize = size;
		for (p = 0; p < size; p++) {
			// First pass counts the selected points, so the clone is sized once before any copy.
			if (!selection.get(p)) {
				newSize--;
			}
		}
		clone.expandKeys(newSize);
		// Filter columns as well
		int column;
		// Uses <= so the hash column (index pointLength) is copied too; the table below is rebuilt
		// from those stored hashes, never recomputed from the coordinates.
		for (column = 0; column <= this.pointLength; column++) {
			int position = 0;
			for (p = 0; p < size; p++) {
				if (selection.get(p)) {
					clone.columns.writeInt(position++, column, this.columns.readInt(p, column));
				}
			}
		}

		clone.setSize(newSize);

		// hash table is recomputed
		long hashTableLength = 1;
		// Smallest power of two whose half is at least newSize, which keeps the load at 1/2 or
		// below. Example: newSize 5 gives 16, and newSize 0 gives 1.
		while ((hashTableLength >> 1) < newSize) {
			hashTableLength = hashTableLength << 1;
		}
		clone.hashTable = createHashTable(hashTableLength);
		for (p = 0; p < newSize; ++p) {
			final int hash = clone.readHashCode(p);
			final AbstractHash.HashTable hashTable = clone.hashTable;
			final int mask = hashTable.mask();
			int h = hash;
			// Linear probing with wraparound through the mask; -1 marks an empty slot, and the
			// load bound above guarantees one is found.
			while (true) {
				h = h & mask;
				final int recordedAddress = hashTable.read(h);
				if (recordedAddress == -1) {
					// we have an empty slot
					hashTable.write(h, p);
					break;
				}
				h++;
			}
		}

		return clone;
	}

	@Override
	public int[] readKey(final int position, int[] mapping) {
		final int[] coordinates = new int[this.pointLength];
		for (int i = 0; i < this.pointLength; i++) {
			// Column i holds key coordinate mapping[i], which is the inverse of what storeKey
			// writes with the same mapping.
			coordinates[mapping[i]] = this.columns.readInt(position, i);
		}
		return coordinates;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return createDefaultMemoryStatistics(this)
				.withChild(super.getMemoryStatistic().setName("HashTable"))
				.withChild(this.columns.getMemoryStatistic().setName("Columns"))
				.build();
	}

	public long getTotalMemoryFootprint() {
		final IMemoryStatistic memoryStatistic = getMemoryStatistic();
		return memoryStatistic.getRetainedOnHeap() + memoryStatistic.getRetainedOffHeap();
	}

	@Override
	public void destroy() {
		ActiveCollector.INSTANCE.register(this.columns.destroy());
	}

	@Override
	public ATasksPerNumaNode compress(final boolean destroyOnly) {
		if (destroyOnly) {
			return TasksPerNumaNode.empty();
		} else {
			// Compaction covers only the first size() rows.
			return new TasksPerNumaNode().add(() -> this.columns.compress(this.size(), false));
		}
	}

	@Override
	public int readCoordinate(final int pointPosition, final int coordinateIndex) {
		return this.columns.readInt(pointPosition, coordinateIndex);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] coordinates) {
		this.columns.transferCoordinates(pointPosition, coordinates);
	}

	@Override
	public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
		this.columns.transferCoordinates(pointPosition, filter, coordinates);
	}

	@Override
	protected boolean equals(final int[] key, final int position, final int[] mapping) {
		for (int c = 0; c < this.pointLength; c++) {
			if (readCoordinate(position, c) != key[mapping[c]]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected boolean equals(final int[] key, final int address) {
		for (int c = 0; c < this.pointLength; c++) {
			if (readCoordinate(address, c) != key[c]) {
				return false;
			}
		}
		return true;
	}

	@Override
	protected void storeKey(final int position, final int[] key, final int hash, final int[] mapping) {
		this.columns.writeInt(position, this.pointLength, hash);
		// Column c receives key[mapping[c]], which matches the equals overload that takes a
		// mapping.
		for (int c = 0; c < this.pointLength; c++) {
			this.columns.writeInt(position, c, key[mapping[c]]);
		}
	}

	@Override
	protected void storeKey(final int address, final int[] key, final int hash) {
		this.columns.writeInt(address, this.pointLength, hash);
		for (int c = 0; c < this.pointLength; c++) {
			this.columns.writeInt(address, c, key[c]);
		}
	}

	/**
	 * Column chunk set storing the points: one integer column per coordinate, plus one column for the hash codes.
	 */
	public static class IntegerColumnChunkSet extends AColumnChunkSet {

		/** The names of each column. */
		protected final String[] columnNames;
		/** Whether this column chunk will be transient or not. */
		protected final boolean isTransient;

		public IntegerColumnChunkSet(final String[] columnNames, final int size, final boolean isTransient) {
			super(size);
			this.columnNames = columnNames;
			this.isTransient = isTransient;
		}

		/**
		 * Adds to the result the filtered rows whose column holds one of the given values.
		 *
		 * @param column the column
		 * @param values the searched values, as {@link Integer integers}
		 * @param filter the rows to test
		 * @param result the bitmap the matching rows are added to
		 */
		public void findRowsInSetInColumn(final int column, final Set<Object> values, final IIntIterator filter, final IBitmap result) {
			while (filter.hasNext()) {
				final int row = filter.next();
				if (values.contains(readInt(row, column))) {
					result.set(row);
				}
			}
		}

		/**
		 * Adds to the result the rows, among the first ones, whose column holds one of the given values.
		 *
		 * @param column the column
		 * @param values the searched values, as {@link Integer integers}
		 * @param size the number of rows to search in
		 * @param result the bitmap the matching rows are added to
		 */
		public void findRowsInSetInColumn(final int column, final Set<Object> values, final int size, final IBitmap result) {
			final int chunkSize = getChunkSize();
			for (int chunkId = 0; chunkId < this.chunks.length; chunkId++) {
				final int offset = chunkId << this.chunkOrder;
				if (offset >= size) {
					break;
				}
				final ChunkSet chunkSet = this.chunks[chunkId];
				if (!chunkSet.isDead()) {
					chunkSet.findRowsInSet(column, values, offset, Math.min(chunkSize, size - offset), Integer.MAX_VALUE, result);
				}
			}
		}

		/**
		 * Transfers the coordinates of the point stored at a given position, for the given columns only.
		 *
		 * @param pointPosition point to transfer from
		 * @param filter indexes of columns to read
		 * @param coordinates array to transfer to
		 */
		public void transferCoordinates(final int pointPosition, final int[] filter, final int[] coordinates) {
			for (int i = 0; i < filter.length; i++) {
				coordinates[i] = readInt(pointPosition, filter[i]);
			}
		}

		/**
		 * Transfers the first coordinates of the point stored at a given position.
		 *
		 * @param pointPosition point to transfer from
		 * @param coordinates array to transfer to
		 */
		public void transferCoordinates(final int pointPosition, final int[] coordinates) {
			for (int i = 0; i < coordinates.length; i++) {
				coordinates[i] = readInt(pointPosition, i);
			}
		}

		/**
		 * Transfers the given coordinates of several points.
		 *
		 * @param coordinates indexes of columns to read
		 * @param rows positions of the points to read, stored at even indexes
		 * @param count amount of points to read from {@code rows}
		 * @param points arrays to transfer to, one per point
		 */
		public void transferPoints(final int[] coordinates, final int[] rows, final int count, final int[][] points) {
			final int numCoords = coordinates.length;
			for (int j = 0; j < numCoords; j++) {
				final int c = coordinates[j];
				for (int i = 0; i < count; i++) {
					// Point positions sit at even indexes of rows, so entry i is read from rows[2
					// * i].
					final int pointRow = rows[i << 1];
					points[i][j] = readInt(pointRow, c);
				}
			}
		}

		@Override
		protected ChunkSet allocateChunkSet() {
			// One extra column beyond the named ones holds the hash codes.
			return new ChunkSet(createChunkFactories(), 1 << this.chunkOrder, this.columnNames.length + 1);
		}

		@Override
		protected Runnable onDestroyCallback(final int chunkId) {
			return ActiveCollector.EMPTY_CLEANER;
		}

		@Override
		protected TIntList getOffHeapVectorFields() {
			// An empty list: none of these columns is stored as an off-heap vector.
			return new TIntArrayList(0, Integer.MIN_VALUE);
		}

		@Override
		protected IChunkFactory<?>[] createChunkFactories() {
			final IChunkFactory<?>[] result = new IChunkFactory<?>[this.columnNames.length + 1];
			for (int i = 0; i < this.columnNames.length; i++) {
				// Coordinate columns use the positive-integer allocator with 0 as the default
				// value.
				result[i] = new ChunkFactory<>(this.isTransient, null, (allocator, allocationSettings, size) -> allocator.allocateChunkPositiveInteger(size, 0));
			}
			// the last column holds the hash codes
			result[this.columnNames.length] = new ChunkFactory<>(this.isTransient, null, IChunkCreator.INT_CHUNK_CREATOR);
			return result;
		}

		@Override
		protected IntPredicate freeRowPredicate(final int chunkId) {
			// No row is ever reported as free.
			return row -> false;
		}

		// ----- API ------

		/**
		 * Reads the value of an integer at the specified row and column.
		 *
		 * @param row row to read
		 * @param column column to read
		 */
		public int readInt(final int row, final int column) {
			// Fencing is requested only for non-transient columns.
			ActiveCollector.needsFencing(!this.isTransient);
			// The high bits select the chunk and the low bits the row inside it; for example, with
			// chunkOrder 15, row 40000 maps to chunk 1, row 7232.
			return this.chunks[row >>> this.chunkOrder].readInt(row & this.chunkMask, column);
		}

		/**
		 * Writes the value of an integer at the specified row and column.
		 *
		 * @param row row to write
		 * @param column column to write
		 * @param value value to write
		 */
		public void writeInt(final int row, final int column, final int value) {
			this.chunks[row >>> this.chunkOrder].writeInt(row & this.chunkMask, column, value);
		}

		/**
		 * Returns a single action destroying all underlying {@link ChunkSet}s.
		 */
		public Runnable destroy() {
			// Destroyers from all chunk sets are merged into one action, which the caller runs or
			// registers.
			final List<Runnable> destroyers = new ArrayList<>(this.chunks.length);
			for (final ChunkSet chunkSet : this.chunks) {
				destroyers.add(chunkSet.destroy());
			}
			return ActiveCollector.merge(destroyers);
		}

		@Override
		protected String getColumnName(final int index) {
			// Any index past the named columns is the hash column.
			if (index < this.columnNames.length) {
				return this.columnNames[index];
			} else {
				return "hashes";
			}
		}
	}

	public void findRowsEqualToInColumn(final int column, final int value, IIntIterator filter, IBitmap result) {
		this.columns.findRowsEqualToInColumn(column, value, filter, result);
	}
	
	public void findRowsEqualToInColumn(final int column, final Object value, final int size, final IBitmap result) {
		this.columns.findRowsEqualToInColumn(column, value, size, result);		
	}

	public void findRowsInSetInColumn(final int column, final Set<Object> values, IIntIterator filter, IBitmap result) {
		this.columns.findRowsInSetInColumn(column, values, filter, result);
	}
	
	public void findRowsInSetInColumn(final int column, final Set<Object> values, final int size, final IBitmap result) {
		this.columns.findRowsInSetInColumn(column, values, size, result);
	}
}
