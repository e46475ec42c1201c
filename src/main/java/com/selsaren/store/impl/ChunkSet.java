package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ChunkCursor;
import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.ixdaro.table.ITableCursor;
import com.ixdaro.util.cells.ICellFunction;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.ICanCollectVectors;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkAllocator;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IChunkSingleValue;
import com.selsaren.chunk.IHasDeletableRows;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IRowMapping.IWritableRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.ChunkSingleBoolean;
import com.selsaren.chunk.impl.ChunkSingleDouble;
import com.selsaren.chunk.impl.ChunkSingleFloat;
import com.selsaren.chunk.impl.ChunkSingleInteger;
import com.selsaren.chunk.impl.ChunkSingleLong;
import com.selsaren.chunk.impl.ChunkSingleObject;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.ColumnIntegerRowMapping;
import com.selsaren.chunk.impl.HashMapRowMapping;
import com.selsaren.chunk.impl.IdentityRowMapping;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.ChunkSetStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.IChunkSet;
import com.selsaren.store.Types;
import com.selsaren.util.impl.QfsArrays;
import com.selsaren.util.impl.UnsafeUtil;

import gnu.trove.list.TIntList;
import gnu.trove.map.TIntIntMap;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.IntPredicate;
import java.util.logging.Logger;

import lombok.Data;

/**
 * Basic implementation of {@link IChunkSet}.
 * <p>
 * Supports deletion through {@link #freeRow(int)}. Has been designed to be subclassed (to implement specific features).
 * A {@link SparseChunkSet} is such a subclass.
 *
 */
public class ChunkSet implements IChunkSet, IHasDeletableRows, Externalizable {

	/** Serial Version UID */
	private static final long serialVersionUID = 50900L;

	/** Property that can be used to check if the chunkset should be compressed. */
	protected static final boolean DISABLE_COMPRESSION = PropertyRegistry
			.getBoolean(IxdaRoProperty.DISABLE_CHUNKSET_COMPRESSION_PROPERTY, false);

	private static Logger LOGGER = Logger.getLogger(ChunkSet.class.getName());
	/** The id of this chunk set */
	protected final long chunkSetId;
	/** The size of each array in all chunks */
	protected int physicalChunkSize;
	/** The chunks representing each column */
	protected IChunk<?>[] chunks;
	/**
	 * States whether this chunk set has already attempted compression.
	 */
	protected boolean hasAttemptedCompression = false;
	/**
	 * The number of free rows.
	 *
	 * <p>'Free rows' refers to the number of rows that have been deleted in the chunk set.
	 */
	public volatile int freeRows;
	/** The factory to build new chunks' columns. */
	protected IChunkFactory<?>[] chunkFactories;

	/** Builds an empty ChunkSet. */
	public ChunkSet() {
		// Deserialization goes through this constructor, so a read-back instance gets a freshly
		// allocated id.
		this(null);
	}

	protected ChunkSet(IChunk<?>[] chunks) {
		// Every instance takes a new id from the allocator, including those produced by
		// compression or spawning; none inherits its source's id.
		this.chunkSetId = Chunks.allocator().createChunkId();
		this.chunks = chunks;
	}

	public ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			int chunkSize,
			int numberColumns) {
		this(chunkFactories, createChunks(chunkFactories, chunkSize, numberColumns), chunkSize);
	}

	public ChunkSet(IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int chunkSize) {
		this(chunkFactories, chunks, chunkSize, false);
	}

	/**
	 * Builds a chunk set from the given chunks.
	 * @param chunkFactories factories for the different columns
	 * @param chunks the {@link IChunk chunks} to use
	 * @param chunkSize the physical chunk size
	 * @param hasAttemptedCompression whether the chunkset has already been tried to compress
	 */
	public ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int chunkSize,
			boolean hasAttemptedCompression) {
		this(chunkFactories, chunks, chunkSize, hasAttemptedCompression, 0);
	}

	/**
	 * Constructor used by {@link #doSpawnChunkSet(IChunkFactory[], IChunk[])} and {@link #replaceChunks(IChunk[])}.
	 * @param chunkFactories factories for the different columns
	 * @param chunks the {@link IChunk chunks} to use
	 * @param chunkSize the physical chunk size
	 * @param hasAttemptedCompression whether the chunkset has already been tried to compress
	 * @param freeRows the number of freedRows in the ChunkSet
	 */
	protected ChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			final int chunkSize,
			final boolean hasAttemptedCompression,
			final int freeRows) {
		this(chunks);
		this.chunkFactories = chunkFactories;
		this.physicalChunkSize = chunkSize;
		this.hasAttemptedCompression = hasAttemptedCompression;
		this.freeRows = freeRows;
	}

	/**
	 * Creates an array of chunks of the given size, one per column, using the given factories.
	 */
	protected static IChunk<?>[] createChunks(
			IChunkFactory<?>[] chunkFactories,
			int size,
			int numberColumns) {

		@SuppressWarnings("unchecked")
		IChunk<?>[] chunks = (IChunk<?>[]) QfsArrays.genericArray(IChunk.class, numberColumns);

		for (int i = 0; i < numberColumns; i++) {
			// chunkFactories must hold at least numberColumns entries. Factory i builds column i,
			// and all columns get the same size.
			chunks[i] = chunkFactories[i].createChunk(size);
		}

		return chunks;
	}

	@Override
	public long getChunkSetId() {
		return chunkSetId;
	}

	public IChunk<?>[] getChunks() {
		return this.chunks;
	}

	public static int nextPowerOfTwo(int value) {
		// Zero or negative input is rejected by the assertion.
		assert value > 0 : String.valueOf(value);
		return 1 << UnsafeUtil.getOrder(value);
	}

	/**
	 * Using IRowMapping to map each row existed at before compression to compressed row index, and arrayMapping
	 * to record each row index before compression and compressed row index
	 *
	 * @param rowMapping
	 * @param arrayMapping arrayMapping[2*n] = i will state that the row formerly at index i has been moved to index n.
	 *                     arrayMapping[2*n + 1] = n holds the new index n of that row.
	 * @param freeRowPredicate
	 */
	protected static void mapRows(
			IWritableRowMapping rowMapping,
			int[] arrayMapping,
			IntPredicate freeRowPredicate) {
		// Live rows are packed in their original order. For example, with 5 rows where rows 1 and
		// 3 are free, the mapping is 0 to 0, 2 to 1 and 4 to 2, and arrayMapping becomes [0, 0, 2,
		// 1, 4, 2].
		int mappedRow = 0;
		// Rows are scanned up to rowMapping.size(). arrayMapping has room for two ints per live
		// row, so the predicate must report exactly as many live rows as the array was sized for.
		for (int originalRow = 0; originalRow < rowMapping.size(); originalRow++) {
			if (!freeRowPredicate.test(originalRow)) {
				rowMapping.map(originalRow, mappedRow);
				arrayMapping[2 * mappedRow] = originalRow;
				arrayMapping[2 * mappedRow + 1] = mappedRow;

				mappedRow++;
			}
		}
	}

	/**
	 * @return whether the chunk set would >>potentially<< benefit from collecting garbage.
	 */
	protected boolean shouldCollectGarbage() {
		// For example, a physical size of 1024 with 600 freed rows gives a ratio of about 0.59.
		// Both the minimal size and the garbage factor must be met. Sets smaller than
		// MINIMAL_CHUNK_SIZE are never collected.
		final double unreachableRatio = (double) this.freeRows / this.physicalChunkSize;
		return this.physicalChunkSize >= Chunks.MINIMAL_CHUNK_SIZE && unreachableRatio >= Chunks.CHUNK_GARBAGE_COLLECTION_FACTOR;
	}

	protected static IWritableRowMapping createRowMapping(final int numValidRows, final int chunkSize) {
		// Below 512 live rows a hash-based mapping is used. From 512 up, a column-backed mapping
		// sized to chunkSize is used.
		if (numValidRows < 512) {
			return new HashMapRowMapping(numValidRows, chunkSize);
		} else {
			return new ColumnIntegerRowMapping(chunkSize);
		}
	}

	protected static int[] createArrayMapping(final int numValidRows) {
		// Two ints per live row: the original index, then the new index.
		return new int[2 * numValidRows];
	}

	/**
	 * Collects garbage if worthwhile and tries to compress the columns.
	 *
	 * @param chunkSize the size of the chunks to compress.
	 * @param freeRowPredicate the predicate to use to know whether a row is free
	 *
	 * @return A compressed, possibly sparse, {@link ChunkSet}.
	 */
	public ChunkSet collectGarbageAndCompress(
			final int chunkSize,
			final IntPredicate freeRowPredicate) {
		if (this.shouldCollectGarbage()) {
			final int numValidRows = getNumValidRows();
			// The sparse size comes from the live-row count. If every row is free, the count is 0
			// and the assertion in nextPowerOfTwo fails.
			final int newSparseChunkSize = ChunkSet.nextPowerOfTwo(numValidRows);

			final IWritableRowMapping mapping = ChunkSet.createRowMapping(numValidRows, chunkSize);
			final int[] arrayMapping = ChunkSet.createArrayMapping(numValidRows);
			ChunkSet.mapRows(mapping, arrayMapping, freeRowPredicate);
			// Slots beyond the live rows in the resized set count as free rows. This keeps
			// getNumValidRows on the result equal to numValidRows.
			final int freeRows = newSparseChunkSize - numValidRows;

			return toSparseChunkSet(mapping, arrayMapping, newSparseChunkSize, freeRows);
		} else {
			// Without collection, rows keep their positions and only the columns are compressed.
			return compressWithoutSparsing(chunkSize, freeRowPredicate);
		}
	}

	/**
	 * Simply tries to compress each column, without triggering any garbage collection.
	 *
	 * @param chunkSize the size of the chunks to compress.
	 * @param freeRowPredicate the predicate to use to know whether a row is empty or not.
	 *
	 * @return A compressed {@link ChunkSet}, or <code>this</code> if no column can be compressed.
	 */
	protected ChunkSet compressWithoutSparsing(
			final int chunkSize,
			final IntPredicate freeRowPredicate) {
		// The flag is set before trying, so each instance attempts compression at most once. This
		// holds even when no column changes and this is returned.
		if (!DISABLE_COMPRESSION && !this.hasAttemptedCompression) {
			this.hasAttemptedCompression = true;
			final IChunk<?>[] newChunks = (IChunk<?>[]) QfsArrays.genericArray(IChunk.class, this.chunks.length);

			boolean hasChanged = false;
			int row = 0;
			final int numValidRows = getNumValidRows();
			// Array mapping required to perform piece-wise compression
			final int[] identityArrayMapping = ChunkSet.createArrayMapping(numValidRows);
			// This scans chunkSize rows, not physicalChunkSize. The assertion checks that the live
			// rows found match physicalChunkSize minus freeRows. Each live row maps to itself,
			// since positions are kept.
			for (int i = 0; i < chunkSize; i++) {
				if (!freeRowPredicate.test(i)) {
					identityArrayMapping[2 * row] = i;
					identityArrayMapping[2 * row + 1] = i;
					row++;
				}
			}
			assert row == numValidRows;
			// Rows keep their position, so we use the identity mapping
			final IRowMapping identityRowMapping = IdentityRowMapping.INSTANCE;

			// check if the column can be compressed
			for (int column = 0; column < newChunks.length; column++) {
				final IChunkFactory defaultChunkCreator = this.chunkFactories[column];

				newChunks[column] = this.chunks[column].compress(
						identityRowMapping,
						identityArrayMapping,
						this.physicalChunkSize,
						defaultChunkCreator);
				// The comparison is by reference: a column counts as changed only when compress
				// returned a different chunk object.
				hasChanged |= newChunks[column] != this.chunks[column];
			}

			return hasChanged ? replaceChunks(newChunks) : this;
		}

		return this;
	}

	protected ChunkSet replaceChunks(final IChunk<?>[] chunks) {
		// The replacement keeps the free-row count, because rows did not move. It is marked as
		// attempted, so compressing it again returns it unchanged.
		return new ChunkSet(this.chunkFactories, chunks, this.physicalChunkSize, true, this.freeRows);
	}

	protected void collectVectors(final int chunkSize,
			final IntPredicate freeRowPredicate,
			final TIntList offHeapVectorFields) {
		final IChunk<?>[] chunks = getChunks();
		// Every listed field index must refer to a chunk implementing ICanCollectVectors,
		// otherwise the cast fails. Returning true keeps the Trove iteration going over all
		// fields.
		offHeapVectorFields.forEach(fieldIndex -> {
			final ICanCollectVectors<?> vectorChunk = (ICanCollectVectors<?>) chunks[fieldIndex];
			vectorChunk.collectVectors(freeRowPredicate, null, chunkSize);
			return true;
		});
	}

	@Override
	public IChunk<?> getColumn(int columnIndex) {
		return this.chunks[columnIndex];
	}

	@Override
	public int getColumnCount() {
		return this.chunks.length;
	}

	@Override
	public Runnable destroy() {
		return destroyer(this);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final long epoch,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			final int fieldIndex,
			final Object value,
			final IIntIterator filter,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, filter, offset, null, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final long epoch,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, epoch, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IIntIterator filter,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, filter, offset, null, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, version, deletions, offset, chunkLimit, null,
				limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final int fieldIndex,
			final Object value,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(value, filter, deletions, offset, null, limit, result);

	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, offset, chunkLimit, null, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IChunkLong version,
			final IBitmap deletions,
			final int offset,
			final int chunkLimit,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, version, deletions, offset, chunkLimit, null, limit,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final int fieldIndex,
			final Set<Object> values,
			final IIntIterator filter,
			final IBitmap deletions,
			final int offset,
			final int limit,
			final IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(values, filter, deletions, offset, null, limit, result);
	}

	static Runnable destroyer(final ChunkSet cs) {
		final IChunk<?>[] chunks = cs.chunks;
		final int chunkCount = chunks.length;
		final Runnable[] toDestroy = new Runnable[cs.chunks.length];
		for (int c = 0; c < chunkCount; c++) {
			// Nothing is released here. Each chunk hands back its own release action, and the
			// actions are merged into one runnable for the caller.
			toDestroy[c] = chunks[c].destroy();
		}
		return ActiveCollector.merge(toDestroy);
	}

	/**
	 * Reads dictionarized values.
	 *
	 * @param row the row to fetch
	 * @param selectedFields the fields (columns) of the row to fetch
	 * @return the row values as integer (the values have not been decoded for dictionarized columns)
	 */
	public int[] readDictionarizedFields(final int row, final int[] selectedFields) {
		final int[] result = new int[selectedFields.length];
		for (int i = 0; i < result.length; i++) {
			// For a dictionary column, readInt returns the stored code, not the decoded value.
			result[i] = readInt(row, selectedFields[i]);
		}
		return result;
	}

	public ITableCursor createCursor() {
		// The cursor addresses physical rows directly through the identity mapping, so freed rows
		// are not skipped by the mapping.
		return new ChunkSetCursor(this.chunks, IdentityRowMapping.INSTANCE);
	}

	public void transfer(
			final int[] fromColumns,
			final IWritableTable destination,
			final int[] toColumns,
			final int[] rowsMapping,
			final int numRows) {
		// fromColumns and toColumns are parallel arrays: entry c of one pairs with entry c of the
		// other.
		assert fromColumns.length == toColumns.length;
		final IChunk<?>[] chunks = this.chunks;
		// Larger transfers into a chunk set go through bound chunk pairs
		if (numRows > 16 && destination instanceof IChunkSet) {
			final IChunkSet dest = (IChunkSet) destination;
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				final IChunk<?> fromChunk = chunks[fromColumns[c]];
				final IChunk<?> toChunk = dest.getColumn(toColumns[c]);
				Chunks.bind(fromChunk, toChunk).transfer(rowsMapping, numRows);
			}
		} else {
			// For 16 rows or fewer, or when the destination is not a chunk set, each source chunk
			// writes into the destination table itself.
			final int numColumns = fromColumns.length;
			for (int c = 0; c < numColumns; c++) {
				chunks[fromColumns[c]].transfer(destination, toColumns[c], rowsMapping, numRows);
			}

		}
	}

	@Override
	public boolean isNull(int row, int column) {
		return this.chunks[column].isNull(row);
	}

	@Override
	public Object read(int row, int column) {
		return this.chunks[column].read(row);
	}

	@Override
	public boolean readBoolean(int row, int column) {
		return this.chunks[column].readBoolean(row);
	}

	@Override
	public int readInt(int row, int column) {
		return this.chunks[column].readInt(row);
	}

	@Override
	public long readLong(int row, int column) {
		return this.chunks[column].readLong(row);
	}

	@Override
	public double readDouble(int row, int column) {
		return this.chunks[column].readDouble(row);
	}

	@Override
	public float readFloat(int row, int column) {
		return this.chunks[column].readFloat(row);
	}

	@Override
	public void write(int row, int column, Object value) {
		this.chunks[column].write(row, value);
	}

	@Override
	public void writeBoolean(int row, int column, boolean value) {
		this.chunks[column].writeBoolean(row, value);
	}

	@Override
	public void writeInt(int row, int column, int value) {
		this.chunks[column].writeInt(row, value);
	}

	@Override
	public void writeLong(int row, int column, long value) {
		this.chunks[column].writeLong(row, value);
	}

	@Override
	public void writeDouble(int row, int column, double value) {
		this.chunks[column].writeDouble(row, value);
	}

	@Override
	public void writeFloat(int row, int column, float value) {
		this.chunks[column].writeFloat(row, value);
	}

	public static IChunk<?> createChunk(
			int column,
			int type,
			int chunkSize,
			int[] selectedColumns,
			TIntIntMap singleValueByField,
			IAllocationSettings[] allocationSettings,
			boolean isTransient,
			boolean allowCompression) {
		final IChunkAllocator allocator = Chunks.allocator(isTransient);
		// With no selection, column is a field index. Otherwise it indexes selectedColumns, and
		// the resolved field is what singleValueByField and allocationSettings are keyed by.
		if (selectedColumns == null) {
			// singleValueByField must not be null. A field with a single value gets a constant
			// integer chunk before any other rule applies.
			if (singleValueByField.containsKey(column)) {
				return new ChunkSingleInteger(chunkSize, singleValueByField.get(column));
			}

			// A dictionary column that may not be compressed gets a plain integer chunk holding
			// its codes.
			if (Types.isDictionary(type) && !allowCompression) {
				return allocator.allocateChunkInteger(chunkSize, false);
			}

			return allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[column]);
		} else {
			final int c = selectedColumns[column];
			if (singleValueByField.containsKey(c)) {
				return new ChunkSingleInteger(chunkSize, singleValueByField.get(c));
			}
			if (Types.isDictionary(type) && !allowCompression) {
				return allocator.allocateChunkInteger(chunkSize, false);
			}
			return allocator.allocateChunk(type, chunkSize, allocationSettings == null ? null : allocationSettings[c]);
		}
	}

	protected static IChunkSingleValue<?> createSingleValueChunk(final int type, final int chunkSize, final Object value) {
		IChunkSingleValue<?> valueChunk;
		// value must be of the wrapper type that the matching case casts to, otherwise a
		// ClassCastException is thrown. Any other physical type gets an object chunk.
		switch (Types.getPhysicalType(type)) {
		case Types.PHYSICAL_BOOLEAN:
			valueChunk = new ChunkSingleBoolean(chunkSize, (Boolean) value);
			break;
		case Types.PHYSICAL_INT:
			valueChunk = new ChunkSingleInteger(chunkSize, (Integer) value);
			break;
		case Types.PHYSICAL_LONG:
			valueChunk = new ChunkSingleLong(chunkSize, (Long) value);
			break;
		case Types.PHYSICAL_FLOAT:
			valueChunk = new ChunkSingleFloat(chunkSize, (Float) value);
			break;
		case Types.PHYSICAL_DOUBLE:
			valueChunk = new ChunkSingleDouble(chunkSize, (Double) value);
			break;
		default:
			valueChunk = new ChunkSingleObject<>(chunkSize, value);
			break;
		}
		return valueChunk;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		final int numChunks = chunks.length;
		// The stream layout is free rows, physical size, chunk count, then the chunks.
		// readExternal reads them back in this order, so both methods must change together.
		out.writeInt(this.freeRows);
		out.writeInt(this.physicalChunkSize);
		out.writeInt(numChunks);
		for (int c = 0; c < numChunks; c++) {
			out.writeObject(chunks[c]);
		}
	}

	public void writeExternal(final ObjectOutput out, int[] selectedChunksIndexes) throws IOException {
		final IChunk<?>[] chunks = this.chunks;
		out.writeInt(this.freeRows);
		out.writeInt(this.physicalChunkSize);
		// This uses the same layout as the full form, so a reader sees a set holding only the
		// selected columns, in selection order.
		final int numSelectedChunks = selectedChunksIndexes.length;
		out.writeInt(numSelectedChunks);
		for (int c = 0; c < numSelectedChunks; c++) {
			out.writeObject(chunks[selectedChunksIndexes[c]]);
		}
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		// Only what writeExternal wrote is restored. The id, factories and compression flag keep
		// what the no-arg constructor set.
		this.freeRows = in.readInt();
		this.physicalChunkSize = in.readInt();
		final int numChunks = in.readInt();
		this.chunks = new IChunk<?>[numChunks];
		for (int c = 0; c < numChunks; c++) {
			@SuppressWarnings("unchecked")
			final IChunk<?> chunk = (IChunk<?>) in.readObject();
			this.chunks[c] = chunk;
		}
	}

	/**
	 * Converts into a {@link SparseChunkSet} by compressing every column with the given mapping.
	 * This produces new chunks where the raw data is mapped to their new row indices
	 * (leaving the free rows out).
	 *
	 * @param mapping the row mapping from former to new row indices
	 * @param arrayMapping maps a formerly row index/position to new row/position
	 * @param newChunkSize the size of the new chunks
	 * @param freeRows the number of free rows in the new chunk set
	 *
	 * @return a compressed {@link SparseChunkSet}
	 */
	public SparseChunkSet toSparseChunkSet(
			final IRowMapping mapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final int freeRows) {
		final int numFields = this.chunks.length;
		final IChunk<?>[] sparseChunks = new IChunk<?>[numFields];

		for (int field = 0; field < numFields; field++) {
			final IChunkFactory defaultChunkCreator = this.chunkFactories[field];

			// Even with compression disabled, every column must still be remapped, because rows
			// move to new indices.
			if (DISABLE_COMPRESSION) {
				sparseChunks[field] = this.chunks[field].sparseChunkCompression(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			} else {
				sparseChunks[field] = this.chunks[field].compress(mapping, arrayMapping, newChunkSize, defaultChunkCreator);
			}
		}

		// The result is marked as already compressed and carries the row mapping used to build it.
		return new SparseChunkSet(chunkFactories, sparseChunks, newChunkSize, true, freeRows, mapping);

	}

	/**
	 * States whether this {@link ChunkSet} is a {@link SparseChunkSet}.
	 * @return <code>true</code> if this {@link ChunkSet} is a {@link SparseChunkSet}, <code>false</code> otherwise.
	 */
	public boolean isSparseChunkSet() {
		return false;
	}

	@Override
	public void freeRow(int row) {
		freeRow(this.chunks, row);
	}

	protected void freeRow(final IChunk<?>[] chunks, int row) {
		for (int i = 0; i < chunks.length; i++) {
			chunks[i].freeRow(row);
		}
		// The counter rises once per call, after every column has freed the row. Nothing checks
		// whether the row was already free, so freeing the same row twice counts it twice.
		this.freeRows++;
	}

	@Override
	public int getFreeRows() {
		return this.freeRows;
	}

	/**
	 * The number of valid rows in the {@link ChunkSet}, meaning the ones existing with data and
	 * not the deleted ones.
	 *
	 * @return The number of valid rows in the {@link ChunkSet}
	 */
	protected int getNumValidRows() {
		// This is derived, not stored: a physical size of 1024 with 24 freed rows gives 1000.
		return this.physicalChunkSize - this.freeRows;
	}

	/**
	 * The size of the arrays in the {@link #chunks}.
	 *
	 * @return The size of the arrays in the {@link #chunks}
	 */
	public int getPhysicalChunkSize() {
		return this.physicalChunkSize;
	}

	/**
	 * Returns the columns chunks of this ChunkSet.
	 *
	 * @return The columns chunks.
	 */
	public IChunk<?>[] getColumns() {
		return this.chunks;
	}


	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatisticBuilder builder = new ChunkSetStatistic.Builder();
		for (int index = 0; index < this.chunks.length; index++) {
			final IChunk<?> chunk = this.chunks[index];
			final IMemoryStatistic chunkStatistic = chunk.getMemoryStatistic();
			// Each child records its column position, because all children share the name
			// chunkOfChunkSet.
			chunkStatistic.getAttributes().put("indexWithinParent", new IntegerStatisticAttribute(index));
			builder.withChild(chunkStatistic.setName("chunkOfChunkSet"));
		}
		return builder
				.withName("ChunkSet")
				.withAttribute("chunkSetId", this.getChunkSetId())
				.withAttribute("length", this.getPhysicalChunkSize())
				.withAttribute("freedRows", this.getFreeRows())
				.withAttribute("class", this.getClass().getName())
				.withCreatorClasses(this.getClass())
				.build();

	}


	@Override
	public String toString() {
		return getClass().getSimpleName() + " [physicalChunkSize=" + physicalChunkSize + ", chunks="
				+ Arrays.toString(chunks) + ", freeRows=" + freeRows + ", isSparseChunkSet()=" + isSparseChunkSet() + "]";
	}

	/**
	 * Returns a string representing the type of each chunk.
	 *
	 * @return A string representing the type of each chunk in this chunkset.
	 */
	public String getChunkTypes() {
		StringBuilder b = new StringBuilder();
		b.append('[');
		for (int i = 0; i < this.chunks.length; i++) {
			if (i != 0) {
				b.append(", ");
			}
			b.append(this.chunks[i].getChunkType());
		}
		b.append(']');
		return b.toString();
	}

	/**
	 * Spawns a completely new {@link ChunkSet}, populated with a new chunk for each of the added columns.
	 * Also performs the copy of the current {@link ChunkSet} chunks.
	 *
	 * @param chunkFactories The factories to instantiate the chunks of the new {@link ChunkSet}.
	 * @param removedColumnsIndexes The indexes of the columns to remove.
	 * @param newColumnParameters The parameters for each of the added columns.
	 * @param chunkTransformations The transformations to apply to some of the kept chunks.
	 * @param aliveRows The rows currently alive in the {@link ChunkSet}.
	 *
	 * @return A new {@link ChunkSet}, with the new columns initialized
	 */
	protected ChunkSet spawnNewCompleteChunkSet(
			final IChunkFactory<?>[] chunkFactories,
			final List<Integer> removedColumnsIndexes,
			final List<NewColumnParameters> newColumnParameters,
			final Map<Integer, ICellFunction> chunkTransformations,
			final int[] aliveRows) {
		// Initialized columns get an empty chunk from their factory. The others become a constant
		// chunk of physicalChunkSize holding the given value, so no row is written.
		final IChunk<?>[] addedChunks = createAddedChunksForCompleteChunkSet(chunkFactories, newColumnParameters);
		return spawnNewChunkSet(chunkFactories, addedChunks, removedColumnsIndexes, chunkTransformations, aliveRows);
	}

	/**
	 * Spawns a new not entirely written {@link ChunkSet} with newly built chunks for the added columns. For the
	 * added columns that are not initialized, the value given through {@code newColumnParameters} is written
	 * at each alive row.
	 * Also performs the copy of the current {@link ChunkSet} chunks.
	 *
	 * @param chunkFactories The factories to instantiate the chunks of the new {@link ChunkSet}.
	 * @param removedColumnsIndexes The indexes of the columns to remove.
	 * @param newColumnParameters The parameters for each of the added columns.
	 * @param chunkTransformations The transformations to apply to some of the kept chunks.
	 * @param aliveRows The rows currently alive in the {@link ChunkSet}.
	 *
	 * @return A new {@link ChunkSet}, with the new columns initialized
	 */
	protected ChunkSet spawnNewIncompleteChunkSet(
			final IChunkFactory<?>[] chunkFactories,
			final List<Integer> removedColumnsIndexes,
			final List<NewColumnParameters> newColumnParameters,
			final Map<Integer, ICellFunction> chunkTransformations,
			final int[] aliveRows) {
		assert this.getClass() == ChunkSet.class : "Only ChunkSet are not completely written, but this is " + this.getClass();

		final IChunk<?>[] addedChunks = createAddedChunksForIncompleteChunkSet(chunkFactories, newColumnParameters, aliveRows);
		return spawnNewChunkSet(chunkFactories,
				addedChunks,
				removedColumnsIndexes,
				chunkTransformations,
				aliveRows);
	}

	private IChunk<?>[] createAddedChunksForCompleteChunkSet(final IChunkFactory<?>[] chunkFactories,
			final List<NewColumnParameters> newColumnParameters) {
		final int numAddedChunks = newColumnParameters.size();
		final IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(chunkFactories, numAddedChunks);

		final IChunk<?>[] addedChunks = (IChunk<?>[]) QfsArrays.genericArray(IChunk.class, numAddedChunks);
		for (int i = 0; i < numAddedChunks; i++) {
			final NewColumnParameters params = newColumnParameters.get(i);
			if (params.isInitialized()) {
				addedChunks[i] = spawnChunkFromFactory(addedChunkFactories[i]);
			} else {
				addedChunks[i] = createSingleValueChunk(params.getType(), this.physicalChunkSize, params.getValue());
			}
		}
		return addedChunks;
	}

	private IChunk<?>[] createAddedChunksForIncompleteChunkSet(final IChunkFactory<?>[] chunkFactories,
			final List<NewColumnParameters> newColumnParameters,
			final int[] aliveRows) {
		final int numAddedChunks = newColumnParameters.size();
		final IChunkFactory<?>[] addedChunkFactories = retrieveAddedChunkFactories(chunkFactories, numAddedChunks);
		final IChunk<?>[] addedChunks = createChunks(addedChunkFactories, this.physicalChunkSize, numAddedChunks);
		for (int i = 0; i < numAddedChunks; i++) {
			final NewColumnParameters params = newColumnParameters.get(i);
			if (!params.isInitialized()) {
				final IChunk<?> chunk = addedChunks[i];
				Object value = params.getValue();
				// Uninitialized columns are filled by writing the value at each alive row. Freed
				// rows keep whatever the factory produced.
				for (int aliveRow : aliveRows) {
					chunk.write(aliveRow, value);
				}
			}
		}
		return addedChunks;
	}

	/**
	 * Spawns a chunk from the given {@link IChunkFactory}.
	 *
	 * @param factory The given {@link IChunkFactory}.
	 * @return A chunk built from the given {@link IChunkFactory}.
	 */
	protected IChunk<?> spawnChunkFromFactory(final IChunkFactory<?> factory) {
		return factory.createChunk(this.physicalChunkSize);
	}

	private IChunkFactory<?>[] retrieveAddedChunkFactories(final IChunkFactory<?>[] chunkFactories,
			final int addedColumnsCount) {
		// The added columns' factories are the last addedColumnsCount entries. This matches where
		// copyAddedChunksToTargetArray places the added chunks.
		return Arrays.copyOfRange(chunkFactories, chunkFactories.length - addedColumnsCount, chunkFactories.length);
	}

	private ChunkSet spawnNewChunkSet(final IChunkFactory<?>[] chunkFactories,
			final IChunk<?>[] addedChunks,
			final List<Integer> removedColumnsIndexes,
			final Map<Integer, ICellFunction> chunkTransformations,
			final int[] aliveRows) {
		// chunkFactories fixes the final column count, so kept plus added columns must fill it
		// exactly. Kept chunks are copied before the removed ones are released. Transformations
		// use indexes of the new layout, so they run last.
		final IChunk<?>[] newChunkArray = new IChunk[chunkFactories.length];

		// We first copy the added chunks at the end of the new chunk array
		copyAddedChunksToTargetArray(addedChunks, newChunkArray);
		// We then copy the kept chunks
		copyKeptChunksToTargetArray(removedColumnsIndexes, newChunkArray);
		// We then release the resources of deleted chunks
		releaseRemovedChunks(removedColumnsIndexes);
		// We also transform the needed chunks
		applyChunkTransformations(chunkFactories, chunkTransformations, aliveRows, newChunkArray);

		// Subclasses override doSpawnChunkSet to keep their own type, and the assertion checks
		// that they did.
		final ChunkSet chunkSet = doSpawnChunkSet(chunkFactories, newChunkArray);
		assert getClass() == chunkSet.getClass() : this.getClass();
		return chunkSet;
	}

	private static void copyAddedChunksToTargetArray(
			final IChunk<?>[] addedChunks,
			final IChunk<?>[] targetChunkArray) {
		// We first copy the added chunks at the end of the new chunk array
		System.arraycopy(addedChunks, 0, targetChunkArray, targetChunkArray.length - addedChunks.length, addedChunks.length);
	}

	private void copyKeptChunksToTargetArray(final List<Integer> removedColumnsIndexes,
			final IChunk<?>[] targetChunkArray) {
		// Kept chunks are copied block by block, one block before each removed column and a last
		// block after them. This only works if removedColumnsIndexes is sorted ascending, has no
		// duplicates and stays within range. A duplicate gives a negative length, and
		// System.arraycopy throws on that. For example, with 5 chunks and removed [1, 3], the
		// copies are src 0 to dst 0 (length 1), then src 2 to dst 1 (length 1), then src 4 to dst
		// 2 (length 1). That leaves kept columns 0, 2 and 4 at positions 0 to 2.
		int targetArrayCurrentIndex = 0;
		// We then copy the kept chunks.
		// Each iteration copies the block of kept chunks located before the i-th removed chunk.
		// The current target array information is stored to know where to position each new chunk block in the new array.
		for (int i = 0; i <= removedColumnsIndexes.size(); i++) {
			// This is for the last block of kept chunks which doesn't contain any removed column
			final int removedColumnIndex = i == removedColumnsIndexes.size()
					? this.chunks.length
					: removedColumnsIndexes.get(i);
			// The source start skips the i removed columns already passed. The length is the gap
			// between the current block start and the next removed column.
			System.arraycopy(this.chunks, targetArrayCurrentIndex + i,
					targetChunkArray, targetArrayCurrentIndex,
					removedColumnIndex - i - targetArrayCurrentIndex);
			// The next block goes right after the kept chunks copied so far. That position is the
			// removed column's index minus the i removed columns before it.
			targetArrayCurrentIndex = removedColumnIndex - i;
		}
	}

	private void releaseRemovedChunks(final List<Integer> removedColumnsIndexes) {
		// Release is registered with ActiveCollector rather than run here.
		removedColumnsIndexes.forEach(i -> ActiveCollector.INSTANCE.register(this.chunks[i].destroy()));
	}

	private void applyChunkTransformations(
			final IChunkFactory<?>[] chunkFactories,
			final Map<Integer, ICellFunction> chunkTransformations,
			final int[] aliveRows,
			final IChunk<?>[] newChunkArray) {
		// We finally need to transform the parameterized chunks.
		chunkTransformations.forEach((newColumnIndex, chunkTransformation) -> {
			// newColumnIndex refers to the new layout, both in chunkFactories and in
			// newChunkArray.
			final IChunkFactory<?> factory = chunkFactories[newColumnIndex];
			final IChunk<?> newChunk = spawnChunkFromFactory(factory);

			final IChunk<?> previousChunk = newChunkArray[newColumnIndex];
			final IArrayCursor previousCell = previousChunk.createArrayCursor();
			final ChunkCursor newCell = new ChunkCursor(newChunk);
			// Only alive rows are transformed. Other rows of the new chunk keep what the factory
			// produced.
			for (final int rowIndex : aliveRows) {
				previousCell.moveToPosition(rowIndex);
				newCell.moveToPosition(rowIndex);
				chunkTransformation.transform(previousCell, newCell);
			}
			// The previous chunk is no longer used, we can release the resources
			ActiveCollector.INSTANCE.register(previousChunk.destroy());
			newChunkArray[newColumnIndex] = newChunk;
		});

		// Replacement chunks come straight from the factory and are not compressed here. The
		// warning fires only when this set had already attempted compression.
		if (!chunkTransformations.isEmpty() && hasAttemptedCompression) {
			LOGGER.warning("Transformed chunks have not been compressed.");
		}
	}

	/**
	 * Spawns a {@link ChunkSet} with its constructor using the given fields.
	 * @param chunkFactories The factories of the new {@link ChunkSet}.
	 * @param chunks The chunks of the new {@link ChunkSet}.
	 * @return A new {@link ChunkSet} with the given chunks.
	 */
	protected ChunkSet doSpawnChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks) {
		// The spawned set keeps the size, free-row count and compression flag, since row positions
		// are unchanged.
		return new ChunkSet(chunkFactories,
				chunks,
				this.physicalChunkSize,
				this.hasAttemptedCompression,
				freeRows);
	}

	/**
	 * A simple class containing the parameters of a new column to add in a {@link ChunkSet}.
	 */
	@Data
	static class NewColumnParameters {

		/**
		 * value is used only for columns that are not initialized. type selects the constant chunk
		 * kind when the complete chunk set is spawned.
		 */
		private final int type;
		private final Object value;
		private final boolean isInitialized;
	}
}
