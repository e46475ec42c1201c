/*
 * Adds null tracking to an off-heap chunk: values live in the wrapped ADirectChunk, and a
 * separately allocated bitset holds one bit per position. The bit is set when the position holds a
 * value and cleared when it is null. Subclasses write values through underlying and call
 * markNotNull or markNull to keep the bitset in step, and isNull reads it back. Both memory blocks
 * are registered with a cleaner; destroy frees both, while replaceBy frees only the bitset when
 * the replacement is the wrapped chunk.
 */
package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IArrayNullable;
import com.selsaren.chunk.IChunk;
import com.selsaren.chunk.IChunkNullable;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunk;
import com.selsaren.util.impl.UnsafeUtil;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.lang.ref.Cleaner;

import sun.misc.Unsafe;

public abstract class ADirectChunkNullable<K> extends AChunk<K>
		implements IChunkNullable<K>, IArrayNullable {

	/** Underlying non-nullable chunk */
	protected ADirectChunk<K> underlying;

	/** Address of the first long used as null flag */
	protected final long flagsAddress;
	/** Size in bytes of the null flags block */
	protected final int flagsSize;

	protected final Cleaner.Cleanable flagsCleaner;

	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/**
	 * Creates an off-heap chunk nullable.
	 */
	protected ADirectChunkNullable(ADirectChunk<K> underlying, int nbrElements, INativeMemoryAllocator allocator) {
		this.underlying = underlying;
		this.underlying.initialize((byte) 0);

		// Rounds the bit count up to whole longs, in bytes: for 100 elements, 100>>>6 gives 1 long
		// (8 bytes, 64 bits), and since 100 exceeds 64 one more long makes 16 bytes, while 128
		// elements give exactly 16 with no extra long.
		int flagsSize = (nbrElements >>> 6) << 3;
		if (nbrElements > (flagsSize << 3)) {
			flagsSize += 8;
		}

		// The same node is passed to the deallocator below, so the block is released on the node
		// it was taken from.
		final int numaNodeId = allocator.getNode();
		this.flagsAddress = ADirectChunk.allocateMemory(allocator, flagsSize, numaNodeId, this);
		this.flagsSize = flagsSize;
		// Zeroed flags mean every position starts out null.
		ADirectChunk.initialize(this.flagsAddress, this.flagsSize, (byte) 0);

		// Frees the flags block if the chunk becomes unreachable without destroy being called.
		this.flagsCleaner = ADirectChunk.cleaner.register(this, new ADirectChunk.Deallocator(this.flagsAddress, this.flagsSize, numaNodeId, allocator));
	}

	@Override
	public int capacity() {
		return underlying.capacity();
	}

	@Override
	public boolean isPrimitive() {
		return true;
	}

	@Override
	public boolean isDead() {
		return false;
	}

	@Override
	public boolean isNull(final int position) {
		assert 0 <= position && position < capacity();

		// Position 70, for example, lands in long 1 at byte offset 8, bit 6; a cleared bit means
		// null.
		final int positionOfLong = position >>> 6;
		final long bucketAdress = this.flagsAddress + (positionOfLong << 3);
		final int shift = position & 0x3f;
		final long longBucket = UnsafeUtil.getUnsafe().getLong(bucketAdress);
		return (longBucket & (1L << shift)) == 0L;
	}

	protected void markNull(final int position) {
		assert 0 <= position && position < capacity();

		final int positionOfLong = position >>> 6;
		final long bucketAdress = this.flagsAddress + (positionOfLong << 3);
		final int shift = position & 0x3f;
		long longBucket = UnsafeUtil.getUnsafe().getLong(bucketAdress);
		// Clears only this position's bit and writes back the other 63 bits of the word unchanged.
		longBucket = longBucket & ~(1L << shift);
		UnsafeUtil.getUnsafe().putLong(bucketAdress, longBucket);
	}

	protected void markNotNull(final int position) {
		assert 0 <= position && position < capacity();

		final int positionOfLong = position >>> 6;
		final long bucketAdress = this.flagsAddress + (positionOfLong << 3);
		final int shift = position & 0x3f;
		long longBucket = UnsafeUtil.getUnsafe().getLong(bucketAdress);
		longBucket = longBucket | (1L << shift);
		UnsafeUtil.getUnsafe().putLong(bucketAdress, longBucket);
	}

	@Override
	public void reset() {
		// Clears only the flags, so every position reads as null while the underlying values stay
		// as they were.
		UnsafeUtil.setMemory(this.flagsAddress, this.flagsSize, (byte) 0);
	}

	@Override
	public Runnable destroy() {
		return ADirectChunkNullable.destroyer(this);
	}

	static Runnable destroyer(final ADirectChunkNullable<?> adc) {
		// Captures only the two cleanables, not the chunk; each clean runs its deallocator at most
		// once, so repeated calls do nothing more.
		final Cleaner.Cleanable cleanable = adc.underlying.cleanable;
		final Cleaner.Cleanable flagsCleaner = adc.flagsCleaner;
		return () -> {
			cleanable.clean();
			flagsCleaner.clean();
		};
	}

	@Override
	public Runnable destroyNullFlags() {
		return this.flagsCleaner::clean;
	}

	@Override
	protected long getOffHeapMemoryUsed() {
		return this.underlying.size + this.flagsSize;
	}

	@Override
	protected long getOnHeapMemoryUsed() {
		return 3 * Long.BYTES // super class
				+ this.underlying.getOnHeapMemoryUsed() // underlying
				+ Long.BYTES // reference to underlying
				+ Long.BYTES // flags address
				+ Integer.BYTES // flags size
				+ Long.BYTES;// cleaner
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + " (underlying=" + this.underlying + ")";
	}

	protected void readFlags(DataInput in) throws IOException {
		// Copies exactly flagsSize bytes in memory order, matching writeFlags, so the stream must
		// come from a chunk with the same flags size.
		for (int i = 0; i < this.flagsSize; i++) {
			UnsafeUtil.getUnsafe().putByte(this.flagsAddress + i, in.readByte());
		}
	}

	protected void writeFlags(DataOutput out) throws IOException {
		for (int i = 0; i < this.flagsSize; i++) {
			out.writeByte(UnsafeUtil.getUnsafe().getByte(this.flagsAddress + i));
		}
	}
	@Override
	public Runnable replaceBy(IChunk<?> replacement) {
		// When the wrapped chunk itself takes over, its memory must stay alive, so only the bitset
		// is freed.
		if(replacement == this.underlying){
			return destroyNullFlags();
		}
		return super.replaceBy(replacement);
	}
}
