/*
 * Stores records column by column in fixed-size chunk sets, each paired with a long version chunk
 * that records, per row, its state: 0 when appended but not yet committed in a freshly allocated
 * chunk, a positive epoch once committed, the bitwise complement of an epoch once deleted, or -1
 * once freed. A row index splits into a chunk id (row >>> chunkOrder) and an in-chunk row (row &
 * chunkMask), so with chunkOrder 10 row 2050 is row 2 of chunk 2. Writers append rows and commit
 * stamps their versions. The scan, find and transfer methods walk chunks, skip dead ones and test
 * versions against a reader epoch and a visible size. Freeing, chunk destruction, schema changes,
 * epoch rewriting and memory statistics all work on the same parallel chunk-set and version
 * arrays.
 */
package com.selsaren.store.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.ReadableFixedArrayCursor;
import com.ixdaro.memory.DiscardedDataException;
import com.ixdaro.mvcc.internal.structure.IEpochMapper;
import com.ixdaro.store.structure.IDatastoreSchemaUpdater;
import com.ixdaro.util.cells.ICellFunction;
import com.ixdaro.util.cells.IWritableCell;
import com.ixdaro.util.cells.impl.IntegerCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIterator;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.impl.ChunkedBitmap;
import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.logging.MessagesDatastore;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.impl.BooleanStatisticAttribute;
import com.selsaren.monitoring.statistic.impl.IntegerStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.multiversion.IEpoch;
import com.selsaren.multiversion.impl.SquashUtil;
import com.selsaren.plan.IStorePartitionUpdate;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.IDiscardChunkProcedure;
import com.selsaren.store.IInternalRecordSetVersion;
import com.selsaren.store.IRecordSet;
import com.selsaren.store.IRecordSetBase;
import com.selsaren.store.IRecordSetReader;
import com.selsaren.store.IRecordSetView;
import com.selsaren.store.IStorePartitionVersion;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.plan.impl.ResultMerger;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordProcedure;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IVersionedRecordProcedure;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.IWritableRecordSet;
import com.selsaren.store.record.impl.ChunkRecordReader;
import com.selsaren.store.record.impl.Records;
import com.selsaren.store.record.impl.VersionedChunkRecordReader;
import com.selsaren.trove.impl.QIntIntHashMap;

import gnu.trove.list.TIntList;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.TIntIntMap;
import gnu.trove.map.hash.TIntIntHashMap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.BiPredicate;
import java.util.function.Function;
import java.util.function.IntPredicate;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

/**
 * Implementation of the record set based on columns.
 *
 * Records are stored in blocks ({@link ChunkSet}) of a fixed maximum size, alongside a version column
 * holding, for each row, the epoch at which it was created or deleted.
 */
public class ColumnarRecordSet extends AColumnChunkSet implements IRecordSetBase {


	/** Class Logger */
	protected static final Logger logger = MessagesDatastore.getLogger(ColumnarRecordSet.class);

	/** Value used for records that exist in no version (because they have been removed). */
	protected static final long EXIST_IN_NO_VERSION = -1;

	/**
	 * Builds an empty record set. The version array starts with no chunks and grows alongside the
	 * chunk sets through unsafeSetVersionCount. allFields is the identity list of field positions
	 * 0..n-1, and offHeapVectorFields collects every position whose type Types.isOffHeapVector
	 * accepts. The single-value map is stored by reference; it decides which fields the in-place
	 * writer keeps outside the chunks.
	 */
	public ColumnarRecordSet(final IRecordFormat format, final int chunkSize,
			IAllocationSettings[] allocationSettings,
			TIntIntMap singleValuesByField) {
		super(chunkSize);
		// Each instance takes a fresh id from ID_GENERATOR; it is reported as the recordSetId
		// attribute of the memory statistic.
		this.id = ID_GENERATOR.getAsLong();
		this.recordFormat = format;
		this.allocationSettings = allocationSettings;
		this.writer = new ChunkRecordWriter();
		final int[] allFields = new int[format.getFieldCount()];
		for (int i = 0; i < allFields.length; i++) {
			allFields[i] = i;
			if (Types.isOffHeapVector(format.getType(i))) {
				offHeapVectorFields.add(i);
			}
		}
		this.allFields = allFields;
		this.version = new IChunkLong[0];
		this.singleValueByField = singleValuesByField;
	}

	/** Unique identifier to identify this record set. Used in monitoring. */
	protected final long id;

	/** Defines the type of elements in the table */
	protected final IRecordFormat recordFormat;

	/** Versions of the rows */
	protected IChunkLong[] version;

	/**
	 * Positions of the fields whose type is an off-heap vector, filled once in the constructor and
	 * handed to the parent through getOffHeapVectorFields.
	 */
	protected final TIntList offHeapVectorFields = new TIntArrayList();

	/** Number of rows that were written */
	protected int size;

	/** Used to write efficiently into the chunks */
	protected final ChunkRecordWriter writer;

	/** All the fields, as an array. e.g. Used in {@link #createChunkFactories()} */
	protected final int[] allFields;

	/** The value for each field for which getOrdering is SINGLE_VALUE*/
	protected final TIntIntMap singleValueByField;

	/** The settings used for creating the chunks. There is one setting per field. */
	protected final IAllocationSettings[] allocationSettings;

	/**
	 * Optional callback told when a chunk is destroyed; onDestroyCallback merges its cleaner with
	 * the version chunk's own, and null means no extra cleanup.
	 */
	protected IDiscardChunkProcedure discardProcedure;

	/**
	 * Builds a record set on existing structures. The chunk array, version array and writer passed
	 * in are used directly, so a record set made here shares them with its creator, as
	 * spawnToNewFormat and rewriteVersionColumn do. Only allFields and offHeapVectorFields are
	 * rebuilt from the given format, and a new id is drawn.
	 */
	protected ColumnarRecordSet(int chunkOrder, int chunkMask,
			ChunkSet[] chunks,
			IRecordFormat format,
			IChunkLong[] version,
			int size,
			ChunkRecordWriter writer,
			TIntIntMap singleValueByField,
			IDiscardChunkProcedure discardProcedure,
			IAllocationSettings[] allocationSettings) {
		super(chunkOrder, chunkMask, chunks);
		this.id = ID_GENERATOR.getAsLong();
		this.recordFormat = format;
		this.version = version;
		this.size = size;
		this.writer = writer;
		final int[] allFields = new int[format.getFieldCount()];
		for (int i = 0; i < allFields.length; i++) {
			allFields[i] = i;
			if (Types.isOffHeapVector(format.getType(i))) {
				offHeapVectorFields.add(i);
			}
		}
		this.allFields = allFields;
		this.singleValueByField = singleValueByField;
		this.discardProcedure = discardProcedure;
		this.allocationSettings = allocationSettings;
	}

	@Override
	public int size() {
		return size;
	}

	@Override
	public int[] getAllFields() {
		return this.allFields;
	}

	@Override
	protected TIntList getOffHeapVectorFields() {
		return offHeapVectorFields;
	}

	/**
	 * Version check bounded by a reader's visible size: rows at or beyond visibleSize are absent,
	 * and the rest go through existsInScope, which compares no creation epoch with the reader
	 * epoch, so the size bound alone keeps later rows out.
	 */
	public boolean exists(int row, long epoch, long visibleSize) {
		assert row >= 0 : "Negative row value: " + row;
		return row < visibleSize
				&& existsInScope(this.readVersion(row), epoch);
	}

	/**
	 * Reads the row's version and applies the static exists test with no size bound, so the caller
	 * must already know the row lies within the visible size for the epoch.
	 */
	public boolean exists(int row, long epoch) {
		assert row >= 0 : "Negative row value: " + row;
		return exists(readVersion(row), epoch);
	}

	/**
	 * Returns whether a row exists at a given epoch knowing it will be visible within this epoch.
	 *
	 * @param rowVersion the version of the row
	 * @param epoch the epoch to compare the version against
	 * @return whether the row exists at this epoch
	 */
	public static boolean exists(long rowVersion, long epoch) {
		// Worked example: a row created at epoch 3 holds 3, so it exists at epoch 5 but not at 2.
		// Deleting it at epoch 7 stores ~7 = -8; markDeleted(-8) gives 7 back, so it still exists
		// at epoch 5 (7 > 5) but not at 9. A freed row holds -1, and markDeleted(-1) = 0 never
		// exceeds a non-negative epoch.
		return (rowVersion >= 0 && rowVersion <= epoch) // Has been created at a previous epoch
				|| markDeleted(rowVersion) > epoch; // Has not yet been deleted at this epoch
	}

	/**
	 * Returns whether a row exists at a given epoch in the current scope of the record set. The row may not be visible.
	 *
	 * @param rowVersion the version of the row
	 * @param epoch the epoch to compare the version against
	 * @return whether the row exists at this epoch
	 */
	public static boolean existsInScope(long rowVersion, long epoch) {
		// Unlike exists, any non-negative version passes, so uncommitted rows (version 0) and rows
		// committed after the epoch count as present. A deleted row counts while its deletion
		// epoch is later than the epoch; for example, version -8 (deleted at 7) is present at
		// epoch 5.
		return rowVersion >= 0 // Has been created at a previous epoch
				|| markDeleted(rowVersion) > epoch; // Has not yet been deleted at this epoch
	}

	/**
	 * Forward search for the first row from row upwards that exists at epoch, stopping at
	 * visibleSize and returning -1 when there is none. Each time the loop enters a new chunk it
	 * checks the version chunk once and jumps over a dead one.
	 */
	public int getNextValidRow(int row, long epoch, int visibleSize) {
		assert row >= 0 : "Negative row value: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r < visibleSize; r++) {
			int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				IChunkLong versionChunk = version[cId];
				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: "
							+ capacity + " " + versionChunk.capacity();
					// Moves r to the first row of the next chunk: with capacity 1024 and r = 1030,
					// r becomes 2054 and then 2048. That row is tested in the same iteration by
					// reading the next chunk's version, and exists rejects it if it lies past
					// visibleSize.
					r += (capacity);
					r = r / capacity * capacity;
				}
				prevCId = cId;
			}
			if (exists(r, epoch, visibleSize)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Backward search from row down to 0 for the first row that exists at epoch, returning -1 when
	 * none does. The caller must pass a row below visibleSize, as the assertion states.
	 */
	public int getPreviousValidRow(int row, long epoch, int visibleSize) {
		assert row < visibleSize : "Row was above visible size: " + row + " visibleSize " + visibleSize + " at epoch " + epoch;
		final int chunkOrder = this.chunkOrder;
		final int capacity = 1 << chunkOrder;
		int prevCId = -1;
		for (int r = row; r >= 0; r--) {
			int cId = r >>> chunkOrder;
			if (cId != prevCId) {
				IChunkLong versionChunk = version[cId];
				if (versionChunk.isDead()) {
					assert capacity == versionChunk.capacity() : "Unexpected capacity for the version chunk: "
							+ capacity + " " + versionChunk.capacity();
					// Rounds r down to the first row of the dead chunk. The tombstone reports -1
					// there, so the test fails and the loop's decrement lands on the last row of
					// the previous chunk; with capacity 1024, r = 1500 becomes 1024 and then 1023.
					r = r / capacity * capacity;
				}
				prevCId = cId;
			}
			if (exists(r, epoch, visibleSize)) {
				return r;
			}
		}
		return -1;
	}

	/**
	 * Requests fencing before touching the chunk, as every read of chunk data in this class does.
	 * A destroyed chunk reads through a tombstone, which returns -1.
	 */
	protected long readVersion(final int row) {
		ActiveCollector.needsFencing(true);
		IChunkLong versionChunk = version[row >>> chunkOrder];
		return versionChunk.readLong(row & chunkMask);
	}

	protected void markCreated(int row, long epoch) {
		writeVersion(row, epoch);
	}

	/**
	 * Stores the bitwise complement of the deleting epoch over the creation epoch; after this only
	 * the deletion epoch can be recovered from the row.
	 */
	protected void markDeleted(int row, long epoch) {
		writeVersion(row, markDeleted(epoch));
	}

	/**
	 * The bitwise complement is its own inverse: ~7 = -8 and ~(-8) = 7. It maps epochs 0 and above
	 * onto -1 and below, so the sign of a stored version separates live rows from deleted ones,
	 * and ~0 equals EXIST_IN_NO_VERSION.
	 */
	public static long markDeleted(long epoch) {
		return ~epoch;
	}

	/**
	 * Writes directly into the row's version chunk, which must already exist through
	 * ensureCapacity or unsafeSetChunkCount; a tombstone chunk throws DiscardedDataException.
	 */
	protected void writeVersion(final int row, final long value) {
		final int chunkId = row >>> this.chunkOrder;
		final int chunkRow = row & this.chunkMask;
		this.version[chunkId].writeLong(chunkRow, value);
	}

	/**
	 * Returns a new ColumnarRecordSetReader positioned on row; it acquires its fence when created
	 * and resolves the chunk on every field read.
	 */
	@Override
	public IRecordReader read(final int row) {
		IRecordSetReader rsr = this.createRecordSetReader();
		rsr.setRow(row);
		return rsr;
	}

	@Override
	public int[] readDictionarizedFields(final int row, int[] selectedFields) {
		ActiveCollector.needsFencing(true);
		int chunkId = row >>> this.chunkOrder;
		int chunkRow = row & this.chunkMask;
		return this.chunks[chunkId].readDictionarizedFields(chunkRow, selectedFields);
	}

	@Override
	public int append(final IRecordReader record) {
		final int currentSize = size;
		ensureCapacity(currentSize + 1);
		final int chunkId = currentSize >>> chunkOrder;
		final int chunkRow = currentSize & chunkMask;
		ChunkSet chunk = chunks[chunkId];

		// Write at this row
		final ChunkRecordWriter writer = this.writer;
		writer.setWriteRow(chunkRow, chunk);
		record.transfer(writer);

		// Size grows only after the transfer returns; if the transfer throws, size keeps its old
		// value.
		size = currentSize + 1;
		return currentSize;
	}

	/**
	 * Appends, then stamps the row with the given value, bypassing commit. The value follows the
	 * same encoding as commit: a positive epoch for created, its complement for deleted.
	 */
	public int appendWithVersion(IRecordReader record, long version) {
		int row = append(record);
		writeVersion(row, version);
		return row;
	}

	@Override
	protected void unsafeSetChunkCount(int numChunks) {
		super.unsafeSetChunkCount(numChunks);
		unsafeSetVersionCount(numChunks);
	}

	/**
	 * Arrays.copyOf truncates, or pads with nulls; padded slots are filled with fresh zero-filled
	 * version chunks, so the version array follows numChunks in both directions.
	 */
	protected void unsafeSetVersionCount(int numChunks) {
		int numOldChunk = this.version.length;
		IChunkLong[] version = Arrays.copyOf(this.version, numChunks);
		if (numOldChunk < numChunks) {
			for (int c = numOldChunk; c < numChunks; c++) {
				version[c] = createVersionChunk();
			}
		}
		this.version = version;
	}

	/**
	 * A version chunk of chunk size filled with 0L, the value that marks rows written but not yet
	 * committed.
	 */
	protected IChunkLong createVersionChunk() {
		return Chunks.allocator().allocateChunkLong(getChunkSize(), 0L);
	}

	@Override
	protected ChunkSet allocateChunkSet() {
		return new ChunkSet(createChunkFactories(), getChunkSize(), this.recordFormat.getFieldCount());
	}

	@Override
	protected IChunkFactory<?>[] createChunkFactories() {
		IChunkFactory<?>[] factories = new IChunkFactory[this.allFields.length];
		for (int i = 0; i < factories.length; i++) {
			int column = i;
			factories[i] = new ChunkFactory<>(false, allocationSettings == null ? null : allocationSettings[column],
					(allocator, settings, chunkSize) -> {
						return ChunkSet.createChunk(column, recordFormat.getType(column),
								chunkSize, allFields, singleValueByField, allocationSettings, false, true);
					});
		}
		return factories;
	}

	@Override
	public void commit(int initialSize, final IEpoch epoch, final ChunkedBitmap deletions) {
		// Epoch ids must be positive because 0 is the uncommitted marker and negative values are
		// deletion marks.
		if (epoch.getId() <= 0L) {
			throw new IllegalArgumentException("Negative or null epoch " + epoch);
		}

		final long epochId = epoch.getId();

		int currentSize = size;
		for (int row = initialSize; row < currentSize; row++) {
			markCreated(row, epochId);
		}
		if (deletions != null) {
			deletions.forEachBit(new IMatchProcedure() {
				@Override
				public boolean match(int row) {
					markDeleted(row, epochId);
					// Returning true keeps forEachBit going over every deleted row.
					return true;
				}
			});
		}

	}

	@Override
	public void truncate(final int size) {
		final int prevSize = this.size;
		this.size = Math.min(prevSize, size);
		reduceCapacity(this.size);
	}

	@Override
	public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords,final int[] toFields, int numRows) {
		final int chunkOrder = this.chunkOrder;
		final int chunkMask = this.chunkMask;
		final ChunkSet[] chunks = this.chunks;

		assert fromFields.length == toFields.length;
		assert fromRows.length >= numRows;

		// Pre allocate the storage blocks in the output store
		toRecords.ensureCapacity(numRows);
		for (int i = 0; i < numRows; i++) {
			if (fromRows[i] != Integer.MAX_VALUE) {
				// Writes are only started on rows containing information
				// (non padded)
				toRecords.writeStarted(i);
			}
		}

		// Process rows and their indices in chunks
		final int[] chunkRowsMapping = new int[numRows << 1];
		int chunkNumRows = 0;
		int currentChunkId = -1;

		// Ensure that chunks are not modified while copying their data
		ActiveCollector.needsFencing(true);

		// Fills chunkRowsMapping with (in-chunk row, output index) pairs for the current run of
		// rows from one chunk; its numRows << 1 slots cover the case where all rows land in one
		// chunk.
		for (int i = 0; i < numRows; i++) {
			final int fromRow = fromRows[i];
			if (fromRow == Integer.MAX_VALUE) {
				continue;
			}
			final int chunkId = fromRow >>> chunkOrder;
			// A run ends whenever the chunk changes, so rows need not be sorted; unsorted input
			// only produces more and shorter runs. Example with chunkOrder 2: fromRows [1, 2, 5,
			// MAX, 6] give pairs (1,0),(2,1) on chunk 0, then (1,2),(2,4) on chunk 1.
			if (chunkId != currentChunkId) {
				if (chunkNumRows > 0) {
					chunks[currentChunkId].transfer(fromFields, toRecords, toFields,
							chunkRowsMapping, chunkNumRows);
					chunkNumRows = 0;
				}
				currentChunkId = chunkId;
			}
			final int mappingIdx = chunkNumRows << 1;
			chunkRowsMapping[mappingIdx] = fromRow & chunkMask;
			chunkRowsMapping[mappingIdx + 1] = i;
			chunkNumRows += 1;
		}
		// Flushes the last run, which the loop itself never sends.
		if (chunkNumRows > 0) {
			chunks[currentChunkId].transfer(fromFields, toRecords, toFields,
					chunkRowsMapping, chunkNumRows);
		}

		// Complete all initiated writes
		for (int i = 0; i < numRows; i++) {
			if (fromRows[i] == Integer.MAX_VALUE) {
				continue;
			}
			toRecords.writeComplete(i);
		}
	}

	/**
	 * Scans with no non-null field, so every row that passes the version test is processed.
	 */
	public void scan(long epoch, int visibleSize, IRecordProcedure procedure) {
		scan(epoch, visibleSize, procedure, -1);
	}

	/**
	 * Visits rows among the first visibleSize positions in chunk order, calling the procedure with
	 * the global row and a reader positioned on it. A procedure returning false stops the scan,
	 * and complete() runs exactly once on every path. A negative nonNullField accepts all rows;
	 * otherwise rows where that column is null are skipped. With chunk size 1024 and visibleSize
	 * 2500, the chunks get limits 1024, 1024 and 452.
	 */
	public void scan(long epoch, int visibleSize, IRecordProcedure procedure, int nonNullField) {
		final int chunkSize = 1 << this.chunkOrder;

		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final boolean allowNull = nonNullField < 0;

		// Iterate over chunks
		for (int left = visibleSize, chunkId = 0; chunkId < chunks.length && left > 0; left -= chunkSize, chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			final IChunkLong version = versions[chunkId];

			int row = 0;
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			// A dead chunk set or version chunk is skipped, and left is still reduced by a full
			// chunk in the loop update.
			if (chunk.isDead() || version.isDead())
				continue;

			// One reader per chunk; setRow then only moves it within that chunk.
			final IRecordSetReader reader = createReader(chunk);
			final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
			final int chunkBase = chunkId << this.chunkOrder;
			final int chunkLimit = Math.min(left, chunkSize);

			ActiveCollector.needsFencing(true);

			if (allowNull) {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					// In this branch existsInScope decides, so uncommitted rows (version 0) are
					// included.
					if (existsInScope(rowVersion, epoch)) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			} else {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					// In this branch a row needs a committed version no later than epoch, or a
					// deletion epoch later than epoch, plus a non-null value in the chosen column;
					// version 0 does not pass.
					if (((rowVersion > 0 && rowVersion <= epoch) || markDeleted(rowVersion) > epoch)
							&& !uniqueField.isNull(row)) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * With no filter this is a full scan bounded by visibleSize and epoch. With a filter,
	 * scanFilteredRows visits only the filter's rows and reads neither versions nor the epoch.
	 */
	public void scan(long epoch, int visibleSize, IRecordProcedure procedure, IBitmap filteredRows, int nonNullField) {
		if (filteredRows == null)
			this.scan(epoch, visibleSize, procedure, nonNullField);
		else
			scanFilteredRows(procedure, filteredRows, nonNullField);
	}

	/**
	 * Visits every row of filteredRows with a reader that also exposes the row's version, and
	 * tells the procedure when chunks are finished. The filter must be non-null and name rows of
	 * live chunks only, as the assertions require.
	 */
	public void scan(IVersionedRecordProcedure procedure, IBitmap filteredRows) {
		assert filteredRows != null;
		final int chunkOrder = this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;

		int currentChunkId = -1;
		int chunkBase = 0;
		int row = 0;
		final IIntIterator filter = filteredRows.getIterator();
		IRecordSet.IVersionedRecordSetReader reader = null;
		while (filter.hasNext()) {
			row = filter.next();
			final int chunkId = row >>> chunkOrder;
			final ChunkSet chunk = chunks[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			assert !chunk.isDead() : "Chunk cannot be dead " + chunkId + " - row " + row;
			// On entering a new chunk, onChunkCompletion is called in order for every chunk id
			// from the previous one up to just below the new one, including chunks with no
			// filtered rows; the first time, the range starts at 0. Example: a first row in chunk
			// 2 reports chunks 0 and 1, and moving then to chunk 5 reports 2, 3 and 4.
			if (currentChunkId != chunkId) {
				IntStream
						.range(Math.max(currentChunkId, 0), chunkId)
						.forEachOrdered(procedure::onChunkCompletion);
				reader = createVersionedReader(chunk, version[chunkId]);
				chunkBase = chunkId << chunkOrder;
				currentChunkId = chunkId;
			}
			reader.setRow(row - chunkBase);
			procedure.process(row, reader);
		}
		// After the loop, only the last chunk can still be unreported. It is reported only when
		// the last visited row is the final slot of its chunk, such as row 2047 with chunkMask
		// 1023.
		if ((row & chunkMask) == chunkMask) {
			procedure.onChunkCompletion(currentChunkId);
		}

	}

	/**
	 * Visits rows from firstRow up to but excluding lastRow that pass existsInScope at epoch, with
	 * the same stop-and-complete contract as scan. The loop update reduces left by the rows the
	 * chunk covered. Example with chunk size 1024, firstRow 1000 and lastRow 1100: left starts at
	 * 100, chunk 0 covers rows 1000 to 1023 and left falls to 76, then chunk 1 covers rows 1024 to
	 * 1099.
	 */
	public void rangeScan(long epoch, int firstRow, int lastRow, IRecordProcedure procedure) {
		final int chunkOrder = this.chunkOrder;
		final int chunkSize = 1 << chunkOrder;

		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final int firstChunkId = firstRow >>> chunkOrder;
		int firstChunkRow;

		// Iterate over chunks, left being the number of rows still to handle
		for (int left = lastRow - firstRow, chunkId = firstChunkId; chunkId < chunks.length && left > 0; left -= chunkSize - firstChunkRow, chunkId++) {
			final ChunkSet chunk = chunks[chunkId];
			final IChunkLong version = versions[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId;
			// we only jump to the first row for the first chunk
			firstChunkRow = chunkId != firstChunkId ? 0 : firstRow & chunkMask;
			// firstChunkRow is assigned before the dead-chunk check, so the loop update can still
			// subtract the right amount when a chunk is skipped.
			if (chunk.isDead() || version.isDead())
				continue;

			final IRecordSetReader reader = createReader(chunk);
			final int chunkBase = chunkId << chunkOrder;

			int row = firstChunkRow;
			// For the first chunk the limit is measured from firstChunkRow, so row + left may stop
			// inside the chunk; otherwise the chunk end is the bound.
			final int chunkLimit = Math.min(row + left, chunkSize);
			for (; row < chunkLimit; row++) {
				long rowVersion = version.readLong(row);
				if (existsInScope(rowVersion, epoch)) {
					// Process the row
					reader.setRow(row);
					if (!(procedure.process(chunkBase + row, reader))) {
						procedure.complete();
						return;
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Visits only the rows named by filteredRows, in the filter's order, with no version or epoch
	 * check, so the filter alone decides which rows are wanted. Rows in dead chunks are skipped, a
	 * negative nonNullField accepts nulls, and a false return from the procedure ends the scan
	 * after complete().
	 */
	protected void scanFilteredRows(IRecordProcedure procedure, IBitmap filteredRows, int nonNullField) {
		assert filteredRows != null;
		final int chunkOrder = this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final boolean allowNulls = nonNullField < 0;

		ChunkSet currentChunk = null;
		IChunk<?> nullCheckChunk = null;
		final IIntIterator filter = filteredRows.getIterator();
		IRecordSetReader reader = null;
		while (filter.hasNext()) {
			int row = filter.next();
			final int chunkId = row >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunk = chunks[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			if (chunk.isDead()) {
				continue;
			}

			ActiveCollector.needsFencing(true);

			// The reader and the null-check column are rebuilt only when the row falls in a
			// different chunk set from the previously processed row.
			if (currentChunk != chunk) {
				reader = createReader(chunk);
				nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
			}
			// TODO better reader to avoid that
			if (allowNulls) {
				reader.setRow(row - chunkBase);
				// Process the row
				if (!(procedure.process(row, reader))) {
					procedure.complete();
					return;
				}
			} else if (!nullCheckChunk.isNull(row - chunkBase)) {
				reader.setRow(row - chunkBase);
				if (!(procedure.process(row, reader))) {
					procedure.complete();
					return;
				}
			}
			currentChunk = chunk;
		}
		procedure.complete();
	}

	/**
	 * Scans the whole set up to size, which is the state inside the writing transaction. Any row
	 * whose version is 0 or positive counts, so appended but uncommitted rows are seen, while rows
	 * holding a deletion mark or -1 are not. No epoch is involved; dead chunks are skipped and the
	 * stop-and-complete contract matches scan.
	 */
	public void scanInTransaction(IRecordProcedure procedure, int nonNullField) {
		int left = size;
		final int chunkSize = 1 << this.chunkOrder;

		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final boolean allowNull = nonNullField < 0;

		// Iterate over chunks
		for (int c = 0; c < chunks.length && left > 0; left -= chunkSize, c++) {
			final ChunkSet chunk = chunks[c];
			final IChunkLong version = versions[c];
			int row = 0;
			assert chunk != null : "Chunk cannot be null " + c + " - row " + row;
			if (chunk.isDead() || version.isDead())
				continue;

			// Ensure that chunks are not modified while scanning
			ActiveCollector.needsFencing(true);

			final IRecordSetReader reader = createReader(chunk);
			final int chunkBase = c << this.chunkOrder;
			final int chunkLimit = Math.min(left, chunkSize);
			final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
			if (allowNull) {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					if (rowVersion >= 0) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			} else {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					if (rowVersion >= 0 && !uniqueField.isNull(row)) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Same scan as the two-argument form, but rows set in deletions are also skipped; this is the
	 * same kind of bitmap that commit takes.
	 */
	public void scanInTransaction(IRecordProcedure procedure, int nonNullField, ChunkedBitmap deletions) {
		if (deletions == null) {
			scanInTransaction(procedure, nonNullField);
			return;
		}

		int left = size;
		final int chunkSize = 1 << this.chunkOrder;

		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versions = this.version;
		final boolean allowNull = nonNullField < 0;

		// Iterate over chunks
		for (int c = 0; c < chunks.length && left > 0; left -= chunkSize, c++) {
			final ChunkSet chunk = chunks[c];
			final IChunkLong version = versions[c];
			int row = 0;
			assert chunk != null : "Chunk cannot be null " + c + " - row " + row;
			if (chunk.isDead() || version.isDead())
				continue;

			// Ensure that chunks are not modified while scanning
			ActiveCollector.needsFencing(true);

			final IRecordSetReader reader = createReader(chunk);
			final int chunkBase = c << this.chunkOrder;
			final int chunkLimit = Math.min(left, chunkSize);
			final IChunk<?> uniqueField = allowNull ? null : chunk.getColumn(nonNullField);
			if (allowNull) {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					// deletions is indexed by global row, so chunkBase is added to the in-chunk
					// row.
					if (rowVersion >= 0 && !deletions.get(chunkBase + row)) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			} else {
				for (; row < chunkLimit; row++) {
					long rowVersion = version.readLong(row);
					if (rowVersion >= 0 && !deletions.get(chunkBase + row) && !uniqueField.isNull(row)) {
						// Create a record reader on the current row
						reader.setRow(row);
						// Process the row
						if (!(procedure.process(chunkBase + row, reader))) {
							procedure.complete();
							return;
						}
					}
				}
			}
		}
		procedure.complete();
	}

	/**
	 * Dispatches to the cheaper variants when a bitmap is absent. With both bitmaps present, it
	 * walks the filter like scanFilteredRows and also drops rows set in deletions; versions are
	 * not read on this path.
	 */
	protected void scanInTransaction(IRecordProcedure procedure, IBitmap filteredRows, int nonNullField, ChunkedBitmap deletions) {
		if (filteredRows == null) {
			scanInTransaction(procedure, nonNullField, deletions);
			return;
		}
		if (deletions == null) {
			scanFilteredRows(procedure, filteredRows, nonNullField);
			return;
		}

		final int chunkOrder = this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final boolean allowNulls = nonNullField < 0;

		ChunkSet currentChunk = null;
		IChunk<?> nullCheckChunk = null;
		final IIntIterator filter = filteredRows.getIterator();
		IRecordSetReader reader = null;
		while (filter.hasNext()) {
			final int row = filter.next();
			final int chunkId = row >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunk = chunks[chunkId];
			assert chunk != null : "Chunk cannot be null " + chunkId + " - row " + row;
			if (chunk.isDead()) {
				continue;
			}

			ActiveCollector.needsFencing(true);

			if (currentChunk != chunk) {
				reader = createReader(chunk);
				nullCheckChunk = allowNulls ? null : chunk.getColumn(nonNullField);
			}
			// TODO better reader to avoid that
			if (allowNulls) {
				if (!deletions.get(row)) {
					reader.setRow(row - chunkBase);
					// Process the row
					if (!(procedure.process(row, reader))) {
						procedure.complete();
						return;
					}
				}
			} else if (!nullCheckChunk.isNull(row - chunkBase) && !deletions.get(row)) {
				reader.setRow(row - chunkBase);
				if (!(procedure.process(row, reader))) {
					procedure.complete();
					return;
				}
			}
			currentChunk = chunk;
		}
		procedure.complete();
	}

	/**
	 * Reports rows that differ from a reference version, walking chunks and rows from last to
	 * first. A row is addedAfter when its version is greater than referenceVersion. It is
	 * deletedAfter when it lay within the reference version's visible size and its deletion epoch
	 * is later than referenceVersion. For a non-negative reference, uncommitted rows (0) and freed
	 * rows (-1) meet neither test.
	 */
	protected void scanDiffReverseOrder(long referenceVersion, int referenceVersionVisibleSize, IRecordDiffProcedure procedure) {
		final int chunkOrder = this.chunkOrder;
		final int chunkMask = this.chunkMask;
		final int chunkSize = 1 << chunkOrder;

		final ChunkSet[] chunks = this.chunks;
		final IChunkLong[] versionChunks = this.version;

		// Only the first chunk visited starts below its end, at the in-chunk position of the last
		// written row; afterwards lastChunkRow is reset to chunkSize - 1. Example: size 1500 with
		// chunk size 1024 starts chunk 1 at row 475.
		int lastChunkRow = (this.size - 1) & chunkMask;
		for (int chunkSetIndex = chunks.length - 1; chunkSetIndex >= 0; chunkSetIndex--) {
			final IChunkLong versionChunk = versionChunks[chunkSetIndex];
			final ChunkSet chunk = chunks[chunkSetIndex];
			if (!versionChunk.isDead() && !chunk.isDead()) {
				ActiveCollector.needsFencing(true);
				final IRecordSetReader reader = createReader(chunk);
				final int chunkBase = chunkSetIndex << chunkOrder;
				for (int chunkRow = lastChunkRow; chunkRow>=0; chunkRow--) {
					final long version = versionChunk.readLong(chunkRow);
					final int row = chunkBase + chunkRow;

					final boolean addedAfter = version > referenceVersion;
					// ~referenceVersion > version holds exactly when version is a deletion mark
					// for an epoch after referenceVersion, because ~ reverses order. With
					// reference 5, ~5 = -6; a row deleted at 7 holds -8 and qualifies, while one
					// deleted at 3 holds -4 and does not.
					final boolean deletedAfter = (row < referenceVersionVisibleSize)
							&& markDeleted(referenceVersion) > version;

					if (addedAfter || deletedAfter) {
						reader.setRow(chunkRow);
						procedure.process(reader, row, addedAfter, deletedAfter);
					}
				}
			}
			lastChunkRow = chunkSize - 1;
		}
	}

	/*
	 * Find rows based on the value of a field
	 */
	protected IBitmap findRowsEqualTo(int fieldIndex, Object value, int limit, int visibleSize, IBitmap filter, long epoch) {
		// Without a filter the search covers the first visibleSize rows and tests the epoch
		// through the version chunks; with a filter only the filter's rows are checked and the
		// epoch is not passed on.
		if (filter == null) {
			return findRowsEqualToWithoutFilter(fieldIndex, value, limit, visibleSize, epoch);
		} else {
			return findRowsEqualToWithFilter(fieldIndex, value, limit, filter, visibleSize);
		}
	}

	/**
	 * Adds to result the filtered rows whose field equals value, chunk by chunk, with no limit and
	 * no version check; the filter must not be null.
	 */
	protected void findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, IBitmap result) {
		assert filter != null : "Filter cannot be null";
		final IBitmapIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			// peek gives the next filtered row without consuming it, so its chunk id tells which
			// chunk set handles the coming rows.
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, 0, result);
			}
			// Jumping to the first row of the next chunk guarantees progress whatever the chunk
			// set consumed, and it skips the rest of a dead chunk.
			iterator.jumpTo((chunkId + 1) << chunkOrder);
		}
	}

	/**
	 * Searches the first visibleSize rows chunk by chunk into a bitmap sized for visibleSize. Each
	 * chunk set gets its version chunk, the epoch and its row limit, as in scan. A limit of 0
	 * means unlimited; otherwise the search stops after the first chunk that brings the result
	 * cardinality up to the limit.
	 */
	protected IBitmap findRowsEqualToWithoutFilter(int fieldIndex, Object value, int limit, int visibleSize, long epoch) {
		final ChunkSet[] chunks = this.chunks;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final int chunkSize = 1 << chunkOrder;
		final boolean noLimitSize = limit == 0;
		for (int left = visibleSize, chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}

			ActiveCollector.needsFencing(true);

			chunkSet.findRowsEqualTo(fieldIndex, value, epoch, version, chunkBase, chunkLimit, limit, result);

			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}

		return result;
	}

	/**
	 * Filtered variant: each chunk set receives the shared iterator positioned on its first
	 * filtered row, and the limit is checked after each live chunk. No epoch or version chunk is
	 * passed, so the filter alone decides which rows are candidates.
	 */
	protected IBitmap findRowsEqualToWithFilter(int fieldIndex, Object value, int limit, IBitmap filter, int visibleSize) {
		assert filter != null;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final boolean noLimitSize = limit == 0;

		final IBitmapIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			iterator.jumpTo((chunkId + 1) << chunkOrder);
		}

		return result;
	}

	/**
	 * Same split as findRowsEqualTo, matching against a set of values instead of a single value.
	 */
	protected IBitmap findRowsInSet(int fieldIndex, Set<Object> values, int limit, int visibleSize, IBitmap filter, long epoch) {
		if (filter == null) {
			return findRowsInSetWithoutFilter(fieldIndex, values, limit, visibleSize, epoch);
		} else {
			return findRowsInSetWithFilter(fieldIndex, values, limit, filter, visibleSize);
		}
	}

	/**
	 * Same chunk walk, bitmap sizing and limit rule as findRowsEqualToWithoutFilter, with a set of
	 * values.
	 */
	protected IBitmap findRowsInSetWithoutFilter(int fieldIndex, Set<Object> values, int limit, int visibleSize, long epoch) {
		final ChunkSet[] chunks = this.chunks;
		final int chunkSize = 1 << this.chunkOrder;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final boolean noLimitSize = limit == 0;
		for (int left = visibleSize, chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}
			ActiveCollector.needsFencing(true);
			chunkSet.findRowsInSet(fieldIndex, values, epoch, version, chunkBase, chunkLimit, limit, result);
			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}
		return result;
	}

	protected IBitmap findRowsInSetWithFilter(int fieldIndex, Set<Object> values, int limit, IBitmap filter, int visibleSize) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(visibleSize);
		final IBitmapIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(fieldIndex, values, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			iterator.jumpTo((chunkId + 1) << chunkOrder);
		}
		return result;
	}

	/**
	 * Dispatches on which of filter and deletions are present. An empty filter is itself returned
	 * as the result, so the caller gets back the same bitmap object rather than a new one.
	 */
	protected IBitmap findRowsInTransactionEqualTo(int fieldIndex, Object value, int limit, IBitmap filter, IBitmap deletions) {
		if (filter == null) {
			if (deletions == null) {
				return findRowsInTransactionEqualTo(fieldIndex, value, limit);
			} else {
				return findRowsInTransactionEqualTo(fieldIndex, value, limit, deletions);
			}
		} else {
			if (filter.isEmpty()) {
				return filter;
			}
			if (deletions == null) {
				return findRowsInTransactionEqualToWithFilter(fieldIndex, value, limit, filter);
			} else {
				return findRowsInTransactionEqualToWithFilter(fieldIndex, value, limit, filter, deletions);
			}
		}
	}

	/**
	 * Searches all size rows of the transaction's state. The chunk set receives the version chunk
	 * but no epoch, and the bitmap is sized with size rather than with a visible size; limit 0
	 * means unlimited.
	 */
	protected IBitmap findRowsInTransactionEqualTo(int fieldIndex, Object value, int limit) {
		int left = size;
		final int chunkSize = 1 << this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;
		for (int chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}
			ActiveCollector.needsFencing(true);
			chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, version, chunkBase, chunkLimit, limit, result);
			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Same walk as the form above, also passing the deletions bitmap to each chunk set.
	 */
	protected IBitmap findRowsInTransactionEqualTo(int fieldIndex, Object value, int limit, IBitmap deletions) {
		int left = size;
		final int chunkSize = 1 << this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;
		for (int chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}
			ActiveCollector.needsFencing(true);
			chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, version, deletions, chunkBase, chunkLimit, limit, result);
			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Walks the filter one chunk at a time. This variant calls the chunk set's plain
	 * findRowsEqualTo, with neither versions nor deletions.
	 */
	protected IBitmap findRowsInTransactionEqualToWithFilter(int fieldIndex, Object value, int limit, IBitmap filter) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsEqualTo(fieldIndex, value, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			// Consumes any filtered rows left in this chunk by calling next until the peeked row
			// belongs to another chunk; this is also what moves past the rows of a dead chunk.
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				// Jump to next chunk (avoid call to IBitmapIterator.jumpTo())
				iterator.next();
			}
		}
		return result;
	}

	/**
	 * Like the filtered variant above, except that the chunk set also receives the deletions
	 * bitmap.
	 */
	protected IBitmap findRowsInTransactionEqualToWithFilter(int fieldIndex, Object value, int limit, IBitmap filter, IBitmap deletions) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionEqualTo(fieldIndex, value, iterator, deletions, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				// Jump to next chunk (avoid call to IBitmapIterator.jumpTo())
				iterator.next();
			}
		}
		return result;
	}

	/**
	 * Set-of-values counterpart of findRowsInTransactionEqualTo, with the same dispatch and the
	 * same empty-filter shortcut.
	 */
	protected IBitmap findRowsInTransactionInSet(int fieldIndex, Set<Object> values, int limit, IBitmap filter, IBitmap deletions) {
		if (filter == null) {
			if (deletions == null) {
				return findRowsInTransactionInSet(fieldIndex, values, limit);
			} else {
				return findRowsInTransactionInSet(fieldIndex, values, limit, deletions);
			}
		} else {
			if (filter.isEmpty()) {
				return filter;
			}

			if (deletions == null) {
				return findRowsInTransactionInSetWithFilter(fieldIndex, values, limit, filter);
			} else {
				return findRowsInTransactionInSetWithFilter(fieldIndex, values, limit, filter, deletions);
			}
		}
	}

	protected IBitmap findRowsInTransactionInSet(int fieldIndex, Set<Object> values, int limit) {
		int left = size;
		final int chunkSize = 1 << this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;
		for (int chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}
			ActiveCollector.needsFencing(true);
			chunkSet.findRowsInTransactionInSet(fieldIndex, values, version, chunkBase, chunkLimit, limit, result);
			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}
		return result;
	}

	protected IBitmap findRowsInTransactionInSet(int fieldIndex, Set<Object> values, int limit, IBitmap deletions) {
		int left = size;
		final int chunkSize = 1 << this.chunkOrder;
		final ChunkSet[] chunks = this.chunks;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final boolean noLimitSize = limit == 0;
		for (int chunkLimit, i = 0; (i < chunks.length) && (0 < left); i++, left -= chunkLimit) {
			final ChunkSet chunkSet = chunks[i];
			final IChunkLong version = this.version[i];
			chunkLimit = Math.min(left, chunkSize);
			int chunkBase = i << chunkOrder;
			assert chunkSet != null : "ChunkSet cannot be null " + i + " - row " + chunkBase;
			if (chunkSet.isDead() || version.isDead()) {
				continue;
			}
			ActiveCollector.needsFencing(true);
			chunkSet.findRowsInTransactionInSet(fieldIndex, values, version, deletions, chunkBase, chunkLimit, limit, result);
			if (!noLimitSize && result.cardinality() >= limit) {
				return result;
			}
		}
		return result;
	}

	/**
	 * Uses the chunk set's plain findRowsInSet with the filter iterator, passing neither versions
	 * nor deletions.
	 */
	protected IBitmap findRowsInTransactionInSetWithFilter(int fieldIndex, Set<Object> values, int limit, IBitmap filter) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInSet(fieldIndex, values, iterator, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				// Jump to next chunk (avoid call to IBitmapIterator.jumpTo())
				iterator.next();
			}
		}
		return result;
	}

	protected IBitmap findRowsInTransactionInSetWithFilter(int fieldIndex, Set<Object> values, int limit, IBitmap filter, IBitmap deletions) {
		assert filter != null;
		final boolean noLimitSize = limit == 0;
		final IBitmap result = ResultMerger.createEmptyBitmap(size);
		final IIntIterator iterator = filter.getIterator();
		while (iterator.hasNext()) {
			final int chunkId = iterator.peek() >>> chunkOrder;
			final int chunkBase = chunkId << chunkOrder;
			final ChunkSet chunkSet = chunks[chunkId];
			assert chunkSet != null : "Chunk cannot be null " + chunkId + " - row " + chunkBase;
			if (!chunkSet.isDead()) {
				ActiveCollector.needsFencing(true);
				chunkSet.findRowsInTransactionInSet(fieldIndex, values, iterator, deletions, chunkBase, limit, result);
				if (!noLimitSize && result.cardinality() >= limit) {
					return result;
				}
			}
			while (iterator.hasNext() && chunkId == (iterator.peek() >>> chunkOrder)) {
				// Jump to next chunk (avoid call to IBitmapIterator.jumpTo())
				iterator.next();
			}
		}
		return result;
	}

	// ----------------------------------------------------------------------------------
	// CopyOnWrite / Multi-version concurrency control
	// ----------------------------------------------------------------------------------

	/**
	 * Creates a reader on the rows of the given chunk set.
	 */
	public IRecordSetReader createReader(ChunkSet chunk) {
		// Each reader gets its own cursor from the chunk set; setRow on the returned reader takes
		// in-chunk rows.
		return new ChunkRecordReader(this.recordFormat, chunk.createCursor());
	}

	/**
	 * Pairs the chunk-set cursor with the given version chunk, so a versioned procedure can read
	 * the row's version next to its fields; rows are in-chunk positions.
	 */
	protected IRecordSet.IVersionedRecordSetReader createVersionedReader(ChunkSet chunk, IChunkLong versionChunk) {
		return new VersionedChunkRecordReader(this.recordFormat, chunk.createCursor(), versionChunk);
	}

	/**
	 * Within one chunk, frees each row in [fromRow, toRow) whose version is a deletion mark for an
	 * epoch at or before toEpoch. The version becomes -1, the chunk set releases the row and
	 * onFreeingRow is notified. Versions of -1 and non-negative versions are left alone. Example:
	 * toEpoch 9 frees a row holding ~7 = -8 but not one holding ~12 = -13.
	 */
	protected void freeRowsInRange(int chunkId, long fromEpoch, long toEpoch, int fromRow, int toRow) {
		IChunkLong version = this.version[chunkId];
		ChunkSet chunk = chunks[chunkId];
		assert 0 <= fromRow & toRow <= version.capacity();
		for (int row = fromRow; row < toRow; row++) {
			long rowVersion = version.readLong(row);
			// rowVersion < -1 selects deletion marks only, since -1 already means freed.
			if (rowVersion < EXIST_IN_NO_VERSION
					&& toEpoch >= markDeleted(rowVersion)) {
				version.writeLong(row, EXIST_IN_NO_VERSION);
				chunk.freeRow(row);
				onFreeingRow(chunkId, row);
			}
		}
	}

	/**
	 * Hook called after each row is freed, with the chunk id and in-chunk row; empty here.
	 */
	protected void onFreeingRow(int chunkId, int rowInChunk) {
		// Nothing, to override
	}

	@Override
	public void freeRow(int row) {
		final int chunkId = row >>> chunkOrder;
		final int rowInChunk = row & chunkMask;
		this.chunks[chunkId].freeRow(rowInChunk);
		onFreeingRow(chunkId, rowInChunk);
	}

	@Override
	protected Runnable onDestroyCallback(int chunkId) {
		IChunkLong versionChunk = version[chunkId];
		version[chunkId] = new TombStoneVersionChunk(versionChunk.capacity());
		IDiscardChunkProcedure proc = discardProcedure;
		return ActiveCollector.merge(
				versionChunk.destroy(),
				proc != null ? proc.onChunkDiscarded(chunkId) : ActiveCollector.EMPTY_CLEANER);
	}

	/**
	 * Direct read of one numeric column, with no fencing and no version check; the row must lie in
	 * a live chunk.
	 */
	public double readDouble(int row, int column) {
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		ChunkSet chunk = chunks[chunkId];
		return chunk.readDouble(chunkRow, column);
	}

	public long readLong(int row, int column) {
		final int chunkId = row >>> chunkOrder;
		final int chunkRow = row & chunkMask;
		ChunkSet chunk = chunks[chunkId];
		return chunk.readLong(chunkRow, column);
	}

	public void setDiscardProcedure(IDiscardChunkProcedure discardProcedure) {
		this.discardProcedure = discardProcedure;
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.recordFormat;
	}

	/**
	 * Return the number of rows used for the entire set
	 *
	 * @return the number of rows used
	 */
	public int getUsedRows() {
		// Sums the physical chunk size of every non-null, live chunk set.
		int usedRows = 0;
		for (int i = 0; i < chunks.length; i++) {
			ChunkSet chunk = chunks[i];
			if (chunk != null && !chunk.isDead()) {
				usedRows += chunk.getPhysicalChunkSize();
			}
		}
		return usedRows;
	}

	/**
	 * Predicate with a chunk index as filter. The predicate indicates if a row is free by using the chunk's version column
	 *
	 * @param chunkId Id of the chunk
	 * @return Predicate indicating if the row is free
	 */
	@Override
	protected IntPredicate freeRowPredicate(int chunkId) {
		// A row counts as free when its version is -1; a destroyed chunk's tombstone returns -1
		// everywhere, so all of its rows count as free.
		final IChunkLong version = this.version[chunkId];
		return row -> version.readLong(row) == EXIST_IN_NO_VERSION;
	}

	/**
	 * Computes the epoch and row window between two versions of the set and frees the rows deleted
	 * inside it. A null versionBefore starts the row window at 0. The epoch window starts one past
	 * SquashUtil.getEpoch(versionBefore) and ends at versionAfter's epoch.
	 */
	protected void freeUnreachableRows(IInternalRecordSetVersion versionBefore, IInternalRecordSetVersion versionAfter) {
		long epochBefore = SquashUtil.getEpoch(versionBefore);
		long epochAfter = versionAfter.getEpochId();
		int fromRow = versionBefore == null ? 0 : versionBefore.size();
		int toRow = versionAfter.size();
		freeUnreachableRows(epochBefore + 1, epochAfter, fromRow, toRow);
	}

	/**
	 * Visits every chunk touching rows [fromRow, toRow) and frees the in-chunk slice of that range
	 * in each one, skipping dead chunk sets and tombstoned version chunks. Example with chunk size
	 * 1024, fromRow 1000 and toRow 2100: chunk 0 gets [1000, 1024), chunk 1 the whole [0, 1024),
	 * and chunk 2 gets [0, 52).
	 */
	protected void freeUnreachableRows(long fromEpoch, long toEpoch, int fromRow, int toRow) {
		int chunkSize = 1 << chunkOrder;
		int fromChunkId = fromRow >>> chunkOrder;
		// toRow is exclusive, so the last chunk is the one holding toRow - 1; toRow 0 gives -1 and
		// no chunk is visited.
		int toChunkId = 0 == toRow ? -1 : (toRow - 1) >>> chunkOrder;
		for (int chunkId = fromChunkId; chunkId <= toChunkId; chunkId++) {
			assert chunkId < chunks.length : chunkId + " " + Arrays.toString(chunks) + " " + toRow + " " + toChunkId + " " + chunkOrder;
			ChunkSet chunkSet = chunks[chunkId];
			IChunkLong version = this.version[chunkId];
			if (chunkSet.isDead() || version instanceof TombStoneVersionChunk) {
				continue;
			}
			int chunkMinRow = chunkId * chunkSize;
			int chunkMaxRow = (chunkId + 1) * chunkSize - 1;
			assert fromRow <= chunkMaxRow;
			assert toRow >= chunkMinRow;
			// A chunk that starts at or after fromRow is scanned from its first row, and a chunk
			// that ends before toRow is scanned to its end; otherwise the masked bound applies.
			int frRowInChunk = (fromRow <= chunkMinRow) ? 0 : fromRow & chunkMask;
			int toRowInChunk = (toRow > chunkMaxRow) ? chunkSize : toRow & chunkMask;
			freeRowsInRange(chunkId, fromEpoch, toEpoch, frRowInChunk, toRowInChunk);
		}
	}

	protected void freeAllRowsCreatedAfter(IInternalRecordSetVersion versionBefore) {
		freeAllRowsCreatedAfter(versionBefore.size());
	}

    /**
     * Rolls back to sizeBefore rows. Chunks lying wholly past sizeBefore are destroyed, then the
     * rows appended after sizeBefore in the chunk where it ends are freed and set to -1; size
     * itself is not changed here. Example with chunk size 1024, sizeBefore 1500 and size 3000:
     * chunk 2 is destroyed, then rows 476 to 1023 of chunk 1 are freed.
     */
    protected void freeAllRowsCreatedAfter(int sizeBefore) {
		int chunkSize = getChunkSize();
		// ceil gives the first chunk with no row below sizeBefore: sizeBefore 1024 gives 1, and
		// 1500 gives 2. floor((size - 1) / chunkSize) is the chunk holding the last row, so size 0
		// gives -1 and nothing is destroyed.
		int firstChunkToDestroy = (int) Math.ceil((1.0 * sizeBefore) / chunkSize);
		int lastChunkToDestroy = (int) Math.floor((1.0 * (size - 1)) / chunkSize);
		for (int chunkId = firstChunkToDestroy; chunkId <= lastChunkToDestroy; chunkId++) {
			if (!chunks[chunkId].isDead())
				destroyChunk(chunkId, false);
		}
	    // Also delete rows in the last chunk of the before version if the size of this chunk changed
	    // If sizeBefore is 0 we don't care
	    if (firstChunkToDestroy != 0 && sizeBefore % chunkSize != 0) {
		    // If the chunks are dead we have nothing to delete
		    ChunkSet chunk = chunks[firstChunkToDestroy - 1];
		    IChunkLong version = this.version[firstChunkToDestroy - 1];
		    if (chunk.isDead() || version.isDead()) {
			    return;
		    }

		    // isLastChunk is true when size ends inside this partly old chunk, for example size
		    // 1800 against 2 * 1024 = 2048.
		    boolean isLastChunk = size < firstChunkToDestroy * chunkSize;
		    // Java precedence reads this as (1 + (size - 1)) & chunkMask, that is size &
		    // chunkMask: size 1800 with mask 1023 gives 776 rows to scan. Otherwise the whole
		    // chunk is scanned.
		    int sizeInChunk = isLastChunk ? 1 + (size - 1) & chunkMask : chunkSize;
		    int sizeBeforeInChunk = sizeBefore % chunkSize;
		    // Here we need to delete the rows that were inserted between sizeBeforeInChunk and sizeInChunk
		    for (int row = sizeBeforeInChunk; row < sizeInChunk; row++) {
			    long rowVersion = version.readLong(row);
			    if (rowVersion != EXIST_IN_NO_VERSION) {
				    chunk.freeRow(row);
				    version.writeLong(row, EXIST_IN_NO_VERSION);
				    onFreeingRow(firstChunkToDestroy - 1, row);
			    }
		    }
	    }
    }

	/**
	 * Receives one changed row from scanDiffReverseOrder: a reader on the row, its global index,
	 * and flags saying whether it was added or deleted after the reference version.
	 */
	protected interface IRecordDiffProcedure {
		void process(IRecordReader reader, int row, boolean addedAfter, boolean deletedAfter);
	}

	/**
	 * An {@link IWritableRecordSet} to update in place a {@link ColumnarRecordSet}. It comes without any delegate, updates are therefore made in place.
	 */
	@SuppressWarnings("restriction")
	public class InPlaceRecordWriter implements IWritableRecordSet {

		/** Fence held while accessing the underlying chunks, renewed on each {@link #setRow(int)}. */
		@SuppressWarnings("unused")
		protected Object fence = ActiveCollector.INSTANCE.acquireFence();

		/** The row being updated. */
		protected int row;

		/**
		 * The fence field initializer acquires a fence when the writer is built; setRow later
		 * swaps it for a new one.
		 */
		public InPlaceRecordWriter() {
		}

		/**
		 * Releases the fence held for the previous row and acquires a new one. Only the row is
		 * recorded; the chunk and in-chunk position are recomputed on each access.
		 */
		@Override
		public void setRow(int row) {
			this.row = row;
			ActiveCollector.INSTANCE.releaseFence(fence);
			fence = ActiveCollector.INSTANCE.acquireFence();
		}

		/**
		 * Writes straight into the chunk set, so the change is visible to every reader of that row
		 * without a copy; the row's version is not touched.
		 */
		@Override
		public void writeLong(int position, long value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].writeLong(chunkMask & row, position, value);
		}

		@Override
		public void writeInt(int position, int value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].writeInt(chunkMask & row, position, value);
		}

		@Override
		public void writeFloat(int position, float value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].writeFloat(chunkMask & row, position, value);
		}

		@Override
		public void writeDouble(int position, double value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].writeDouble(chunkMask & row, position, value);
		}

		@Override
		public void writeBoolean(int position, boolean value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].writeBoolean(chunkMask & row, position, value);
		}

		@Override
		public void write(int position, Object value) {
			int chunkId = row >>> chunkOrder; // our partition
			chunks[chunkId].write(chunkMask & row, position, value);
		}

		/**
		 * Read-modify-write through readLong and writeLong; nothing here makes the pair atomic
		 * with respect to another writer on the same row.
		 */
		@Override
		public void addLong(int position, long addedValue) {
			writeLong(position, readLong(position) + addedValue);
		}

		@Override
		public void addInt(int position, int addedValue) {
			writeInt(position, readInt(position) + addedValue);
		}

		@Override
		public void addFloat(int position, float addedValue) {
			writeFloat(position, readFloat(position) + addedValue);
		}

		@Override
		public void addDouble(int position, double addedValue) {
			writeDouble(position, readDouble(position) + addedValue);
		}

		/**
		 * Fences before reading the chunk, as every read in this class does.
		 */
		@Override
		public long readLong(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readLong(chunkMask & row, position);
		}

		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readInt(chunkMask & row, position);
		}

		@Override
		public float readFloat(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readFloat(chunkMask & row, position);
		}

		@Override
		public double readDouble(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readDouble(chunkMask & row, position);
		}

		@Override
		public boolean readBoolean(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].readBoolean(chunkMask & row, position);
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].read(chunkMask & row, position);
		}

		/**
		 * Resolves the name to a position through the record format, then reads by position.
		 */
		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return read(recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> chunkOrder;
			return chunks[chunkId].isNull(chunkMask & row, position);
		}

		@Override
		public IRecordFormat getFormat() {
			return recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			IWritableRecordSet.super.transfer(tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		/**
		 * Not supported by this writer; any call throws.
		 */
		@Override
		public int readHashCode(int fieldIndex) {
			// TODO implementing readHashCode in ChunkSets is not a good practice, it would be better to compute the given hashcode on the corresponding type here.
			throw new UnsupportedOperationException();
		}

		@Override
		public IRecord clone() {
			ActiveCollector.needsFencing(true);
			return Records.copy(this);
		}

		/**
		 * Returns a fresh reader on the same row of the record set, so later setRow calls on this
		 * writer do not move it.
		 */
		@Override
		public IRecordReader cloneInPlace() {
			// This method should be used only by implementations of IWRS that
			// are updating underlying structures in no-copy mode, e.g. this one.
			ActiveCollector.needsFencing(true);
			return ColumnarRecordSet.this.read(this.row);
		}
		
		/**
		 * No statistic is reported for the writer itself.
		 */
		@Override
		public IMemoryStatistic getMemoryStatistic() {
			return null;
		}
	}

	/**
	 * A {@link IWritableRecordSet} to implement in place update when some fields have their value repeated in all rows.
	 */
	@SuppressWarnings("restriction")
	public class InPlaceRecordWriterWithSingleValueField extends InPlaceRecordWriter implements IWritableRecordSet {

		/** The value of the field that are registered only once in the whole recordset. */
		protected TIntIntMap fieldValues; 
		/** Storage for the fields' value used by {@link #fieldValues}, when a field value is updated. */
		protected final TIntIntMap valueStorage = new TIntIntHashMap();
		/** Whether the current row updated its {@link #fieldValues}. */
		protected boolean cloned;

		/**
		 * fieldValues stays null until setRow runs, so setRow must be called before any field is
		 * read or written.
		 */
		public InPlaceRecordWriterWithSingleValueField() {
			super();
		}

		/**
		 * Each new row starts by sharing singleValueByField for reads; a private copy is made only
		 * on the first write to a single-valued field.
		 */
		@Override
		public void setRow(int row) {
			super.setRow(row);
			this.fieldValues = singleValueByField;
			this.cloned = false;
		}

		/**
		 * Partition the record set with the value of a field. This method returns <code>true</code> if that assumption is valid for the given field.
		 * @param position The field index.
		 * @return Whether the field value is contiguous that is must be partitioned by their common value.
		 */
		protected boolean partitionByValue(int position) {
			// A field is kept outside the chunks exactly when singleValueByField has an entry for
			// its position.
			return singleValueByField.containsKey(position);
		}

		/**
		 * Ensure that the partition field value is not shared anymore.
		 * Make a deep copy the shallow copy initially made in {@link #setRow(int)}.
		 */
		protected void cloneIfNotYet() {
			// Copies the shared values into valueStorage on the first write of each row.
			// valueStorage is reused across rows, but writes only ever put keys present in
			// singleValueByField, so putAll overwrites every such key and no value from an earlier
			// row survives.
			if (!cloned) {
				cloned = true;
				fieldValues = valueStorage;
				valueStorage.putAll(singleValueByField);
			}
		}

		/**
		 * A single-valued field goes to the per-row map, leaving both the chunks and the shared
		 * map unchanged; any other field is written in place.
		 */
		@Override
		public void writeInt(int position, int value) {
			if (partitionByValue(position)) {
				cloneIfNotYet();
				fieldValues.put(position, value);
			} else {
				super.writeInt(position, value);
			}
		}

		/**
		 * The value is cast to Integer and unboxed: a value of another type throws
		 * ClassCastException, and null throws NullPointerException.
		 */
		@Override
		public void write(int position, Object value) {
			if (partitionByValue(position)) {
				cloneIfNotYet();
				fieldValues.put(position, (Integer) value);
			} else {
				super.write(position, value);
			}
		}

		/**
		 * Single-valued fields come from fieldValues, which holds the shared value until this row
		 * writes its own.
		 */
		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return fieldValues.get(position);
			} else {
				return super.readInt(position);
			}
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return fieldValues.get(position);
			} else {
				return super.read(position);
			}
		}

		/**
		 * Single-valued fields are never reported as null.
		 */
		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			if (partitionByValue(position)) {
				return false;
			} else {
				return super.isNull(position);
			}
		}

		/**
		 * The clone starts on the same row with the shared values. When this writer already holds
		 * written values, the clone gets its own copy of them, so the two never share
		 * valueStorage.
		 */
		@Override
		public IRecordReader cloneInPlace() {
			// This method should be used only by implementations of IWRS that
			// are updating underlying structures in no-copy mode,
			// e.g. this one and InPlaceRecordWriter.
			ActiveCollector.needsFencing(true);
			InPlaceRecordWriterWithSingleValueField clone = new InPlaceRecordWriterWithSingleValueField();
			clone.setRow(this.row);
			if (cloned) {
				clone.fieldValues = new TIntIntHashMap(this.fieldValues);
			}
			return clone;
		}
	}

	/**
	 * Return an {@link IWritableRecordSet} to update in place this {@link ColumnarRecordSet}.
	 * Make field with shared value outside this method for efficiency purposes.
	 * @return The in-place updater.
	 */
	public IWritableRecordSet getInPlaceUpdatableRecordSet() {
		// The plain writer is chosen when no field has a single value, which avoids a map lookup
		// on every access.
		if (this.singleValueByField.isEmpty()) {
			return new InPlaceRecordWriter();
		} else {
			return new InPlaceRecordWriterWithSingleValueField();
		}
	}

	/**
	 * Each call returns a new reader that holds its own fence.
	 */
	@Override
	public IRecordSetReader createRecordSetReader() {
		return new ColumnarRecordSetReader(this);
	}


	/**
	 * Adds up the per-chunk counts returned by getNumFreedRows.
	 */
	@Override
	public int getFreeRows() {
		int [] freeRows = getNumFreedRows();
		int s = 0;
		for (int a: freeRows) {
			s+=a;
		}
		return s;
	}

	/**
	 * Reader over one ColumnarRecordSet with a movable row. The fence is acquired when the reader
	 * is built and never released here, so it is held for the reader's whole life; each access
	 * recomputes the chunk and in-chunk row from row.
	 */
	static class ColumnarRecordSetReader implements IRecordSetReader {


		@SuppressWarnings("unused")
		protected final Object fence = ActiveCollector.INSTANCE.acquireFence();

		protected int row;
		protected final ColumnarRecordSet crs;

		public ColumnarRecordSetReader(ColumnarRecordSet underlying) {
			crs = underlying;
		}

		@Override
		public long readLong(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readLong(crs.chunkMask & row, position);
		}

		@Override
		public int readInt(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readInt(crs.chunkMask & row, position);
		}

		@Override
		public float readFloat(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readFloat(crs.chunkMask & row, position);
		}

		@Override
		public double readDouble(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readDouble(crs.chunkMask & row, position);
		}

		@Override
		public boolean readBoolean(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].readBoolean(crs.chunkMask & row, position);
		}

		@Override
		public Object read(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].read(crs.chunkMask & row, position);
		}

		@Override
		public Object read(String fieldName) {
			ActiveCollector.needsFencing(true);
			return read(crs.recordFormat.getFieldIndex(fieldName));
		}

		@Override
		public boolean isNull(int position) {
			ActiveCollector.needsFencing(true);
			int chunkId = row >>> crs.chunkOrder;
			return crs.chunks[chunkId].isNull(crs.chunkMask & row, position);
		}

		@Override
		public IRecordFormat getFormat() {
			return crs.recordFormat;
		}

		@Override
		public void transfer(Object[] tuple) {
			ActiveCollector.needsFencing(true);
			IRecordSetReader.super.transfer(tuple);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			ActiveCollector.needsFencing(true);
			Records.transfer(this, acceptor);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			// TODO implementing readHashCode in ChunkSets is not a good practice, it would be better to compute the given hashcode on the corresponding type here.
			throw new UnsupportedOperationException();
		}

		/**
		 * Set the row to read
		 */
		@Override
		public void setRow(int row) {
			this.row = row;
		}

		@Override
		public IRecord clone() {
			ActiveCollector.needsFencing(true);
			return Records.copy(this);
		}

		/**
		 * Reads every field into an array for the text form, so it goes through the same fenced
		 * reads.
		 */
		@Override
		public String toString() {
			Object[] tuple = new Object[this.getFormat().getFieldCount()];
			this.transfer(tuple);
			return getClass().getSimpleName() + java.util.Arrays.toString(tuple);
		}
	}
	
	/**
	 * Statistic covering all chunks, with every version chunk marked as used.
	 */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return getMemoryStatistic(this.version.length, (i, versionChunk) -> true);
	}
	
	/**
	 * Statistic restricted to the chunks a given version covers. Each chunk is flagged by whether
	 * any of its rows below that version's size exists at the version's epoch. Example with chunk
	 * size 1024 and version size 1500: two chunks are relevant, chunk 0 checks 1024 rows and chunk
	 * 1 checks 476. An empty version gets the statistic for zero chunks.
	 */
	protected IMemoryStatistic getMemoryStatistic(ColumnarRecordSetVersion columnarRecordSetVersion){
		int versionSize = columnarRecordSetVersion.size;
		if (versionSize == 0)
			return getEmptyMemoryStatistic();
		final int chunkSize = getChunkSize();
		long exportedEpochId = columnarRecordSetVersion.getEpoch().getId();
		int lastVersionChunkId = (versionSize - 1) >>> chunkOrder;
		int countOfRelevantChunks = lastVersionChunkId + 1;

		return this.getMemoryStatistic(countOfRelevantChunks, (i, versionChunk) -> {
			int chunkBaseRow = i << chunkOrder;
			int maxRow = Math.min(versionSize - chunkBaseRow, chunkSize);
			return isVersionPresent(versionChunk, maxRow, exportedEpochId);
		});
	}
	
	/**
	 * Builds a RecordSet statistic with two children: the chunk-set statistics of the first
	 * chunkCount chunks, and a VersionColumn statistic whose children are the non-null version
	 * chunks among them. usedByVersion is set on each version chunk unless already present, and
	 * the same flag is copied onto the matching chunk-set statistic; a null version chunk leaves
	 * its flag false.
	 */
	protected IMemoryStatistic getMemoryStatistic(int chunkCount, BiPredicate<Integer, IChunkLong> isUsedByVersion) {
		IMemoryStatisticBuilder versionBuilder = new DefaultMemoryStatistic.Builder().withName("VersionColumn");
		final boolean[] usedByVersionFlags = new boolean[chunkCount];
		for (int i = 0; i < chunkCount; i++) {
			final IChunkLong versionChunk = version[i];
			if (versionChunk != null) {
				usedByVersionFlags[i] = isUsedByVersion.test(i, versionChunk);
				final IMemoryStatistic versionChunkStat = versionChunk.getMemoryStatistic();
				versionChunkStat.getAttributes().putIfAbsent("usedByVersion", new BooleanStatisticAttribute(usedByVersionFlags[i]));
				versionBuilder.withChild(versionChunkStat);
			}
		}
		final IMemoryStatistic versionStat = versionBuilder
				.withCreatorClasses(getClass())
				.build();
		enrichVersionChunkStatistic(versionStat);

		final IMemoryStatistic chunkStats = computeMemoryStatistics((stat, chunkIndex) ->
				enrichChunksetStatistic(stat, chunkIndex, usedByVersionFlags[chunkIndex]), i -> i < chunkCount);

		return new DefaultMemoryStatistic.Builder().withName("RecordSet")
				.withCreatorClasses(getClass())
				.withChild(chunkStats)
				.withChild(versionStat)
				.withAttribute("recordSetId", this.id)
				.build();
	}
	
	protected IMemoryStatistic getEmptyMemoryStatistic() {
		return getMemoryStatistic(0, (i, versionChunk) -> true);
	}

	/**
	 * Adds notWrittenRows, the unused slots of the chunk: 0 for chunks before the one holding
	 * position size, and chunkSize - (size & chunkMask) for that chunk. Example with chunk size
	 * 1024 and size 1500: chunk 0 gets 0 and chunk 1 gets 548. The assertion expects no statistic
	 * for chunks past that one.
	 */
	protected void enrichChunksetStatistic(IMemoryStatistic statistic, int index, boolean usedByVersion) {
		enrichChunkStatistic(statistic, index);
		int currentSize = size;
		int lastChunkId = currentSize >>> chunkOrder;
		int chunkSize = getChunkSize();
		if (index < lastChunkId) {
			statistic.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(0));
		} else {
			assert index == lastChunkId;
			int chunkRow = currentSize & chunkMask;
			int nonWrittenRows = chunkSize - chunkRow;
			statistic.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(nonWrittenRows));
		}
		statistic.getAttributes().put("usedByVersion", new BooleanStatisticAttribute(usedByVersion));
	}
	
	/**
	 * Applies the same notWrittenRows rule to the version column's children, taking a child's
	 * position in the list as its chunk index; the one-element array lets the lambda advance that
	 * counter.
	 */
	protected void enrichVersionChunkStatistic(IMemoryStatistic statistic) {
		int currentSize = size;
		int chunkSize = getChunkSize();
		int lastChunkIdx = currentSize >>> chunkOrder;
		int[] i = { 0 };
		statistic.getChildren().forEach(stat -> {
			if (i[0] != lastChunkIdx) {
				stat.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(0));
			} else {
				int chunkRow = currentSize & chunkMask;
				int nonWrittenRows = chunkSize - chunkRow;
				stat.getAttributes().put("notWrittenRows", new IntegerStatisticAttribute(nonWrittenRows));
			}
			i[0]++;
		});
	}
	
	/**
	 * Returns true as soon as one of the first max rows has a committed version no later than
	 * epoch, or a deletion epoch later than epoch; version 0 does not count.
	 */
	protected boolean isVersionPresent(IChunkLong versionChunk, int max, long epoch) {
		for (int i = 0; i < max; i++) {
			final long rowVersion = versionChunk.readLong(i);
			if ((rowVersion > 0 && rowVersion <= epoch) || markDeleted(rowVersion) > epoch) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Implementation of {@link IChunkLong} that keeps only the capacity of the destroyed chunk
	 * thus allowing to release the memory and still keep the version readable
	 */
	protected static class TombStoneVersionChunk extends AChunk<Long> implements IChunkLong {

		/**
		 * Capacity of the destroyed chunk, kept so capacity checks and row arithmetic still work
		 * after the data is gone.
		 */
		final int capacity;

		public TombStoneVersionChunk(int capacity) {
			this.capacity = capacity;
		}

		@Override
		public int capacity() {
			return capacity;
		}

		/**
		 * Writes -1, the value every row of a tombstone reads as, for each (from, to) pair of
		 * rowsMapping.
		 */
		@Override
		public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
			for (int i = 0, j = 0; i < numRows; i++) {
				final int from = rowsMapping[j++];
				final int to = rowsMapping[j++];
				destination.writeLong(to, destinationColumn, this.readLong(from));
			}
		}

		@Override
		public void reset() {
			// Nothing to do on destroyed chunk
		}

		@Override
		public Runnable destroy() {
			return ActiveCollector.EMPTY_CLEANER;
		}

		@Override
		public boolean equals(int position, long value) {
			return false;
		}

		@Override
		public boolean isDead() {
			return true;
		}

		@Override
		public boolean isNull(int position) {
			throw new DiscardedDataException();
		}

		/**
		 * Every position reads as EXIST_IN_NO_VERSION, so version tests treat the whole chunk as
		 * freed and as existing in no epoch.
		 */
		@Override
		public long readLong(int position) {
			assert position < capacity : "Position was " + position + " while capacity is " + capacity;
			return EXIST_IN_NO_VERSION;
		}

		@Override
		public Long read(int position) {
			return readLong(position);
		}

		@Override
		public float readFloat(int position) {
			return readLong(position);
		}

		@Override
		public double readDouble(int position) {
			return readLong(position);
		}

		/**
		 * Writes of every kind throw DiscardedDataException, because a tombstone has no storage to
		 * write into.
		 */
		@Override
		public void write(int position, Object value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeInt(int position, int value) {
			throw new DiscardedDataException();
		}

		@Override
		public void writeLong(int position, long value) {
			throw new DiscardedDataException();
		}

		@Override
		public void addLong(int position, long addedValue) {
			throw new DiscardedDataException();
		}

		@Override
		public void fill(long value) {
			throw new DiscardedDataException();
		}

		@Override
		protected long getOffHeapMemoryUsed() {
			return 0;
		}

		@Override
		protected long getOnHeapMemoryUsed() {
			// 16 for header (twice the size of a "normal" header)
			return 16 + 8; // (- Long.BYTES to exclude the imaginary Long this chunk is replacing)
		}

		@Override
		public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsEqualTo(Object value, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(Set<Object> values, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(Object value, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(Object value, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionEqualTo(Object value, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(Set<Object> values, IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		@Override
		public void findRowsInTransactionInSet(Set<Object> values, IIntIterator filter, IBitmap deletions, int chunkBase, IRowMapping mapping, int limit, IBitmap result) {
			throw new DiscardedDataException();
		}

		/**
		 * Compression returns the tombstone itself, since it holds no data.
		 */
		@Override
		public IChunk<Long> compress(IRowMapping mapping, int[] arrayMapping, int newChunkSize, IChunkFactory<Long> defaultChunkCreator) {
			return this;
		}

		@Override
		public IArrayCursor createArrayCursor() {
			return new ReadableFixedArrayCursor(this);
		}

	}

	@Override
	protected String getColumnName(int index) {
		return recordFormat.getFieldName(index);
	}

	/**
	 * Empty record set with the same format, chunk size, allocation settings and single-value map,
	 * holding none of this set's rows.
	 */
	public ColumnarRecordSet spawnEmpty() {
		return new ColumnarRecordSet(
				this.recordFormat,
				getChunkSize(),
				this.allocationSettings,
				this.singleValueByField);
	}

	/**
	 * Builds a record set for a changed schema. A shell that shares the version column, size and
	 * writer receives new chunk sets spawned from the current ones. Removed columns are found by
	 * name, added columns are described once, and the transformations map, keyed by new field
	 * index, converts kept columns whose values change.
	 */
	@Override
	public ColumnarRecordSet spawnToNewFormat(
			IRecordFormat newRecordFormat,
			IAllocationSettings[] newAllocationSettings,
			Map<Integer, ICellFunction> chunkTransformations,
			IntPredicate initializedColumnPredicate) {

		ColumnarRecordSet newRecordSet = createRecordSetWithNewFormat(
				newRecordFormat,
				newAllocationSettings,
				chunkTransformations);

		// These positions are in the old format; the chunk sets drop those columns.
		List<Integer> removedColumnsIndexes = extractRemovedColumnsIndexes(newRecordFormat);
		List<ChunkSet.NewColumnParameters> newColumnParameters = buildNewColumnParameters(
				newRecordFormat,
				removedColumnsIndexes,
				initializedColumnPredicate);

		spawnChunkSets(
				newRecordSet.chunks,
				newRecordSet.createChunkFactories(),
				removedColumnsIndexes,
				newColumnParameters,
				chunkTransformations);
		return newRecordSet;
	}

	/**
	 * Creates a new {@link ColumnarRecordSet} with the new parameters, but with all non-initialized {@link ChunkSet}.
	 *
	 * @param newRecordFormat         the format of the table after updating the schema.
	 * @param newAllocationSettings   the allocation settings of the table after updating the schema.
	 * @param chunkTransformations    the {@link ICellFunction} for the columns that needs to be updated
	 * @return the new record set.
	 */
	private ColumnarRecordSet createRecordSetWithNewFormat(
			IRecordFormat newRecordFormat,
			IAllocationSettings[] newAllocationSettings,
			Map<Integer, ICellFunction> chunkTransformations) {
		// The new chunk array has the same length as the old one and starts full of nulls;
		// spawnChunkSets fills every slot.
		assert newRecordFormat.getFieldCount() == newAllocationSettings.length;

		final ChunkSet[] newChunkSets = new ChunkSet[chunks.length];
		TIntIntMap newSingleValueByField = createNewSingleValueByField(newRecordFormat, chunkTransformations);
		return new ColumnarRecordSet(
				chunkOrder,
				chunkMask,
				newChunkSets,
				newRecordFormat,
				version,
				size,
				writer,
				newSingleValueByField,
				discardProcedure,
				newAllocationSettings);
	}

	/**
	 * This generates new single value for fields whose columns have undergone transformation (a typechange e.g.),
	 * otherwise keeps the existing one.
	 *
	 * @param newRecordFormat the format of the table after updating the schema.
	 * @param chunkTransformations    the {@link ICellFunction} for the columns that needs to be updated
	 * @return the new single value by field
	 */
	private TIntIntMap createNewSingleValueByField(
			IRecordFormat newRecordFormat,
			Map<Integer, ICellFunction> chunkTransformations) {
		final TIntIntMap newSingleValueByField = new QIntIntHashMap();

		singleValueByField.forEachEntry((previousFieldIndex, previousSingleValue) -> {
			String fieldName = recordFormat.getFieldName(previousFieldIndex);
			int newFieldIndex = newRecordFormat.getFieldIndex(fieldName);
			// Each single value follows its field by name into the new format. When that field has
			// a transformation, the int value is passed through it using IntegerCell; otherwise it
			// is kept as is.
			ICellFunction chunkTransformation = chunkTransformations.get(newFieldIndex);
			int newSingleValue;
			if (null != chunkTransformation) {
				IWritableCell destination = IntegerCell.empty();
				chunkTransformation.transform(IntegerCell.of(previousSingleValue), destination);
				newSingleValue = destination.readInt();
			} else {
				newSingleValue = previousSingleValue;
			}
			newSingleValueByField.put(newFieldIndex, newSingleValue);
			return true;
		});

		return newSingleValueByField;
	}

	/**
	 * The indexes are the same as the ones of the previous format. No biggies as we will have to iterate
	 * (once again) on this list when we'll spawn the chunks. And it saves us from the more costly computation
	 * of determining their actual index in the new format.
	 *
	 * @param newRecordFormat the format of the table after updating the schema.
	 */
	private List<Integer> extractRemovedColumnsIndexes(IRecordFormat newRecordFormat) {
		final List<Integer> removedColumnsIndexes = new ArrayList<>();

		for (int previousFieldIndex = 0; previousFieldIndex < recordFormat.getFieldCount(); previousFieldIndex++) {
			String fieldName = recordFormat.getFieldName(previousFieldIndex);
			int newFieldIndex = newRecordFormat.getFieldIndex(fieldName);
			// A negative index from the new format means the field name no longer exists.
			if (newFieldIndex < 0) {
				removedColumnsIndexes.add(previousFieldIndex);
			}
		}

		return removedColumnsIndexes;
	}

	/**
	 * Build the list in which we store, for the new columns, their type, default value
	 * and whether the column needs to be initialized.
	 * <br>This needs to be built only once (and no matter which {@link ChunkSet} we will deal with)
	 * as those informations are the same across all {@link ChunkSet}.
	 *
	 * @param newRecordFormat        the format of the table after updating the schema.
	 * @param removedColumnsIndexes  the positions of the columns removed on the table
	 * @param initializedColumnPredicate predicate indicating whether a column of the new schema needs to be initialized.
	 * @return the list of new parameters
	 */
	private List<ChunkSet.NewColumnParameters> buildNewColumnParameters(
			IRecordFormat newRecordFormat,
			Collection<Integer> removedColumnsIndexes,
			IntPredicate initializedColumnPredicate) {

		// Added columns are taken to be the trailing positions of the new format, after the kept
		// ones. Example: 5 old fields with 1 removed and 6 new fields give 4 kept columns and new
		// positions 4 and 5.
		int numKeptColumns = recordFormat.getFieldCount() - removedColumnsIndexes.size();

		return IntStream
				.range(numKeptColumns, newRecordFormat.getFieldCount())
				.mapToObj(position -> new ChunkSet.NewColumnParameters(
						newRecordFormat.getType(position),
						newRecordFormat.getDefault(position),
						initializedColumnPredicate.test(position)))
				.collect(Collectors.toList());
	}
	

	/**
	 * Goes through the current {@link ChunkSet} of the {@link #chunks} and spawns the new ones.
	 *
	 * @param newChunkSets           the pre-initialized array of {@link ChunkSet} of the new record set.
	 * @param factories              the {@link IChunkFactory[]} pre-created in {@link #createChunkFactories()}.
	 * @param removedColumnsIndexes  the positions of the columns removed on the table
	 * @param newColumnParameters    holder for the new columns parameters
	 * @param chunkTransformations    the {@link ICellFunction} for the columns that needs to be updated
	 */
	private void spawnChunkSets(
			ChunkSet[] newChunkSets,
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<ChunkSet.NewColumnParameters> newColumnParameters,
			Map<Integer, ICellFunction> chunkTransformations) {

		// Every chunk set except the last is full; the last may hold fewer than chunkSize rows and
		// is handled separately.
		for (int chunkSetPosition = 0; chunkSetPosition < chunks.length - 1; chunkSetPosition++) {
			// Every ChunkSet is complete except for the last one
			newChunkSets[chunkSetPosition] = spawnCompleteChunkSet(
					chunkSetPosition,
					factories,
					removedColumnsIndexes,
					newColumnParameters,
					chunkTransformations);
		}
		newChunkSets[chunks.length - 1] = spawnLastChunkSet(
				factories,
				removedColumnsIndexes,
				newColumnParameters,
				chunkTransformations);
	}

	private ChunkSet spawnCompleteChunkSet(
			final int chunkSetPosition,
			IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<ChunkSet.NewColumnParameters> newColumnParameters,
			Map<Integer, ICellFunction> chunkTransformations) {

		ChunkSet currentChunkSet = chunks[chunkSetPosition];
		// A live chunk set is rebuilt from its non-free rows, those whose version is not -1,
		// across the whole chunk.
		if (currentChunkSet != null && !currentChunkSet.isDead()) {
			return currentChunkSet.spawnNewCompleteChunkSet(
					factories,
					removedColumnsIndexes,
					newColumnParameters,
					chunkTransformations,
					getFilteredRows(
							getChunkSize(),
							freeRowPredicate(chunkSetPosition).negate()));
		} else {
			// The null or dead chunk set is kept as is: no new chunk is allocated for it.
			return currentChunkSet;
		}
	}

	private ChunkSet spawnLastChunkSet(
			final IChunkFactory<?>[] factories,
			List<Integer> removedColumnsIndexes,
			List<ChunkSet.NewColumnParameters> newColumnParameters,
			Map<Integer, ICellFunction> chunkTransformations) {
		int lastChunkSetPosition = this.chunks.length - 1;

		// A size that is a multiple of the chunk size means the last chunk set is full, so it is
		// spawned as complete; otherwise only rows below size & chunkMask are candidates.
		if (isLastChunkSetComplete())
			return spawnCompleteChunkSet(
					lastChunkSetPosition,
					factories,
					removedColumnsIndexes,
					newColumnParameters,
					chunkTransformations);

		return this.chunks[lastChunkSetPosition].spawnNewIncompleteChunkSet(
				factories,
				removedColumnsIndexes,
				newColumnParameters,
				chunkTransformations,
				getFilteredRows(
						size & chunkMask,
						freeRowPredicate(lastChunkSetPosition).negate()));
	}

	/**
	 * This is also true for size 0.
	 */
	private boolean isLastChunkSetComplete() {
		return size % getChunkSize() == 0;
	}

	/**
	 * Lists the positions in [0, lastRow) accepted by filter, in ascending order.
	 */
	protected static int[] getFilteredRows(int lastRow, IntPredicate filter) {
		return IntStream.range(0, lastRow).filter(filter).toArray();
	}
	
	/**
	 * Runs procedure on each selected record with a writer on columnIndex positioned at the
	 * record's in-chunk row. Rows must come in ascending order: the chunk only moves forward, and
	 * a writer is created only when a row passes the current chunk's end. Example with chunk size
	 * 1024 and rows 5 then 3000: row 5 opens chunk 0, and row 3000 moves through chunk 1 to
	 * position 952 of chunk 2.
	 */
	@Override
	public void initializeColumn(
			int columnIndex,
			ICursor selectedRecords,
			IDatastoreSchemaUpdater.IInitializeFieldProcedure procedure,
			Function<IChunk<?>, IArrayCursor> chunkWriterFactory) {
		final int chunkSize = getChunkSize();
		final int chunkMask = this.chunkMask;
		final ChunkSet[] chunks = this.chunks;
		int currentChunkId = -1;
		int currentMaxSize = 0;
		IArrayCursor chunkWriter = null;
		
		while (selectedRecords.next()) {
			final int currentRow = selectedRecords.getCurrentRow();
			if (currentRow >= currentMaxSize) {
				do {
					currentChunkId++;
					currentMaxSize += chunkSize;	
				} while (currentRow >= currentMaxSize);
				
				chunkWriter = chunkWriterFactory.apply(chunks[currentChunkId].getColumn(columnIndex));
			}
			
			chunkWriter.moveToPosition(currentRow & chunkMask);
			procedure.execute(selectedRecords.getRecord(), chunkWriter);
		}
	}

	/**
	 * Returns a new record set that shares the chunk sets, writer and other state but has a
	 * rebuilt version column. Each live version chunk is copied, with every stored value below
	 * size passed through mapper.rewriteEpoch, deletion marks included. Dead or null version
	 * chunks are reused as they are, and the current record set is left unchanged.
	 */
	@Override
	public ColumnarRecordSet rewriteVersionColumn(IEpochMapper mapper) {
		final int chunkSize = getChunkSize();
		final IChunkLong[] newVersionColumn = new IChunkLong[this.chunks.length];
		int row = 0;
		for (int chunkId = 0; chunkId < newVersionColumn.length; chunkId++) {
			final IChunkLong oldChunk = this.version[chunkId];
			if (oldChunk != null && !oldChunk.isDead()) {
				final IChunkLong newChunk = createVersionChunk();
				for (int chunkRow = 0; chunkRow < chunkSize && row < this.size; chunkRow++, row++) {
					long value = oldChunk.readLong(chunkRow);
					// A zero version would be a row never committed; the assertion expects none
					// below size.
					assert value != 0L : "Epoch 0 must be empty";
					newChunk.writeLong(chunkRow, mapper.rewriteEpoch(value));
				}
				newVersionColumn[chunkId] = newChunk;
			} else {
				newVersionColumn[chunkId] = oldChunk;
				// A skipped chunk still advances the global row counter by a full chunk, so later
				// chunks stop at size.
				row += chunkSize;
			}
		}
		return new ColumnarRecordSet(
				chunkOrder,
				chunkMask,
				this.chunks,
				recordFormat,
				newVersionColumn,
				size,
				writer,
				singleValueByField,
				discardProcedure,
				allocationSettings);
	}

	/**
	 * True when no row below size in a live version chunk holds a positive version, meaning no row
	 * is committed and still undeleted. Uncommitted, deleted and freed rows do not prevent
	 * dropping.
	 */
	@Override
	public boolean canBeDropped() {
		int remaining = size;
		int chunkSize = getChunkSize();
		IChunkLong[] versions = version;
		// Iterate over chunks
		for (int chunkId = 0; chunkId < versions.length && remaining > 0; remaining -= chunkSize, chunkId++) {
			final IChunkLong versionChunk = versions[chunkId];

			int row = 0;

			assert versionChunk != null : "Version chunk cannot be null " + chunkId + " - row " + row;
			
			if (versionChunk.isDead()) {
				continue;
			}
			
			final int chunkLimit = Math.min(remaining, chunkSize);

			ActiveCollector.needsFencing(true);

			for (; row < chunkLimit; row++) {
				long rowVersion = versionChunk.readLong(row);
				if (rowVersion > 0) {
					return false;
				}
			}
		}
		
		return true;
	}

	/**
	 * A read-only view of a {@link ColumnarRecordSet} which is valid throughout a single transaction.<br>
	 * Because this view only allows read operations and these read operations can only be done on a single transaction,
	 * we don't need any extra merge/diff operation and we are consequently able to pipe most operations directly to
	 * the current {@link ColumnarRecordSet}. We only add a delete filter to the {@link #exists(int)} operation because
	 * a record set structural transaction is the merge of a base transaction and several operator transactions in
	 * which the hidden operator and its store are visible but the rows they inserted during the transaction are not.
	 * <br><br> Consequently {@link #size()} and other iteration/search methods are unchanged.
	 */
	public static class ColumnarRecordSetStructuralTransactionView implements IRecordSetView {

		/** The {@link ColumnarRecordSet} on which is based this view. */
		private final ColumnarRecordSet currentRecordSetBase;

		@Override
		public int size() {
			return this.currentRecordSetBase.size();
		}

		@Override
		public IRecordReader read(int row) {
			// Returns null rather than a reader when the row's version is -1.
			return this.exists(row) ? this.currentRecordSetBase.read(row) : null;
		}

		@Override
		public int[] readDictionarizedFields(int row, int[] selectedFields) {
			return this.exists(row)
					? this.currentRecordSetBase.readDictionarizedFields(row, selectedFields)
					: null;
		}

		@Override
		public void transfer(int[] fromRows, int[] fromFields, IWritableRecordBlock<?> toRecords, int[] toFields, int numRows) {
			this.currentRecordSetBase.transfer(fromRows, fromFields, toRecords, toFields, numRows);
		}

		@Override
		public IRecordFormat getRecordFormat() {
			return this.currentRecordSetBase.getRecordFormat();
		}

		@Override
		public boolean exists(int row) {
			// A row is shown unless its version is -1, so uncommitted, committed and deleted rows
			// all count here; no epoch is compared.
			return this.currentRecordSetBase.readVersion(row) != EXIST_IN_NO_VERSION;
		}

		protected boolean exists(int chunkRow, IChunkLong versionChunk) {
			return versionChunk.readLong(chunkRow) != EXIST_IN_NO_VERSION;
		}

		/**
		 * Finds the first row from row upwards, below size, whose version is not -1, or returns -1
		 * if there is none. Dead version chunks are skipped whole.
		 */
		@Override
		public int getNextValidRow(int row) {
			assert row >= 0 : "Negative row value: " + row;

			final int chunkOrder = this.currentRecordSetBase.chunkOrder;
			final int chunkMask = this.currentRecordSetBase.chunkMask;
			final IChunkLong[] versions = this.currentRecordSetBase.version;

			final int size = this.size();
			int currentMaxSize;
			for (int currentStartRow = row; currentStartRow < size; currentStartRow = currentMaxSize) {
				int currentChunkId = currentStartRow >>> chunkOrder;
				// Shift binds after addition, so this is (chunkId + 1) << chunkOrder, the first
				// row of the next chunk, capped at size; with chunkOrder 10, row 1500 and size
				// 3000 the bound is 2048.
				currentMaxSize = Math.min(currentChunkId + 1 << chunkOrder, size);
				IChunkLong currentVersionChunk = versions[currentChunkId];
				// Shortcut a chunk that does not contain any records
				if(!currentVersionChunk.isDead()) {
					// Iterate to find the next valid row
					for (int currentRow = currentStartRow; currentRow < currentMaxSize; currentRow++) {
						if (this.exists(currentRow & chunkMask, currentVersionChunk)) {
							return currentRow;
						}
					}
				}
			}

			// There is no next row
			return -1;
		}

		/**
		 * Only forward iteration and direct reads work on this view; backward iteration and every
		 * scan and search throw.
		 */
		@Override
		public int getPreviousValidRow(int row) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scan(IRecordProcedure procedure) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scan(IRecordProcedure procedure, IBitmap filteredRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void scanNonNull(IRecordProcedure procedure, int selectedField, IBitmap filteredRows) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void findRowsFromVersion(long previousEpoch, IStorePartitionVersion previousVersion, IStorePartitionUpdate storePartitionUpdate) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IBitmap findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, int limit) {
			throw new UnsupportedOperationException();
		}

		@Override
		public void findRowsEqualTo(int fieldIndex, Object value, IBitmap filter, IBitmap result) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IBitmap findRowsInSet(int fieldIndex, Set<Object> values, IBitmap filter, int limit) {
			throw new UnsupportedOperationException();
		}

		/**
		 * Construct a view of a {@link ColumnarRecordSet} which only show the rows which were added before the current
		 * transaction.
		 * @param currentRecordSetBase The original record set.
		 */
		public ColumnarRecordSetStructuralTransactionView(ColumnarRecordSet currentRecordSetBase) {
			this.currentRecordSetBase = currentRecordSetBase;
		}
	}
}
