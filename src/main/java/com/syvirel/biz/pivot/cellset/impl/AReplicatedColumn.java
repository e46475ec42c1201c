package com.syvirel.biz.pivot.cellset.impl;

import com.selsaren.chunk.impl.AWritableArray;
import com.selsaren.column.IColumn;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * Column that has a {@link #replicationFactor} expansion coefficient in relation with another column. This columns
 * applies this given factor on the position it receives to retrieve the corresponding element in the
 * {@link #underlying} column.
 *
 */
public abstract class AReplicatedColumn<U extends IColumn<K>, K> extends AWritableArray implements IColumn<K> {

	/**
	 * Column in which elements must be retrieved
	 */
	protected final U underlying;
	/**
	 * Each underlying element is seen replicationFactor times in a row. With factor 3, positions
	 * 0-2 read element 0 and 3-5 read element 1. Must be positive: zero makes every read throw
	 * ArithmeticException.
	 */
	protected final int replicationFactor;

	protected AReplicatedColumn(final U underlying, final int replicationFactor) {
		this.underlying = underlying;
		this.replicationFactor = replicationFactor;
	}

	/**
	 * Returns the effective (and underlying) position based on the input position and the defined
	 * {@link #replicationFactor}.
	 *
	 * @param position
	 *            position to apply the replication to
	 * @return position in the underlying column
	 */
	protected int getUnderlyingPosition(final int position) {
		// Integer division truncates, which gives the grouping of consecutive positions.
		return position / replicationFactor;
	}

	@Override
	public int getCapacity() {
		// Underlying capacity 10 with factor 3 gives 30 readable positions.
		return this.underlying.getCapacity() * this.replicationFactor;
	}

	@Override
	public K read(final int position) {
		return this.underlying.read(getUnderlyingPosition(position));
	}

	@Override
	public boolean isNull(final int position) {
		return this.underlying.isNull(getUnderlyingPosition(position));
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlying.readBoolean(getUnderlyingPosition(position));
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(getUnderlyingPosition(position));
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(getUnderlyingPosition(position));
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(getUnderlyingPosition(position));
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(getUnderlyingPosition(position));
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// The underlying column is reported as the only child.
		return new DefaultMemoryStatistic.Builder()
				.withCreatorClasses(getClass())
				.withChild(this.underlying.getMemoryStatistic())
				.build();
	}

	/**
	 * Read-only view: writing and any capacity change throw UnsupportedOperationException.
	 */
	@Override
	public void write(int position, Object value) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int ensureCapacity(int capacity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int growCapacity(int capacity) {
		throw new UnsupportedOperationException();
	}

}
