/*
 * Integer column on chunks whose new slots start at a configurable default value. Besides row
 * access from the base class, it gathers the values for a batch of addresses into a caller array,
 * and can discard a chunk by swapping in a tombstone and returning a cleaner for its memory. The
 * default value is serialized ahead of the base state, and reading mirrors that order.
 */
package com.selsaren.column.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.chunk.IChunkInteger;
import com.selsaren.chunk.impl.Chunks;
import com.selsaren.chunk.impl.TombStoneChunk;
import com.selsaren.column.IColumnInteger;
import com.selsaren.memory.impl.ActiveCollector;
import com.selsaren.multiversion.IDiscardableChunkComponent;
import com.selsaren.pool.ATasksPerNumaNode;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class ColumnInteger extends AChunkedColumn<Integer, IChunkInteger> implements IColumnInteger, IDiscardableChunkComponent {

	protected static final IChunkInteger[] EMPTY_CHUNKS = new IChunkInteger[0];

	/** The default value of newly-created slots */
	protected int defaultValue;

	/**
	 * No-argument form for Externalizable; the chunk array stays null until readExternal runs.
	 */
	public ColumnInteger() {

		// Nop
	}

	public ColumnInteger(int chunkSize, boolean isTransient) {

		this(chunkSize, 0, isTransient);
	}

	public ColumnInteger(int chunkSize, int defaultValue, boolean isTransient) {

		super(chunkSize, isTransient);

		this.defaultValue = defaultValue;
	}

	@Override
	protected IChunkInteger allocateChunk() {

		return Chunks.allocator(isTransient).allocateChunkInteger(getChunkSize(), this.defaultValue);
	}

	@Override
	protected IChunkInteger[] createChunkArray(int numberOfSlices) {
		return new IChunkInteger[numberOfSlices];
	}

	@Override
	protected IChunkInteger[] getEmptyChunkArray() {
		return EMPTY_CHUNKS;
	}

	public void transferValuesInLimits(int[] keysaddresses, int[] ids, int addressesSize,
			int globalSize, int uninitializedMagicValue) {

		ActiveCollector.needsFencing(! isTransient);

		// Reads the array reference once, so the whole loop uses one array even if an expansion
		// replaces the field meanwhile.
		final IChunkInteger[] chunksCopy = this.chunks;

		for (int id = 0; id < addressesSize; id++) {

			int address = keysaddresses[id];

			// Addresses outside [0, globalSize) get the sentinel instead of a read; with chunk
			// size 256, address 300 reads chunk 1, position 44.
			if (address >= 0 && address < globalSize) {

				ids[id] = chunksCopy[chunkId(address)].readInt(chunkPosition(address));
			} else {
				ids[id] = uninitializedMagicValue;
			}
		}
	}

	@Override
	public Runnable discardChunk(int chunkId) {
		IChunkInteger chunk = chunks[chunkId];
		if (!chunk.isDead()) {
			// The tombstone goes in before destroy, so later lookups of this slot find the
			// tombstone rather than the destroyed chunk; a chunk already dead yields the empty
			// cleaner.
			this.chunks[chunkId] = TombStoneChunk.INTEGER_INSTANCE;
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
		// Written before the base fields, so readExternal must read it first.
		out.writeInt(defaultValue);
		super.writeExternal(out);
	}

	@Override
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		defaultValue = in.readInt();
		super.readExternal(in);
	}

	@Override
	protected long getFootprint() {
		long footprint = super.getFootprint();
		footprint += 4; // defaultValue
		return footprint;
	}

}
