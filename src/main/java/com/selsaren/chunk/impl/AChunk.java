package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.impl.ColumnarRecordSet;

import java.io.Serializable;
import java.util.Objects;
import java.util.Set;
import java.util.function.IntPredicate;

/**
 * Base of the chunks.
 * <p>
 * Typed accesses default to the boxed value ({@link #read(int)} and {@link #write(int, Object)}), and the searches
 * scan the positions of the chunk, comparing their values with {@link Objects#equals(Object, Object)}.
 *
 * @param <K> the type of the values
 */
public abstract class AChunk<K> implements IChunk<K>, Serializable {

	private static final long serialVersionUID = 1L;

	/** Unique identifier of this chunk */
	protected final long chunkId;

	/**
	 * Constructor.
	 */
	protected AChunk() {
		this(Chunks.allocator().createChunkId());
	}

	/**
	 * Constructor.
	 *
	 * @param chunkId the identifier of this chunk
	 */
	protected AChunk(final long chunkId) {
		this.chunkId = chunkId;
	}

	@Override
	public long getChunkId() {
		return this.chunkId;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	/**
	 * @return the native memory used by this chunk, in bytes
	 */
	protected abstract long getOffHeapMemoryUsed();

	/**
	 * @return the heap memory used by this chunk, in bytes
	 */
	protected abstract long getOnHeapMemoryUsed();

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new ChunkStatistic.Builder()
				.withName("Chunk")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(getOffHeapMemoryUsed(), getOnHeapMemoryUsed())
				.withAttribute("chunkId", getChunkId())
				.withAttribute("length", capacity())
				.build();
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public void copyInto(final int position, final IWritableCell cell) {
		cell.write(read(position));
	}

	@Override
	public void writeFromCell(final int position, final IReadableCell cell) {
		write(position, cell.read());
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// rowsMapping holds numRows (from, to) pairs.
		for (int i = 0, j = 0; i < numRows; i++) {
			final int from = rowsMapping[j++];
			final int to = rowsMapping[j++];
			destination.write(to, destinationColumn, read(from));
		}
	}

	/**
	 * @param value a value
	 * @return the test of a position of this chunk holding the value
	 */
	protected IntPredicate equalTo(final Object value) {
		return position -> Objects.equals(read(position), value);
	}

	/**
	 * @param values values
	 * @return the test of a position of this chunk holding one of the values
	 */
	protected IntPredicate inSet(final Set<Object> values) {
		return position -> values.contains(read(position));
	}

	/**
	 * Scans the first rows of this chunk.
	 *
	 * @param matcher the test of a position
	 * @param rowFilter the test of a row in the chunk, null to accept all rows
	 * @param chunkBase the row of the first position
	 * @param chunkLimit the number of rows to scan
	 * @param mapping the mapping of rows to positions, null for the identity
	 * @param limit the maximum number of results, 0 for no limit
	 * @param result the bitmap receiving the found rows
	 */
	protected void scan(final IntPredicate matcher, final IntPredicate rowFilter, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		for (int row = 0; row < chunkLimit; row++) {
			if (limit > 0 && result.cardinality() >= limit) {
				return;
			}
			if (rowFilter != null && !rowFilter.test(row)) {
				continue;
			}
			final int position = mapping == null ? row : mapping.get(row);
			if (matcher.test(position)) {
				result.set(chunkBase + row);
			}
		}
	}

	/**
	 * Scans the rows of a filter that fall in this chunk.
	 *
	 * @param matcher the test of a position
	 * @param filter the candidate rows, left on the first row after this chunk
	 * @param deletions the deleted rows, null if none
	 * @param chunkBase the row of the first position
	 * @param mapping the mapping of rows to positions, null for the identity
	 * @param limit the maximum number of results, 0 for no limit
	 * @param result the bitmap receiving the found rows
	 */
	protected void scan(final IntPredicate matcher, final IIntIterator filter, final IBitmap deletions,
			final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		final int end = chunkBase + capacity();
		while (filter.hasNext() && filter.peek() < end) {
			if (limit > 0 && result.cardinality() >= limit) {
				return;
			}
			final int row = filter.next();
			if (deletions != null && deletions.get(row)) {
				continue;
			}
			final int position = mapping == null ? row - chunkBase : mapping.get(row - chunkBase);
			if (matcher.test(position)) {
				result.set(row);
			}
		}
	}

	/**
	 * @param epoch an epoch
	 * @param version the versions of the rows
	 * @return the test of a row existing at the epoch
	 */
	protected static IntPredicate existsAt(final long epoch, final IChunkLong version) {
		return row -> ColumnarRecordSet.exists(version.readLong(row), epoch);
	}

	/**
	 * @param version the versions of the rows
	 * @param deletions the rows deleted in the transaction, or null
	 * @param chunkBase the row of the first position
	 * @return the test of a row existing in the transaction
	 */
	protected static IntPredicate existsInTransaction(final IChunkLong version, final IBitmap deletions,
			final int chunkBase) {
		// A negative version marks a deleted or freed row.
		return row -> version.readLong(row) >= 0 && (deletions == null || !deletions.get(chunkBase + row));
	}

	@Override
	public void findRowsEqualTo(final Object value, final long epoch, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(equalTo(value), existsAt(epoch, version), chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(equalTo(value), null, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(final Object value, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(equalTo(value), filter, null, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final long epoch, final IChunkLong version,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		scan(inSet(values), existsAt(epoch, version), chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final int chunkBase, final int chunkLimit,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(inSet(values), null, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(final Set<Object> values, final IIntIterator filter, final int chunkBase,
			final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(inSet(values), filter, null, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(equalTo(value), existsInTransaction(version, null, chunkBase), chunkBase, chunkLimit, mapping, limit,
				result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IChunkLong version, final IBitmap deletions,
			final int chunkBase, final int chunkLimit, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		scan(equalTo(value), existsInTransaction(version, deletions, chunkBase), chunkBase, chunkLimit, mapping,
				limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(final Object value, final IIntIterator filter, final IBitmap deletions,
			final int chunkBase, final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(equalTo(value), filter, deletions, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version, final int chunkBase,
			final int chunkLimit, final IRowMapping mapping, final int limit, final IBitmap result) {
		scan(inSet(values), existsInTransaction(version, null, chunkBase), chunkBase, chunkLimit, mapping, limit,
				result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IChunkLong version,
			final IBitmap deletions, final int chunkBase, final int chunkLimit, final IRowMapping mapping,
			final int limit, final IBitmap result) {
		scan(inSet(values), existsInTransaction(version, deletions, chunkBase), chunkBase, chunkLimit, mapping,
				limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(final Set<Object> values, final IIntIterator filter,
			final IBitmap deletions, final int chunkBase, final IRowMapping mapping, final int limit,
			final IBitmap result) {
		scan(inSet(values), filter, deletions, chunkBase, mapping, limit, result);
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() + " [chunkId=" + this.chunkId + ", capacity=" + capacity() + "]";
	}

}
