package com.selsaren.vector.buffer.impl;

import com.selsaren.chunk.IAllocationSettings;
import com.selsaren.vector.IVector;
import com.selsaren.vector.IVectorAllocator;
import com.selsaren.vector.array.impl.ArrayDoubleVector;
import com.selsaren.vector.array.impl.ArrayFloatVector;
import com.selsaren.vector.array.impl.ArrayIntegerVector;
import com.selsaren.vector.array.impl.ArrayLongVector;

/**
 * Allocator of the vectors of the chunks stored in buffers: the vectors are allocated on the heap.
 */
public abstract class ABufferVectorAllocator implements IVectorAllocator {

	/** The settings of the vectors */
	protected final IAllocationSettings allocationSettings;

	/**
	 * Constructor.
	 *
	 * @param allocationSettings the settings of the vectors
	 */
	protected ABufferVectorAllocator(final IAllocationSettings allocationSettings) {
		this.allocationSettings = allocationSettings;
	}

	/**
	 * Allocator of vectors of ints.
	 */
	public static class BufferIntegerVectorAllocator extends ABufferVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public BufferIntegerVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int size) {
			return new ArrayIntegerVector(new int[size]);
		}

	}

	/**
	 * Allocator of vectors of longs.
	 */
	public static class BufferLongVectorAllocator extends ABufferVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public BufferLongVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int size) {
			return new ArrayLongVector(new long[size]);
		}

	}

	/**
	 * Allocator of vectors of floats.
	 */
	public static class BufferFloatVectorAllocator extends ABufferVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public BufferFloatVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int size) {
			return new ArrayFloatVector(new float[size]);
		}

	}

	/**
	 * Allocator of vectors of doubles.
	 */
	public static class BufferDoubleVectorAllocator extends ABufferVectorAllocator {

		/**
		 * Constructor.
		 *
		 * @param allocationSettings the settings of the vectors
		 */
		public BufferDoubleVectorAllocator(final IAllocationSettings allocationSettings) {
			super(allocationSettings);
		}

		@Override
		public IVector allocateNewVector(final int size) {
			return new ArrayDoubleVector(new double[size]);
		}

	}

}
