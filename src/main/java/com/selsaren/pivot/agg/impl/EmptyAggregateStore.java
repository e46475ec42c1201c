package com.selsaren.pivot.agg.impl;

import java.util.Collections;

/**
 * The {@link AggregateStore} of a result without any measure: only the count column, no row, and
 * it can be neither written nor grown.
 */
public final class EmptyAggregateStore extends AggregateStore {

	private static final long serialVersionUID = 1L;

	/** The shared instance. */
	public static final EmptyAggregateStore INSTANCE = new EmptyAggregateStore();

	private EmptyAggregateStore() {
		super(Collections.emptyList(), true);
	}

	@Override
	public int ensureCapacity(final int capacity) {
		if (capacity > 0) {
			throw new UnsupportedOperationException(this + " is empty and read only");
		}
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
