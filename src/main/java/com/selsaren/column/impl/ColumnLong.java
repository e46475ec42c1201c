/*
 * Long column on chunks whose fresh slots hold a configurable default. Values for a batch of
 * addresses can be copied into a long array in one fenced pass, with out-of-range addresses
 * getting a caller sentinel, and a chunk can be discarded by putting a tombstone in its slot and
 * handing back a cleaner. The default is serialized before the base fields and read back in the
 * same order.
 */
package com.selsaren.column.impl;

import com.ixdaro.chunks.cells.IArrayCursor;
import com.ixdaro.chunks.cells.impl.LongArrayCursor;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IChunkLong;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.TombStoneChunk;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.pool.ATasksPerNumaNode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnLong extends AChunkedColumn<Long, IChunkLong> implements IDiscardableChunkComponent {

	protected static final IChunkLong[] EMPTY_CHUNKS = new IChunkLong[0];

	/** The default value of newly-created slots */
	protected long defaultValue;

	/**
	 * Needed for Externalizable; the chunks remain null until readExternal fills them.
	 */
	public ColumnLong() {

		// Nop
	}

	public ColumnLong(int chunkSize, boolean isTransient) {

		this(chunkSize, 0L, isTransient);
	}

	public ColumnLong(int chunkSize, long defaultValue, boolean isTransient) {

		super(chunkSize, isTransient);

		this.defaultValue = defaultValue;
	}

	@Override
	protected IChunkLong allocateChunk() {

		return Chunks.allocator(isTransient).allocateChunkLong(getChunkSize(), this.defaultValue);
	}

	@Override
	protected IChunkLong[] createChunkArray(int numberOfSlices) {
		return new IChunkLong[numberOfSlices];
	}

	@Override
	protected IChunkLong[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}

	public void transferValuesInLimits(int[] keysaddresses, long[] ids, int size, int globalSize, long uninitializedMagicValue) {

		// One fence for the whole batch, and only when the column is not transient; the loop reads
		// chunks directly, skipping the per-row fence done in readLong.
		ActiveCollector.needsFencing(!this.isTransient);

		final IChunkLong[] chunksCopy = this.chunks;

		for (int id = 0; id < size; id++) {
			final int address = keysaddresses[id];
			// With chunk size 1024, address 2050 reads chunk 2, position 2; a negative address or
			// one at or past globalSize gets the sentinel.
			if (address >= 0 && address < globalSize) {
				ids[id] = chunksCopy[chunkId(address)].readLong(chunkPosition(address));
			} else {
				ids[id] = uninitializedMagicValue;
			}
		}
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		IChunkLong chunk = chunks[chunkId];
		// A chunk already dead is left in place and yields the empty cleaner; otherwise the
		// tombstone replaces it before it is destroyed.
		if (!chunk.isDead()) {
			this.chunks[chunkId] = TombStoneChunk.LONG_INSTANCE;
			return chunk.destroy();
		}
		return ActiveCollector.EMPTY_CLEANER;
	}

	@Override
	public boolean isChunkDiscarded(int chunkId) {
		return chunks[chunkId].isDead();
	}

	@Override
	public ATasksPerNumaNode compress(boolean writeOnly) {
		throw new IxdaRoRuntimeException("We do not compress a " + getClass().getSimpleName() + ", because it is not append only");
	}

	public boolean isTransient() {
		return this.isTransient;
	}

	@Override
	public void writeExternal(ObjectOutput out) throws IOException {
		out.writeLong(defaultValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		defaultValue = in.readLong();
		super.readExternal(in);
	}

	@Override
	protected long getFootprint() {
		long footprint = super.getFootprint();
		footprint += 8; // defaultValue
		return footprint;
	}

	@Override
	public IArrayCursor createArrayCursor() {
		return new LongArrayCursor(this);
	}

}
