package com.selsaren.vector.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.UnsafeUtil;
import com.selsaren.vector.AllocationType;
import com.selsaren.vector.IBlockVector;
import com.selsaren.vector.IReleasableVector;
import com.selsaren.vector.direct.impl.ADirectVectorBlock;

import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.util.concurrent.atomic.AtomicInteger;

import sun.misc.Unsafe;

/**
 * A direct vector whose elements are a range of a block of native memory. The range is given back to
 * the block when the last reference on the vector is released.
 *
 * @param <B> the type of the block
 */
public abstract class ABlockVector<B extends ADirectVectorBlock> implements IBlockVector<B>, IReleasableVector {

	/** Unsafe used to read and write the native memory */
	protected static final Unsafe UNSAFE = UnsafeUtil.getUnsafe();

	/** Volatile access to the block */
	protected static final VarHandle BLOCK;
	/** Volatile access to the position */
	protected static final VarHandle POSITION;

	static {
		try {
			final MethodHandles.Lookup lookup = MethodHandles.lookup();
			BLOCK = lookup.findVarHandle(ABlockVector.class, "block", ADirectVectorBlock.class);
			POSITION = lookup.findVarHandle(ABlockVector.class, "position", long.class);
		} catch (ReflectiveOperationException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	/** The block holding the elements */
	protected B block;

	/** The index in the block of the first element */
	protected long position;

	/** The number of elements */
	protected final int size;

	/** The number of references held on this vector */
	protected final AtomicInteger references = new AtomicInteger();

	/** Whether the reference of the storage was dropped by {@link #collect()} */
	protected final AtomicInteger collected = new AtomicInteger();

	/**
	 * Constructor.
	 *
	 * @param block the block holding the elements
	 * @param position the index in the block of the first element
	 * @param size the number of elements
	 */
	protected ABlockVector(final B block, final long position, final int size) {
		this.block = block;
		this.position = position;
		this.size = size;
	}

	/**
	 * @param block a block
	 * @param position the index of an element in the block
	 * @return whether the element can be read in the block
	 */
	public static boolean validateBlock(final ADirectVectorBlock block, final long position) {
		return block != null && block.isValid(position);
	}

	/**
	 * @return log2 of the size of the elements in bytes
	 */
	protected abstract int getShift();

	/**
	 * @param index the index of an element of this vector
	 * @return the address of the element
	 */
	protected long addressOf(final int index) {
		if (index < 0 || index >= this.size) {
			throw new IndexOutOfBoundsException("Index " + index + " out of a vector of size " + this.size);
		}
		return this.block.getAddress() + ((this.position + index) << getShift());
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public B getBlock() {
		return this.block;
	}

	@Override
	public long getPosition() {
		return this.position;
	}

	@SuppressWarnings("unchecked")
	@Override
	public B getBlockVolatile() {
		return (B) BLOCK.getVolatile(this);
	}

	@Override
	public long getPositionVolatile() {
		return (long) POSITION.getVolatile(this);
	}

	@Override
	public AllocationType getAllocation() {
		return AllocationType.DIRECT;
	}

	@Override
	public void acquireReference() {
		this.references.incrementAndGet();
	}

	@Override
	public void releaseReference() {
		final int remaining = this.references.decrementAndGet();
		if (remaining == 0) {
			this.block.release(this.size);
		} else if (remaining < 0) {
			throw new IllegalStateException("More references released than acquired on " + this);
		}
	}

	@Override
	public void collect() {
		// The reference of the storage is dropped once, however many times the vector is collected.
		if (this.collected.compareAndSet(0, 1)) {
			releaseReference();
		}
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withMemoryFootPrint((long) this.size << getShift(), 4L * Long.BYTES)
				.build();
	}

	@Override
	public boolean equals(final Object obj) {
		return Vectors.equals(this, obj);
	}

	@Override
	public int hashCode() {
		return Vectors.hashCode(this);
	}

	@Override
	public String toString() {
		return Vectors.toString(this);
	}

}
