package com.selsaren.column.impl;

import com.selsaren.chunk.IChunk;
import com.selsaren.column.IColumn;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.monitoring.statistic.impl.BooleanStatisticAttribute;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.IMemoryStatisticBuilder;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 *
 * AColumn is an abstraction of columns using a Chunk as a support.
 * <p>
 * When the column needs more capacity, it creates a larger chunk array, keeps the existing chunks and allocates new ones.
 *
 *
 * @param <K> is the type of the values stored in the column
 * @param <C> is the type of IChunk used
 *
 * @see IChunk
 */
public abstract class AChunkedColumn<K, C extends IChunk<K>> implements IColumn<K>, Externalizable {

	/** Base-2 logarithm of the chunk size */
	protected int chunkOrder;

	/** Bit mask used to determine the location of the value to be accessed in the chunk */
	protected int chunkMask;

	/** To indicate that data access doesn't need any memory synchronization primitive during accesses */
	protected boolean isTransient;

	/** The array of chunks */
	protected transient C[] chunks;

	/**
	 * Constructs an AColumn.
	 * <p>
	 * To use it after construction, setChunkArray must be called with an array of chunks.
	 */
	protected AChunkedColumn() {

		// No-op: the chunk array must be set later through this.setChunkArray(...)
	}

	/**
	 * Constructs an AColumn using the given size and chunk instantiation method.
	 *
	 * @param chunkSize is the size of the chunk to create
	 * @param isTransient true if this column should not use data synchronization primitives, false otherwise.
	 */
	protected AChunkedColumn(int chunkSize, boolean isTransient) {

		// Row r lives in chunk r >> chunkOrder at position r & chunkMask. With order 10, the mask
		// is 1023 and row 2500 is chunk 2, position 452.
		this.chunkOrder = UnsafeUtil.getOrder(chunkSize);
		this.chunkMask = (1 << this.chunkOrder) - 1;
		// Starts on the shared empty array, so capacity is 0 until the first expansion.
		setChunkArray(getEmptyChunkArray());

		this.isTransient = isTransient;
	}

	/**
	 * @return the size of a chunk
	 **/
	public int getChunkSize() {
		return 1 << this.chunkOrder;
	}

	/**
	 * Allocate a new instance of a chunk
	 *
	 * @return an empty chunk
	 */
	protected abstract C allocateChunk();

	/**
	 * @see IColumn#ensureCapacity(int)
	 */
	@Override
	public int ensureCapacity(int targetCapacity) {
		// Never shrinks: if the column is already large enough, nothing is allocated.
		if (getCapacity() < targetCapacity) {
			doExpand(targetCapacity);
		}
		return getCapacity();
	}

	/**
	 * @see IColumn#growCapacity(int)
	 */
	@Override
	public int growCapacity(int targetCapacity) {
		int capacity = getCapacity();
		if (capacity < targetCapacity) {
			// Doubling cuts the number of reallocations when rows arrive one by one. At capacity
			// 1024, a request for 1025 expands to 2048. From capacity 0, doubling gives 0, so the
			// target itself is used.
			doExpand(Math.max(targetCapacity, capacity << 1));
		}
		return getCapacity();
	}

	/**
	 * Expand the chunk array enough to support targetCapacity.
	 *
	 * @param targetCapacity the requested capacity
	 */
	protected void doExpand(int targetCapacity) {
		// Rounds up to whole chunks. With chunk size 1024, a target of 1025 gives 1 + (1024 >> 10)
		// = 2 chunks. A target of 0 gives 1 + (-1 >> 10) = 0 chunks.
		final int targetChunkCount = 1 + chunkId(targetCapacity - 1);
		final int previousChunkCount = getChunkCount();
		if (previousChunkCount < targetChunkCount) {
			final C[] newChunks = createChunkArray(targetChunkCount);
			// Existing chunks are carried over by reference, so their values are kept without
			// copying; only the extra slots get fresh chunks.
			for (int c = 0; c < targetChunkCount; c++) {
				if (c < previousChunkCount) {
					newChunks[c] = getRawChunk(c);
				} else {
					newChunks[c] = allocateChunk();
				}
			}
			// The new array replaces the old one only after every slot is filled.
			setChunkArray(newChunks);
		}
	}

	@Override
	public int getCapacity() {
		// Capacity is always a whole number of chunks, so it can exceed the requested target.
		return getChunkCount() << chunkOrder;
	}

	/**
	 * Computes the index of the chunk corresponding to the given index
	 *
	 * @param row is the index of interest
	 * @return the index of the corresponding chunk
	 */
	public final int chunkId(int row) {
		// The shift is arithmetic, so a negative row gives a negative chunk id and fails on the
		// array access.
		return row >> chunkOrder;
	}

	/**
	 * Computes the position of a value in a given chunk
	 *
	 * @param row is the index of interest
	 * @return the index of the value in the corresponding chunk
	 */
	public final int chunkPosition(int row) {
		return row & chunkMask;
	}

	/** @return the number of chunks in the Chunk array */
	public final int getChunkCount() {
		return chunks.length;
	}

	/**
	 * Creates a new chunk array with a given size.
	 *
	 * @param numberOfSlices the size of the array
	 * @return an empty chunk array of size numberOfSlices
	 */
	protected abstract C[] createChunkArray(int numberOfSlices);

	/**
	 * @return the static instance representing an empty chunk array.
	 */
	protected abstract C[] getEmptyChunkArray();

	/**
	 * Stores chunks in the chunk array.
	 * <p>
	 * Intended for internal use by subclasses, not for use by users of this class.
	 * <p>
	 * <b>Call this method only once with newly allocated chunk array.</b>
	 *
	 * @param chunks to use
	 */
	protected final void setChunkArray(C[] chunks) {
		this.chunks = chunks;
	}

	/** @return the chunk in the array */
	protected final C getRawChunk(int chunkId) {
		return chunks[chunkId];
	}

	/** An overrideable to check whether the chunk is readable */
	protected C getReadableChunk(int chunkId) {
		// The base class does no check; subclasses override this to validate before reads.
		return chunks[chunkId];
	}

	/** An overrideable to check whether the chunk is writable */
	protected C getWritableChunk(int chunkId) {
		// The base class does no check; subclasses override this to validate before writes.
		return chunks[chunkId];
	}

	/**
	 * Destroys the chunk corresponding to the index
	 *
	 * @param chunkId is the index of the chunk to destroy
	 * @return a cleaner for the native memory associated
	 */
	public Runnable destroy(int chunkId) {
		C chunk = getWritableChunk(chunkId);
		// Destroying a chunk that is already dead returns the empty cleaner, so repeated calls are
		// harmless. The chunk itself stays in the array.
		if (!chunk.isDead()) {
			return chunk.destroy();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	/**
	 * @see IReadableBuffer#isNull(int)
	 */
	@Override
	public boolean isNull(int row) {
		// Only non-transient columns ask ActiveCollector for fencing before a read. Writes here
		// never call it.
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).isNull(chunkPosition(row));
	}

	/**
	 * @see IColumn#read(int)
	 */
	@Override
	public K read(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).read(chunkPosition(row));
	}

	/**
	 * @see IReadableBuffer#readBoolean(int)
	 */
	@Override
	public boolean readBoolean(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).readBoolean(chunkPosition(row));
	}

	/**
	 * @see IReadableBuffer#readInt(int)
	 */
	@Override
	public int readInt(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).readInt(chunkPosition(row));
	}

	/**
	 * @see IReadableBuffer#readLong(int)
	 */
	@Override
	public long readLong(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).readLong(chunkPosition(row));
	}

	/**
	 * @see IReadableBuffer#readDouble(int)
	 */
	@Override
	public double readDouble(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).readDouble(chunkPosition(row));
	}

	/**
	 * @see IReadableBuffer#readFloat(int)
	 */
	@Override
	public float readFloat(int row) {
		ActiveCollector.needsFencing(!isTransient);
		return getReadableChunk(chunkId(row)).readFloat(chunkPosition(row));
	}

	/**
	 * @see IWritableBuffer#write(int, Object)
	 */
	@Override
	public void write(int row, Object value) {
		getWritableChunk(chunkId(row)).write(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#writeBoolean(int, boolean)
	 */
	@Override
	public void writeBoolean(int row, boolean value) {
		getWritableChunk(chunkId(row)).writeBoolean(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#writeInt(int, int)
	 */
	@Override
	public void writeInt(int row, int value) {
		getWritableChunk(chunkId(row)).writeInt(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#writeLong(int, long)
	 */
	@Override
	public void writeLong(int row, long value) {
		getWritableChunk(chunkId(row)).writeLong(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#writeDouble(int, double)
	 */
	@Override
	public void writeDouble(int row, double value) {
		getWritableChunk(chunkId(row)).writeDouble(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#writeFloat(int, float)
	 */
	@Override
	public void writeFloat(int row, float value) {
		getWritableChunk(chunkId(row)).writeFloat(chunkPosition(row), value);
	}

	/**
	 * @see IWritableBuffer#addLong(int, long)
	 */
	@Override
	public void addLong(int row, long addedValue) {
		getWritableChunk(chunkId(row)).addLong(chunkPosition(row), addedValue);
	}

	/**
	 * @see IWritableBuffer#addInt(int, int)
	 */
	@Override
	public void addInt(int row, int addedValue) {
		getWritableChunk(chunkId(row)).addInt(chunkPosition(row), addedValue);
	}

	/**
	 * @see IWritableBuffer#addDouble(int, double)
	 */
	@Override
	public void addDouble(int row, double addedValue) {
		getWritableChunk(chunkId(row)).addDouble(chunkPosition(row), addedValue);
	}

	/**
	 * @see IWritableBuffer#addFloat(int, float)
	 */
	@Override
	public void addFloat(int row, float addedValue) {
		getWritableChunk(chunkId(row)).addFloat(chunkPosition(row), addedValue);
	}


	/** {@inheritDoc} */
	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		// Field order must match readExternal exactly. chunkMask is not written because it is
		// recomputed from chunkOrder. chunks is a transient field, so the chunks are written one
		// by one here.
		out.writeInt(this.chunkOrder);
		out.writeBoolean(this.isTransient);
		final int numChunks = getChunkCount();
		out.writeInt(numChunks);
		for (int c = 0; c < numChunks; c++) {
			out.writeObject(getRawChunk(c));
		}
	}

	/** {@inheritDoc} */
	@SuppressWarnings("unchecked")
	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		this.chunkOrder = in.readInt();
		this.chunkMask = (1 << this.chunkOrder) - 1;
		this.isTransient = in.readBoolean();
		final int numChunks = in.readInt();
		C[] chunkArray = createChunkArray(numChunks);
		for (int c = 0; c < numChunks; c++) {
			// The cast is unchecked, so a chunk of the wrong type only fails when it is later
			// used.
			chunkArray[c] = (C) in.readObject();
		}
		setChunkArray(chunkArray);
	}

	/** {@inheritDoc} */
	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// An end of -1 means no limit, so every chunk is reported as used by the version.
		return getMemoryStatisticWithLimit(0, -1);
	}

	public IMemoryStatistic getMemoryStatisticWithLimit(int start, int end) {
		final int chunkCount = getChunkCount();
		final IMemoryStatisticBuilder b = new DefaultMemoryStatistic.Builder();

		// Start is rounded down to its chunk. A start of 2500 with order 10 begins at chunk 2,
		// base 2048, and earlier chunks are left out.
		for (int i = start >>> this.chunkOrder, chunkBase = i << this.chunkOrder, chunkSize = 1
				<< this.chunkOrder; i < chunkCount; i++, chunkBase += chunkSize) {
			final C chunk = getRawChunk(i);
			if (null != chunk) {
				final IMemoryStatistic chunkStat = chunk.getMemoryStatistic();
				// A chunk counts as used when its first row is below end. With end 2048 and order
				// 10, chunk 2 (base 2048) is not used.
				final boolean isUsedByVersion = end < 0 || chunkBase < end;
				// Keeps the attribute if the chunk already set it
				chunkStat.getAttributes().putIfAbsent("usedByVersion", new BooleanStatisticAttribute(isUsedByVersion));
				b.withChild(chunkStat);
			}
		}
		return b.withCreatorClasses(getClass()).build();
	}

	/**
	 * Gives the memory footprint in bytes of this object, including the on-heap memory retained by the chunks.
	 */
	protected long getFootprint() {
		final int chunkCount = this.getChunkCount();
		long footprint = 0;
		// The field sizes are fixed estimates; only the chunk part is measured.
		footprint += 2 * 8; // headers
		footprint += 4; // chunkOrder
		footprint += 4; // chunkMask
		footprint += 8; // isTransient
		footprint += 2 * 8 + 8 * chunkCount; // chunks + header
		// chunks
		for (int c = 0; c < chunkCount; c++) {
			final C chunk = getRawChunk(c);
			if (null != chunk) {
				footprint += chunk.getMemoryStatistic().getRetainedOnHeap();
			}
		}
		return footprint;
	}

	/**
	 * @return the footprint of this column in megabytes
	 */
	public Long getWeight() {
		// Integer division truncates: 3,000,000 bytes gives 2, and anything under 1 MiB gives 0.
		return getFootprint() / (1 << 20);
	}

}
