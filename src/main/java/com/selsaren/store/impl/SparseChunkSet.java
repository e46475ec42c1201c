/*
 * A ChunkSet whose logical rows are translated to physical rows through an IRowMapping. It keeps
 * two parallel arrays: chunks, the column chunks usually wrapped as SparseChunk around the
 * mapping, and underlyings, the unwrapped chunks that are addressed by physical row. Row reads,
 * frees, cursors and transfers translate once with mapping.get and then work directly on
 * underlyings. The find methods instead delegate to chunks[fieldIndex], passing the mapping along.
 * Serialization writes the mapping followed by a plain ChunkSet of the underlying chunks;
 * readExternal reads the mapping, free-row count, chunk count and chunks, and rebuilds both
 * arrays.
 */
package com.selsaren.store.impl;

import com.ixdaro.table.ITableCursor;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.chunk.impl.SparseChunk;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.IChunkFactory;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Set;

/**
 * A {@link ChunkSet} whose rows are resolved through a row mapping, its chunks being {@link SparseChunk}s.
 *
 */
public class SparseChunkSet extends ChunkSet {

	public static final int HASHMAP_THRESHOLD = 512;

	/** The row mapping that indicates physical offsets */
	protected IRowMapping mapping;

	/** The underlying chunks of this set */
	protected IChunk<?>[] underlyings;

	/** For serialization */
	public SparseChunkSet() {
	}

	public SparseChunkSet(
			IChunkFactory<?>[] chunkFactories,
			IChunk<?>[] chunks,
			int physicalChunkSize,
			boolean hasAttemptedCompression,
			int numFreedRows,
			IRowMapping mapping) {
		super(chunkFactories, chunks, physicalChunkSize, hasAttemptedCompression);
		this.mapping = mapping;
		// Set after the super constructor so the count of freed rows carried over from the
		// previous set is kept.
		this.freeRows = numFreedRows;

		final int numChunk = this.chunks.length;
		final IChunk<?>[] underlyings = new IChunk<?>[numChunk];
		// SparseChunk entries are unwrapped to their physical chunk, while other chunks are
		// already physical and are used as they are; both arrays keep the same column index.
		for (int i = 0; i < numChunk; i++) {
			if (this.chunks[i] instanceof SparseChunk) {
				underlyings[i] = ((SparseChunk) this.chunks[i]).getUnderlying();
			} else {
				underlyings[i] = this.chunks[i];
			}
		}
		this.underlyings = underlyings;
	}

	@Override
	protected ChunkSet replaceChunks(IChunk<?>[] chunks) {
		// Keeps the mapping and freed-row count but marks compression as attempted, unlike
		// doSpawnChunkSet, which keeps the current flag.
		return new SparseChunkSet(
				this.chunkFactories, chunks, this.physicalChunkSize, true, this.freeRows, this.mapping);
	}

	@Override
	public void freeRow(int row) {
		// Frees the physical row in the underlying chunks, not the logical row.
		final int directRow = this.mapping.get(row);
		freeRow(this.underlyings, directRow);
	}

	@Override
	public int[] readDictionarizedFields(int row, int[] selectedFields) {
		final int[] result = new int[selectedFields.length];
		// A single mapping lookup serves every field; for example, selectedFields {2, 0} puts
		// column 2 in result[0] and column 0 in result[1], both read at the same physical row.
		final int physicalRow = this.mapping.get(row);
		for (int i = 0; i < result.length; i++) {
			result[i] = this.underlyings[selectedFields[i]].readInt(physicalRow);
		}
		return result;
	}

	@Override
	public ITableCursor createCursor() {
		return new ChunkSetCursor(getUnderlyingChunks(), this.mapping);
	}

	@Override
	public void transfer(
			final int[] fromColumns,
			final IWritableTable destination,
			final int[] toColumns,
			int[] rowsMapping,
			int numRows) {
		assert fromColumns.length == toColumns.length;
		rowsMapping = directRowsMapping(rowsMapping, numRows);
		// Sources are already physical, so a plain ChunkSet over the underlying chunks performs
		// the copy without translating the rows a second time.
		new ChunkSet(getUnderlyingChunks()).transfer(fromColumns, destination, toColumns, rowsMapping, numRows);
	}

	/**
	 * Translates the source rows of the (source, destination) pairs into physical rows.
	 */
	protected int[] directRowsMapping(int[] rowsMapping, int numRows) {
		// rowsMapping is a flat array of (source, destination) pairs, and only the first numRows
		// pairs are read; for example, [5, 0, 7, 1] with 5 mapped to 12 and 7 to 3 gives [12, 0,
		// 3, 1].
		final int[] directRowsMapping = new int[2 * numRows];
		for (int i = 0; i < 2 * numRows; i += 2) {
			directRowsMapping[i] = this.mapping.get(rowsMapping[i]);
			directRowsMapping[i + 1] = rowsMapping[i + 1];
		}
		return directRowsMapping;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		// The mapping must come first, because readExternal reads it before the chunk data.
		out.writeObject(this.mapping);
		final IChunk<?>[] underlyings = getUnderlyingChunks();
		new ChunkSet(underlyings).writeExternal(out);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		final IRowMapping mapping = (IRowMapping) in.readObject();
		this.mapping = mapping;
		this.freeRows = in.readInt();
		final int numChunks = in.readInt();
		this.chunks = new IChunk[numChunks];
		this.underlyings = new IChunk[numChunks];
		for (int c = 0; c < numChunks; c++) {
			final IChunk<?> chunk = (IChunk<?>) in.readObject();
			// Each chunk that is read is wrapped with the shared mapping for chunks, while the raw
			// chunk goes into underlyings at the same index.
			this.chunks[c] = new SparseChunk<>(chunk, mapping);
			this.underlyings[c] = chunk;
		}
	}

	public IRowMapping getMapping() {
		return this.mapping;
	}

	@Override
	public boolean isSparseChunkSet() {
		return true;
	}

	public IChunk<?>[] getUnderlyingChunks() {
		return this.underlyings;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		final IMemoryStatistic stats = super.getMemoryStatistic();

		// The row mapping's memory is added as a child statistic named "RowMapping".
		return stats.append(this.mapping.getMemoryStatistic().setName("RowMapping"));
	}

	@Override
	public void findRowsEqualTo(
			int fieldIndex, Object value, long epoch, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result) {
		// Searches go through the wrapped chunk and receive the mapping, so translating between
		// logical and physical rows is left to the chunk.
		this.chunks[fieldIndex]
				.findRowsEqualTo(value, epoch, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(int fieldIndex, Object value, int offset, int chunkLimit, int limit, IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(
			int fieldIndex,
			Object value,
			IIntIterator filter,
			int offset,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsEqualTo(value, filter, offset, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			int fieldIndex,
			Set<Object> values,
			long epoch,
			IChunkLong version,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, epoch, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			int fieldIndex, Set<Object> values, int offset, int chunkLimit, int limit, IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInSet(
			int fieldIndex,
			Set<Object> values,
			IIntIterator filter,
			int offset,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsInSet(values, filter, offset, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			int fieldIndex, Object value, IChunkLong version, int offset, int chunkLimit, int limit, IBitmap result) {
		// The transaction variants follow the same pattern, forwarding the version, deletions or
		// filter together with the mapping.
		this.chunks[fieldIndex]
				.findRowsInTransactionEqualTo(value, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			int fieldIndex,
			Object value,
			IChunkLong version,
			IBitmap deletions,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionEqualTo(
				value, version, deletions, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			int fieldIndex,
			Object value,
			IIntIterator filter,
			IBitmap deletions,
			int offset,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex]
				.findRowsInTransactionEqualTo(value, filter, deletions, offset, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			int fieldIndex,
			Set<Object> values,
			IChunkLong version,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex]
				.findRowsInTransactionInSet(values, version, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			int fieldIndex,
			Set<Object> values,
			IChunkLong version,
			IBitmap deletions,
			int offset,
			int chunkLimit,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex].findRowsInTransactionInSet(
				values, version, deletions, offset, chunkLimit, this.mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(
			int fieldIndex,
			Set<Object> values,
			IIntIterator filter,
			IBitmap deletions,
			int offset,
			int limit,
			IBitmap result) {
		this.chunks[fieldIndex]
				.findRowsInTransactionInSet(values, filter, deletions, offset, this.mapping, limit, result);
	}

	@Override
	protected IChunk<?> spawnChunkFromFactory(IChunkFactory<?> factory) {
		final IChunk<?> underlying = super.spawnChunkFromFactory(factory);
		// New columns are wrapped around the same mapping, so they address the same physical rows
		// as the existing columns.
		return new SparseChunk<>(underlying, this.mapping);
	}

	@Override
	protected SparseChunkSet doSpawnChunkSet(final IChunkFactory<?>[] chunkFactories, final IChunk<?>[] chunks) {
		// Keeps the current compression flag, the freed-row count and the mapping, so the new set
		// resolves rows in the same way.
		return new SparseChunkSet(
				chunkFactories, chunks, this.physicalChunkSize, this.hasAttemptedCompression, this.freeRows, this.mapping);
	}

}
