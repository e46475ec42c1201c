package com.selsaren.chunk.buffer.impl;

import com.selsaren.buf.IBufferAllocator;
import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.impl.AChunkPositiveInteger;
import com.selsaren.chunk.impl.AChunkPrimitiveInteger;

import java.nio.ByteBuffer;

/**
 * Chunk of positive ints stored in a buffer with as few bytes per value as their number of bits needs.
 * It is upgraded to more bytes when a larger value is written.
 */
public class BufferChunkPositiveInteger extends AChunkPositiveInteger {

	private static final long serialVersionUID = 1L;

	/** The allocator of the buffers */
	protected final transient IBufferAllocator bufferAllocator;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the number of values
	 * @param bitPrecision the number of bits of the values
	 * @param bufferAllocator the allocator of the buffers
	 */
	public BufferChunkPositiveInteger(final int chunkSize, final int bitPrecision,
			final IBufferAllocator bufferAllocator) {
		super(new PackedChunk(chunkSize, bitPrecision, bufferAllocator));
		this.bufferAllocator = bufferAllocator;
	}

	@Override
	public IChunkPrimitiveInteger upgrade(final int bitsUsed) {
		final IChunkPrimitiveInteger current = this.internal;
		final int capacity = current.capacity();
		final PackedChunk upgraded = new PackedChunk(capacity, bitsUsed, this.bufferAllocator);
		for (int i = 0; i < capacity; i++) {
			upgraded.writeInt(i, current.readInt(i));
		}
		current.destroy().run();
		return upgraded;
	}

	/**
	 * Chunk of positive ints of at most {@code order} bits, stored on 1, 2 or 4 bytes each.
	 */
	protected static class PackedChunk extends AChunkPrimitiveInteger {

		private static final long serialVersionUID = 1L;

		/** Number of values */
		protected final int chunkSize;

		/** The number of bits of the values */
		protected final int order;

		/** The number of bytes of each value */
		protected final int bytesPerValue;

		/** The buffer holding the values */
		protected final transient ByteBuffer buffer;

		/**
		 * Constructor.
		 *
		 * @param chunkSize the number of values
		 * @param order the number of bits of the values
		 * @param bufferAllocator the allocator of the buffer
		 */
		protected PackedChunk(final int chunkSize, final int order, final IBufferAllocator bufferAllocator) {
			this.chunkSize = chunkSize;
			this.order = order;
			this.bytesPerValue = order <= 8 ? 1 : order <= 16 ? 2 : 4;
			this.buffer = bufferAllocator.allocate(chunkSize * this.bytesPerValue);
		}

		@Override
		public int capacity() {
			return this.chunkSize;
		}

		@Override
		public int getOrder() {
			return this.order;
		}

		@Override
		public int getBoundary() {
			return this.order >= 31 ? Integer.MAX_VALUE : (1 << this.order) - 1;
		}

		@Override
		public boolean isNull(final int position) {
			return false;
		}

		@Override
		public Integer read(final int position) {
			return readInt(position);
		}

		@Override
		public int readInt(final int position) {
			switch (this.bytesPerValue) {
			case 1:
				return this.buffer.get(position) & 0xFF;
			case 2:
				return this.buffer.getShort(position << 1) & 0xFFFF;
			default:
				return this.buffer.getInt(position << 2);
			}
		}

		@Override
		public void write(final int position, final Object value) {
			writeInt(position, (Integer) value);
		}

		@Override
		public void writeInt(final int position, final int value) {
			if (value < 0 || value > getBoundary()) {
				throw new IllegalArgumentException(value + " does not fit on " + this.order + " bits");
			}
			switch (this.bytesPerValue) {
			case 1:
				this.buffer.put(position, (byte) value);
				break;
			case 2:
				this.buffer.putShort(position << 1, (short) value);
				break;
			default:
				this.buffer.putInt(position << 2, value);
			}
		}

		@Override
		public void fill(final int value) {
			for (int i = 0; i < this.chunkSize; i++) {
				writeInt(i, value);
			}
		}

		@Override
		public void reset() {
			for (int i = 0; i < this.buffer.capacity(); i++) {
				this.buffer.put(i, (byte) 0);
			}
		}

		@Override
		public Runnable destroy() {
			return new BufferChunkAllocator.BufferDeallocator(this.buffer);
		}

		@Override
		protected long getOffHeapMemoryUsed() {
			return this.buffer.isDirect() ? this.buffer.capacity() : 0L;
		}

		@Override
		protected long getOnHeapMemoryUsed() {
			return 4L * Long.BYTES + (this.buffer.isDirect() ? 0L : this.buffer.capacity());
		}

	}

}
