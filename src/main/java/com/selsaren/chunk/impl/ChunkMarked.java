/*
 * Pairs a value chunk with a boolean chunk so that each row carries a flag beside its value. Every
 * value read, write, add, transfer and search goes unchanged to the wrapped value chunk.
 * readBoolean and writeBoolean go to the flag chunk instead, so the boolean channel of this chunk
 * is the mark, not a value. Both chunks use the same row positions, which is why the constructor
 * requires the flag chunk to be at least as large. Reset, destroy and memory statistics cover both
 * chunks, while compress and a replacement by the wrapped chunk keep only the values.
 */
package com.selsaren.chunk.impl;

import com.ixdaro.util.cells.IReadableCell;
import com.ixdaro.util.cells.IWritableCell;
import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IIntIterator;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkBoolean;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.IRowMapping;
import com.selsaren.chunk.IWritableTable;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.ChunkStatistic;
import com.selsaren.store.IChunkFactory;
import com.selsaren.store.impl.ChunkFactory;

import java.io.Serializable;
import java.util.Set;

// TODO extract common logic with ChunkMarkedVector
/**
 * Chunk wrapper associating a boolean flag with each row of the wrapped chunk.
 *
 *
 * @see IChunk
 *
 */
public class ChunkMarked<K> implements IChunk<K>, Serializable {

	/** Generated serial UID. */
	private static final long serialVersionUID = -3318178876328165384L;

	/**
	 * Identifier of this wrapper, allocated when it is built and separate from the ids of the two
	 * wrapped chunks.
	 */
	protected final long chunkId;
	protected final IChunk<K> objects;
	/**
	 * One flag per row, addressed by the same positions as objects.
	 */
	protected final IChunkBoolean flags;

	/**
	 * Constructor.
	 *
	 * @param objects the wrapped chunk holding the values
	 * @param flags the chunk holding the flags, at least as large as {@code objects}
	 */
	public ChunkMarked(final IChunk<K> objects, final IChunkBoolean flags) {
		// Flags may outnumber the values but never fall short. With values of capacity 256 and
		// flags of capacity 128, rows 128 to 255 would have no flag, so that pair is rejected.
		if (objects.capacity() > flags.capacity()) {
			throw new IllegalArgumentException("Cannot mark " + objects + " of capacity " + objects.capacity()
					+ " with " + flags + " of capacity " + flags.capacity());
		}
		this.chunkId = Chunks.allocator().createChunkId();
		this.objects = objects;
		this.flags = flags;
	}

	@Override
	public long getChunkId() {
		return this.chunkId;
	}

	@Override
	public boolean isDead() {
		// Fixed to false whatever the state of the wrapped chunks.
		return false;
	}

	@Override
	public int getBindingType() {
		// Reports object binding whatever the type of the wrapped value chunk.
		return OBJECT_BINDING_TYPE;
	}

	@Override
	public boolean readBoolean(final int position) {
		// Boolean access reaches the flag, not the wrapped value, so writing true here leaves the
		// value at that row untouched.
		return this.flags.readBoolean(position);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		this.flags.writeBoolean(position, value);
	}

	@Override
	public boolean isPrimitive() {
		return this.objects.isPrimitive();
	}

	@Override
	public boolean isNull(final int position) {
		return this.objects.isNull(position);
	}

	@Override
	public void freeRow(int row) {
		this.objects.freeRow(row);
	}

	@Override
	public K read(int position) {
		return this.objects.read(position);
	}

	@Override
	public int readInt(int position) {
		return this.objects.readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.objects.readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return this.objects.readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return this.objects.readFloat(position);
	}

	@Override
	public void copyInto(int position, IWritableCell cell) {
		this.objects.copyInto(position, cell);
	}

	@Override
	public void write(int position, Object value) {
		this.objects.write(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		this.objects.writeInt(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		this.objects.writeLong(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		this.objects.writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		this.objects.writeFloat(position, value);
	}

	@Override
	public void writeFromCell(int position, IReadableCell cell) {
		this.objects.writeFromCell(position, cell);
	}

	@Override
	public void addLong(int position, long addedValue) {
		this.objects.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.objects.addInt(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.objects.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.objects.addFloat(position, addedValue);
	}

	@Override
	public int capacity() {
		// Capacity reports the value chunk only, so extra flag positions that the constructor
		// allows are not counted.
		return this.objects.capacity();
	}

	@Override
	public void transfer(final IWritableTable destination, final int destinationColumn, final int[] rowsMapping,
			final int numRows) {
		// Only values are transferred; the flags of the moved rows are not copied to the
		// destination.
		this.objects.transfer(destination, destinationColumn, rowsMapping, numRows);
	}

	@Override
	public void reset() {
		// Both chunks are reset, so values and flags return to their reset state together.
		this.objects.reset();
		this.flags.reset();
	}

	@Override
	public Runnable destroy() {
		// Delegates to the static helper, which subclasses share.
		return destoyer(this);
	}

	/**
	 * Destroys both wrapped chunks and merges their two cleanup tasks into one Runnable, so the
	 * caller runs a single task to release both.
	 */
	static Runnable destoyer(ChunkMarked<?> cm) {
		Runnable r1 = cm.objects.destroy();
		Runnable r2 = cm.flags.destroy();
		return ActiveCollector.merge(r1, r2);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The statistic nests the values' and the flags' statistics as children and tags them with
		// this wrapper's own chunk id.
		return new ChunkStatistic.Builder()
				.withChildren(this.objects.getMemoryStatistic(), this.flags.getMemoryStatistic())
				.withCreatorClasses(this.getClass())
				.withAttribute("chunkId", this.getChunkId())
				.build();
	}

	@Override
	public void findRowsEqualTo(Object value, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		// Searches look only at the values; flags do not filter the matching rows, here or in the
		// other find methods.
		this.objects.findRowsEqualTo(value, epoch, version, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(Object value, int offset, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		this.objects.findRowsEqualTo(value, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsEqualTo(Object value, IIntIterator filter, int chunkBase, IRowMapping mapping, int limit,
			IBitmap result) {
		this.objects.findRowsEqualTo(value, filter, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(Set<Object> values, long epoch, IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInSet(values, epoch, version, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(Set<Object> values, int offset, int chunkLimit, IRowMapping mapping, int limit,
			IBitmap result) {
		this.objects.findRowsInSet(values, offset, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInSet(Set<Object> values, IIntIterator filter, int chunkBase, IRowMapping mapping,
			int limit, IBitmap result) {
		this.objects.findRowsInSet(values, filter, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionEqualTo(value, version, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IChunkLong version, IBitmap deletions, int chunkBase,
			int chunkLimit, IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionEqualTo(value, version, deletions, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionEqualTo(Object value,
			IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionEqualTo(value, filter, deletions, chunkBase, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IChunkLong version, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionInSet(values, version, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IChunkLong version, IBitmap deletions, int chunkBase, int chunkLimit,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionInSet(values, version, deletions, chunkBase, chunkLimit, mapping, limit, result);
	}

	@Override
	public void findRowsInTransactionInSet(Set<Object> values,
			IIntIterator filter, IBitmap deletions, int chunkBase,
			IRowMapping mapping, int limit, IBitmap result) {
		this.objects.findRowsInTransactionInSet(values, filter, deletions, chunkBase, mapping, limit, result);
	}

	/**
	 * Hook that builds a wrapper of the same kind from a value chunk and a flag chunk; the vector
	 * subclass overrides it to keep its vector type.
	 */
	protected ChunkMarked<K> createChunk(IChunk<K> objects, IChunkBoolean flags) {
		return new ChunkMarked<>(objects, flags);
	}

	@Override
	public IChunk<K> compress(IRowMapping rowMapping,
			int[] newMinRows,
			int maxRow,
			IChunkFactory<K> destinationChunkFactory) {

		// Rebuilds the destination factory with the same allocator, transient mode and allocation
		// settings, but allocating plain object chunks, so the value chunk compresses into object
		// chunks.
		final IChunkFactory<K> underlyingFactory = new ChunkFactory<K>(
				destinationChunkFactory.getChunkAllocator(),
				destinationChunkFactory.isTransient(),
				destinationChunkFactory.getAllocationSettings(),
				(a, s, c) -> a.allocateChunkObject(c));

		// The result is the compressed value chunk alone, not wrapped, so it carries no flags.
		return this.objects.compress(rowMapping, newMinRows, maxRow, underlyingFactory);
	}

	@Override
	public Runnable replaceBy(IChunk<?> newChunk) {
		// When the replacement is the very value chunk this wrapper holds, that chunk must stay
		// alive as the new one, so only the flag chunk is destroyed. Any other replacement takes
		// the interface's default path.
		if(newChunk == this.objects) {
			return this.flags.destroy();
		} else {
			return IChunk.super.replaceBy(newChunk);
		}
	}
}
