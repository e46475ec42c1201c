package com.selsaren.pivot.agg.impl;

import java.util.Collections;

/**
 * The {@link AggregateStore} of a result without any measure: only the count column and no row.
 * It is never written and never grows.
 */
public final class EmptyAggregateStore extends AggregateStore {

	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static final EmptyAggregateStore INSTANCE = new EmptyAggregateStore();

	private EmptyAggregateStore() {
		super(Collections.emptyList(), true);
	}

	/**
	 * The store never grows: rows are only written through its columns, and it has none but the
	 * count.
	 */
	@Override
	public int ensureCapacity(final int capacity) {
		return 0;
	}

	@Override
	public boolean clearMeasure(final String measureName) {
		return false;
	}

	@Override
	public void freeRow(final int row) {
		throw new UnsupportedOperationException(this + " has no row");
	}

	@Override
	public void write(final int row, final int column, final Object value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

	@Override
	public void writeBoolean(final int row, final int column, final boolean value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

	@Override
	public void writeInt(final int row, final int column, final int value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

	@Override
	public void writeLong(final int row, final int column, final long value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

	@Override
	public void writeDouble(final int row, final int column, final double value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

	@Override
	public void writeFloat(final int row, final int column, final float value) {
		throw new UnsupportedOperationException(this + " is read only");
	}

}
