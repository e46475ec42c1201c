package com.selsaren.chunk.direct.impl;

import com.selsaren.chunk.IChunkPrimitiveInteger;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.chunk.impl.AChunkPositiveInteger;

/**
 * Chunk of positive ints stored in native memory with as few bytes per value as their number of bits
 * needs. It is upgraded to more bytes when a larger value is written.
 */
public class DirectChunkPositiveInteger extends AChunkPositiveInteger {

	private static final long serialVersionUID = 1L;

	/** The allocator of the native memory */
	protected final transient INativeMemoryAllocator allocator;

	/**
	 * Constructor.
	 *
	 * @param chunkSize the number of values
	 * @param order the number of bits of the values
	 * @param allocator the allocator of the native memory
	 */
	public DirectChunkPositiveInteger(final int chunkSize, final int order, final INativeMemoryAllocator allocator) {
		super(new PackedChunk(chunkSize, order, allocator));
		this.allocator = allocator;
	}

	@Override
	public IChunkPrimitiveInteger upgrade(final int bitsUsed) {
		final IChunkPrimitiveInteger current = this.internal;
		final int capacity = current.capacity();
		final PackedChunk upgraded = new PackedChunk(capacity, bitsUsed, this.allocator);
		for (int i = 0; i < capacity; i++) {
			upgraded.writeInt(i, current.readInt(i));
		}
		current.destroy().run();
		return upgraded;
	}

	/**
	 * Chunk of positive ints of at most {@code order} bits, stored on 1, 2 or 4 bytes each.
	 */
	protected static class PackedChunk extends ADirectChunkPrimitiveInteger {

		private static final long serialVersionUID = 1L;

		/** The number of bits of the values */
		protected final int order;

		/** The number of bytes of each value */
		protected final int bytesPerValue;

		/**
		 * Constructor.
		 *
		 * @param chunkSize the number of values
		 * @param order the number of bits of the values
		 * @param allocator the allocator of the native memory
		 */
		protected PackedChunk(final int chunkSize, final int order, final INativeMemoryAllocator allocator) {
			this(chunkSize, order, bytesPerValue(order), allocator);
		}

		private PackedChunk(final int chunkSize, final int order, final int bytesPerValue,
				final INativeMemoryAllocator allocator) {
			super(chunkSize, chunkSize * bytesPerValue, allocator);
			this.order = order;
			this.bytesPerValue = bytesPerValue;
		}

		/**
		 * @param order a number of bits
		 * @return the number of bytes storing a positive value of this many bits
		 */
		protected static int bytesPerValue(final int order) {
			return order <= 8 ? 1 : order <= 16 ? 2 : 4;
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
			assert 0 <= position && position < this.chunkSize;
			final long a = this.address + (long) position * this.bytesPerValue;
			switch (this.bytesPerValue) {
			case 1:
				return UNSAFE.getByte(a) & 0xFF;
			case 2:
				return UNSAFE.getShort(a) & 0xFFFF;
			default:
				return UNSAFE.getInt(a);
			}
		}

		@Override
		public void write(final int position, final Object value) {
			writeInt(position, (Integer) value);
		}

		@Override
		public void writeInt(final int position, final int value) {
			assert 0 <= position && position < this.chunkSize;
			if (value < 0 || value > getBoundary()) {
				throw new IllegalArgumentException(value + " does not fit on " + this.order + " bits");
			}
			final long a = this.address + (long) position * this.bytesPerValue;
			switch (this.bytesPerValue) {
			case 1:
				UNSAFE.putByte(a, (byte) value);
				break;
			case 2:
				UNSAFE.putShort(a, (short) value);
				break;
			default:
				UNSAFE.putInt(a, value);
			}
		}

		@Override
		public long readLong(final int position) {
			return readInt(position);
		}

		@Override
		public float readFloat(final int position) {
			return readInt(position);
		}

		@Override
		public double readDouble(final int position) {
			return readInt(position);
		}

		@Override
		protected long getOnHeapMemoryUsed() {
			return super.getOnHeapMemoryUsed() + 2 * Integer.BYTES;
		}

	}

}
