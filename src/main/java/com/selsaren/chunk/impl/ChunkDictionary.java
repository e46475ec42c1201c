/*
 * Stores a column as integer ids in an IChunkInteger and decodes them through an IDictionary on
 * every read, so each typed read looks up the stored id and converts the dictionary entry. Writes
 * store the given int as is; nothing here encodes a value into an id. Row searches are passed
 * unchanged to the integer chunk, so they run against the stored ids. Memory figures add this
 * object's shallow size to the retained sizes of both the dictionary and the integer chunk.
 * Compression copies the decoded values into object chunks.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.dic.IDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.Types;
import com.selsaren.store.impl.ChunkFactory;

import java.util.Set;

/**
 * Chunk that wraps over another chunk of integers, and delegates dictionary encoding to an {@link IDictionary}.
 *
 * The underlying {@link IChunkInteger} stores ids from the dictionary.
 *
 * @param <T> the type of the elements of the dictionary that is used internally.
 */
public class ChunkDictionary<T> extends AChunk<T> {
	/** Underlying dictionary encoder */
	protected final IDictionary<T> dictionary;

	/** Underlying integer chunk, holding the ids from the dictionary */
	protected final IChunkInteger intChunk;

	/**
	 * Constructor.
	 *
	 * @param dictionary dictionary encoder
	 * @param intChunk underlying storage in the form of an {@link IChunkInteger}.
	 */
	public ChunkDictionary(IDictionary<T> dictionary, IChunkInteger intChunk) {
		this.dictionary = dictionary;
		this.intChunk = intChunk;
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public int getBindingType() {
		return Types.CONTENT_INT;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public void write(final int position, final Object value) {
		// The value must already be an Integer id; with assertions off, another type fails on the
		// cast and null fails on unboxing.
		assert value instanceof Integer;
		this.writeInt(position, (Integer) value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		this.intChunk.writeInt(position, value);
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		this.writeInt(position, cell.readInt());
	}

	@Override
	public boolean isNull(int position) {
		// A row is null when the dictionary entry for its stored id is null, not when the id
		// itself has some special value.
		return this.read(position) == null;
	}

	@Override
	public boolean readBoolean(int position) {
		// The decoded entry must be a non-null Boolean; any other type throws ClassCastException
		// and a null entry throws NullPointerException on unboxing.
		return (Boolean) this.dictionary.read(this.intChunk.readInt(position));
	}

	@Override
	public int readInt(final int position) {
		// The numeric reads go through Number, so any numeric entry is converted by the standard
		// narrowing or widening, e.g. a stored 3.7 double reads back as 3 here.
		return ((Number) this.dictionary.read(this.intChunk.readInt(position))).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) this.dictionary.read(this.intChunk.readInt(position))).longValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) this.dictionary.read(this.intChunk.readInt(position))).doubleValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) this.dictionary.read(this.intChunk.readInt(position))).floatValue();
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		// Only the id is read from this chunk; the dictionary writes the entry for that id into
		// the cell.
		final int dictionaryPosition = this.intChunk.readInt(position);
		this.dictionary.copyInto(dictionaryPosition, cell);
	}

	@Override
	public int capacity() {
		return this.intChunk.capacity();
	}

	@Override
	public T read(int row) {
		return this.dictionary.read(this.intChunk.readInt(row));
	}

	@Override
	public void transfer(IWritableTable destination, int destinationColumn, int[] rowsMapping, int numRows) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void reset() {
		// Only the ids are cleared; the dictionary keeps its entries.
		this.intChunk.reset();
	}

	@Override
	public Runnable destroy() {
		// The returned action is the integer chunk's own destroyer; nothing is done to the
		// dictionary here.
		return this.intChunk.destroy();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The dictionary and the integer chunk are reported as children, so this node carries only
		// the shallow on-heap footprint and a length attribute of 0.
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(this.getClass())
				.withMemoryFootPrint(0L, getShallowOnHeap())
				.withChildren(new IMemoryStatistic[] {this.dictionary.getMemoryStatistic(), this.intChunk.getMemoryStatistic()})
				.withAttribute("chunkId", this.getChunkId())
				.withAttribute("length", 0)
				.build();
	}

	/**
	 * @return the on heap memory footprint of this chunk before retained statistic is applied.
	 */
	protected long getShallowOnHeap() {
		// object header, then the two references
		long footprint = 16L;

		// With 8 bytes per reference the shallow size is 16 + 8 + 8 = 32 bytes.
		footprint += 8L;
		footprint += 8L;
		return footprint;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		// Off-heap usage is the sum of the retained off-heap sizes of the integer chunk and the
		// dictionary.
		return this.intChunk.getMemoryStatistic().getRetainedOffHeap()
				+ this.dictionary.getMemoryStatistic().getRetainedOffHeap();
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		// For example, with 32 shallow bytes, 4000 retained by the integer chunk and 1000 by the
		// dictionary, this returns 5032.
		long footprint = getShallowOnHeap();
		footprint += this.intChunk.getMemoryStatistic().getRetainedOnHeap();
		footprint += this.dictionary.getMemoryStatistic().getRetainedOnHeap();
		return footprint;
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final long epoch,
			final IChunkLong chunkVersion,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		// The searched value is passed on without being looked up in the dictionary, so it is
		// compared with the stored ids rather than with the decoded entries.
		this.intChunk.findRowsEqualTo(
				value,
				epoch,
				chunkVersion,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsEqualTo(
			final Object value,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsEqualTo(
				value,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator rows, int chunkBase, IRowMapping rowMapping, int startRow, IBitmap result) {
		this.intChunk.findRowsEqualTo(
				value,
				rows,
				chunkBase,
				rowMapping,
				startRow,
				result);
	}

	/**
	 * As for equality, each value of the set is matched against the stored ids as given.
	 */
	@Override
	public void findRowsInSet(
			final Set<Object> valueSet,
			final long epoch,
			final IChunkLong chunkVersion,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInSet(
				valueSet,
				epoch,
				chunkVersion,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInSet(
			final Set<Object> valueSet,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInSet(
				valueSet,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInSet(Set<Object> valueSet, IIntIterator rows, int chunkBase, IRowMapping rowMapping, int startRow, IBitmap result) {
		this.intChunk.findRowsInSet(
				valueSet,
				rows,
				chunkBase,
				rowMapping,
				startRow,
				result);
	}

	/**
	 * The transactional searches likewise forward every argument unchanged, including the version
	 * chunk and the deleted-rows bitmap where present.
	 */
	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong chunkVersion,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInTransactionEqualTo(
				value,
				chunkVersion,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInTransactionEqualTo(
			final Object value,
			final IChunkLong chunkVersion,
			final IBitmap deleted,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInTransactionEqualTo(
				value,
				chunkVersion,
				deleted,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value, IIntIterator rows, IBitmap deletions, int chunkBase, IRowMapping rowMapping, int startRow, IBitmap result) {
		this.intChunk.findRowsInTransactionEqualTo(
				value,
				rows,
				deletions,
				chunkBase,
				rowMapping,
				startRow,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> valueSet,
			final IChunkLong chunkVersion,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInTransactionInSet(
				valueSet,
				chunkVersion,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(
			final Set<Object> valueSet,
			final IChunkLong chunkVersion,
			final IBitmap deleted,
			final int nmbOfRowsScannedDuringAttempt,
			final int chunkSize,
			final IRowMapping rowMapping,
			final int firstRow,
			final IBitmap result) {
		this.intChunk.findRowsInTransactionInSet(
				valueSet,
				chunkVersion,
				deleted,
				nmbOfRowsScannedDuringAttempt,
				chunkSize,
				rowMapping,
				firstRow,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> valueSet, IIntIterator rows, IBitmap deletions, int chunkBase, IRowMapping rowMapping, int startRow, IBitmap result) {
		this.intChunk.findRowsInTransactionInSet(
				valueSet,
				rows,
				deletions,
				chunkBase,
				rowMapping,
				startRow,
				result);
	}

	@Override
	public IChunk<T> compress(
			final IRowMapping rowMapping,
			final int[] arrayMapping,
			final int newChunkSize,
			final IChunkFactory<T> defaultChunkCopier) {
		// Compression takes the sparse path with object chunks from getChunkCreatorForSparse
		// instead of the column's default factory, because the rows read during the copy are
		// decoded values and not ids.
		return this.sparseChunkCompression(rowMapping, arrayMapping, newChunkSize, getChunkCreatorForSparse(defaultChunkCopier));
	}

	/**
	 * The values read from this chunk are the decoded ones, so its rows are copied into object chunks
	 * allocated with the allocator, transient mode and settings of the given factory.
	 *
	 * @param defaultChunkCopier the factory of the chunks of the column
	 * @return the factory of the chunks receiving the decoded values
	 */
	protected IChunkFactory<T> getChunkCreatorForSparse(final IChunkFactory<T> defaultChunkCopier) {
		// Only the allocator, the transient flag and the allocation settings are taken from the
		// given factory; the lambda allocates an object chunk from the allocator with its third
		// argument and ignores the settings argument.
		return new ChunkFactory<>(
				defaultChunkCopier.getChunkAllocator(),
				defaultChunkCopier.isTransient(),
				defaultChunkCopier.getAllocationSettings(),
				(a, s, c) -> a.allocateChunkObject(c));
	}
}
