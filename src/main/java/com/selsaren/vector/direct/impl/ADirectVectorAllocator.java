package com.selsaren.vector.direct.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.chunk.INativeMemoryAllocator;
import com.selsaren.store.Types;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.impl.ABlockVector;

/**
 * Allocator of direct vectors: the elements of the vectors are allocated one after the other in blocks
 * of native memory of the block size of the settings. A vector larger than a block gets a block of
 * its own.
 */
public abstract class ADirectVectorAllocator implements IVectorAllocator {

	/** The settings of the vectors */
	protected final IAllocationSettings allocationSettings;

	/** The allocator of the native memory */
	protected final INativeMemoryAllocator allocator;

	/** The block in which the vectors are allocated */
	protected ADirectVectorBlock currentBlock;

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the settings of the vectors
	 * @param allocator the allocator of the native memory
	 */
	protected ADirectVectorAllocator(final IAllocationSettings allocationSettings,
			final INativeMemoryAllocator allocator) {
		this.allocationSettings = allocationSettings;
		this.allocator = allocator;
	}

	/**
	 * @param capacity the number of elements
	 * @return a new block
	 */
	protected abstract ADirectVectorBlock createBlock(int capacity);

	/**
	 * @param block the block holding the elements
	 * @param position the index in the block of the first element
	 * @param size the number of elements
	 * @return the vector
	 */
	protected abstract IVector createVector(ADirectVectorBlock block, long position, int size);

	@Override
	public IVector allocateNewVector(final int size) {
		final int blockSize = this.allocationSettings.getVectorBlockSize();
		if (size >= blockSize) {
			final ADirectVectorBlock own = createBlock(Math.max(size, 1));
			final IVector vector = createVector(own, own.allocate(size), size);
			// No other vector goes in this block, which is freed with the vector.
			own.close();
			return vector;
		}
		synchronized (this) {
			if (this.currentBlock != null) {
				final long position = this.currentBlock.allocate(size);
				if (position >= 0) {
					return createVector(this.currentBlock, position, size);
				}
				this.currentBlock.close();
			}
			this.currentBlock = createBlock(blockSize);
			return createVector(this.currentBlock, this.currentBlock.allocate(size), size);
		}
	}

	/**
	 * Direct vector of ints.
	 */
	public static class DirectIntegerVector extends ABlockVector<DirectIntegerVectorBlock> {

		/**
		 * Constructor.
		 *
		 * @param block the block holding the elements
		 * @param position the index in the block of the first element
		 * @param size the number of elements
		 */
		public DirectIntegerVector(final DirectIntegerVectorBlock block, final long position, final int size) {
			super(block, position, size);
		}

		@Override
		protected int getShift() {
			return 2;
		}

		@Override
		public int getComponentType() {
			return Types.TYPE_INT;
		}

		@Override
		public Object read(final int index) {
			return readInt(index);
		}

		@Override
		public int readInt(final int index) {
			return UNSAFE.getInt(addressOf(index));
		}

		@Override
		public long readLong(final int index) {
			return (long) readInt(index);
		}

		@Override
		public float readFloat(final int index) {
			return (float) readInt(index);
		}

		@Override
		public double readDouble(final int index) {
			return (double) readInt(index);
		}

		@Override
		public void write(final int index, final Object value) {
			writeInt(index, ((Number) value).intValue());
		}

		@Override
		public void writeInt(final int index, final int value) {
			UNSAFE.putInt(addressOf(index), value);
		}

		@Override
		public void writeLong(final int index, final long value) {
			writeInt(index, (int) value);
		}

		@Override
		public void writeFloat(final int index, final float value) {
			writeInt(index, (int) value);
		}

		@Override
		public void writeDouble(final int index, final double value) {
			writeInt(index, (int) value);
		}

	}

	/**
	 * Allocator of direct vectors of ints.
	 */
	public static class DirectIntegerVectorAllocator extends ADirectVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 * @param allocator the allocator of the native memory
		 */
		public DirectIntegerVectorAllocator(final IAllocationSettings allocationSettings,
				final INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected ADirectVectorBlock createBlock(final int capacity) {
			return new DirectIntegerVectorBlock(capacity, this.allocator);
		}

		@Override
		protected IVector createVector(final ADirectVectorBlock block, final long position, final int size) {
			return new DirectIntegerVector((DirectIntegerVectorBlock) block, position, size);
		}

	}

	/**
	 * Direct vector of longs.
	 */
	public static class DirectLongVector extends ABlockVector<DirectLongVectorBlock> {

		/**
		 * Constructor.
		 *
		 * @param block the block holding the elements
		 * @param position the index in the block of the first element
		 * @param size the number of elements
		 */
		public DirectLongVector(final DirectLongVectorBlock block, final long position, final int size) {
			super(block, position, size);
		}

		@Override
		protected int getShift() {
			return 3;
		}

		@Override
		public int getComponentType() {
			return Types.TYPE_LONG;
		}

		@Override
		public Object read(final int index) {
			return readLong(index);
		}

		@Override
		public long readLong(final int index) {
			return UNSAFE.getLong(addressOf(index));
		}

		@Override
		public int readInt(final int index) {
			return (int) readLong(index);
		}

		@Override
		public float readFloat(final int index) {
			return (float) readLong(index);
		}

		@Override
		public double readDouble(final int index) {
			return (double) readLong(index);
		}

		@Override
		public void write(final int index, final Object value) {
			writeLong(index, ((Number) value).longValue());
		}

		@Override
		public void writeLong(final int index, final long value) {
			UNSAFE.putLong(addressOf(index), value);
		}

		@Override
		public void writeInt(final int index, final int value) {
			writeLong(index, (long) value);
		}

		@Override
		public void writeFloat(final int index, final float value) {
			writeLong(index, (long) value);
		}

		@Override
		public void writeDouble(final int index, final double value) {
			writeLong(index, (long) value);
		}

	}

	/**
	 * Allocator of direct vectors of longs.
	 */
	public static class DirectLongVectorAllocator extends ADirectVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 * @param allocator the allocator of the native memory
		 */
		public DirectLongVectorAllocator(final IAllocationSettings allocationSettings,
				final INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected ADirectVectorBlock createBlock(final int capacity) {
			return new DirectLongVectorBlock(capacity, this.allocator);
		}

		@Override
		protected IVector createVector(final ADirectVectorBlock block, final long position, final int size) {
			return new DirectLongVector((DirectLongVectorBlock) block, position, size);
		}

	}

	/**
	 * Direct vector of floats.
	 */
	public static class DirectFloatVector extends ABlockVector<DirectFloatVectorBlock> {

		/**
		 * Constructor.
		 *
		 * @param block the block holding the elements
		 * @param position the index in the block of the first element
		 * @param size the number of elements
		 */
		public DirectFloatVector(final DirectFloatVectorBlock block, final long position, final int size) {
			super(block, position, size);
		}

		@Override
		protected int getShift() {
			return 2;
		}

		@Override
		public int getComponentType() {
			return Types.TYPE_FLOAT;
		}

		@Override
		public Object read(final int index) {
			return readFloat(index);
		}

		@Override
		public float readFloat(final int index) {
			return UNSAFE.getFloat(addressOf(index));
		}

		@Override
		public int readInt(final int index) {
			return (int) readFloat(index);
		}

		@Override
		public long readLong(final int index) {
			return (long) readFloat(index);
		}

		@Override
		public double readDouble(final int index) {
			return (double) readFloat(index);
		}

		@Override
		public void write(final int index, final Object value) {
			writeFloat(index, ((Number) value).floatValue());
		}

		@Override
		public void writeFloat(final int index, final float value) {
			UNSAFE.putFloat(addressOf(index), value);
		}

		@Override
		public void writeInt(final int index, final int value) {
			writeFloat(index, (float) value);
		}

		@Override
		public void writeLong(final int index, final long value) {
			writeFloat(index, (float) value);
		}

		@Override
		public void writeDouble(final int index, final double value) {
			writeFloat(index, (float) value);
		}

	}

	/**
	 * Allocator of direct vectors of floats.
	 */
	public static class DirectFloatVectorAllocator extends ADirectVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 * @param allocator the allocator of the native memory
		 */
		public DirectFloatVectorAllocator(final IAllocationSettings allocationSettings,
				final INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected ADirectVectorBlock createBlock(final int capacity) {
			return new DirectFloatVectorBlock(capacity, this.allocator);
		}

		@Override
		protected IVector createVector(final ADirectVectorBlock block, final long position, final int size) {
			return new DirectFloatVector((DirectFloatVectorBlock) block, position, size);
		}

	}

	/**
	 * Direct vector of doubles.
	 */
	public static class DirectDoubleVector extends ABlockVector<DirectDoubleVectorBlock> {

		/**
		 * Constructor.
		 *
		 * @param block the block holding the elements
		 * @param position the index in the block of the first element
		 * @param size the number of elements
		 */
		public DirectDoubleVector(final DirectDoubleVectorBlock block, final long position, final int size) {
			super(block, position, size);
		}

		@Override
		protected int getShift() {
			return 3;
		}

		@Override
		public int getComponentType() {
			return Types.TYPE_DOUBLE;
		}

		@Override
		public Object read(final int index) {
			return readDouble(index);
		}

		@Override
		public double readDouble(final int index) {
			return UNSAFE.getDouble(addressOf(index));
		}

		@Override
		public int readInt(final int index) {
			return (int) readDouble(index);
		}

		@Override
		public long readLong(final int index) {
			return (long) readDouble(index);
		}

		@Override
		public float readFloat(final int index) {
			return (float) readDouble(index);
		}

		@Override
		public void write(final int index, final Object value) {
			writeDouble(index, ((Number) value).doubleValue());
		}

		@Override
		public void writeDouble(final int index, final double value) {
			UNSAFE.putDouble(addressOf(index), value);
		}

		@Override
		public void writeInt(final int index, final int value) {
			writeDouble(index, (double) value);
		}

		@Override
		public void writeLong(final int index, final long value) {
			writeDouble(index, (double) value);
		}

		@Override
		public void writeFloat(final int index, final float value) {
			writeDouble(index, (double) value);
		}

	}

	/**
	 * Allocator of direct vectors of doubles.
	 */
	public static class DirectDoubleVectorAllocator extends ADirectVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 * @param allocator the allocator of the native memory
		 */
		public DirectDoubleVectorAllocator(final IAllocationSettings allocationSettings,
				final INativeMemoryAllocator allocator) {
			super(allocationSettings, allocator);
		}

		@Override
		protected ADirectVectorBlock createBlock(final int capacity) {
			return new DirectDoubleVectorBlock(capacity, this.allocator);
		}

		@Override
		protected IVector createVector(final ADirectVectorBlock block, final long position, final int size) {
			return new DirectDoubleVector((DirectDoubleVectorBlock) block, position, size);
		}

	}

}
