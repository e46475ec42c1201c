/*
 * A singleton column that holds nothing: every read gives null, every row is null, the capacity is
 * zero, and every write, add or capacity change throws an IllegalStateException; its memory
 * statistic reports a zero footprint.
 */
package com.selsaren.store.impl;

import com.selsaren.column.IColumn;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;

/**
 * The column standing in place of a cleared column: it holds no value, every row reads as null, and it
 * cannot be written.
 */
public class TombstoneColumn implements IColumn<Object> {

	/** The instance */
	public static final TombstoneColumn INSTANCE = new TombstoneColumn();

	/**
	 * Private so that INSTANCE stays the only instance.
	 */
	private TombstoneColumn() {
		// singleton
	}

	/**
	 * Builds a new exception on each call, so each throw carries the stack of the write that hit
	 * the cleared column.
	 */
	private static IllegalStateException cleared() {
		return new IllegalStateException("The column was cleared and cannot be written.");
	}

	@Override
	public Object read(final int row) {
		return null;
	}

	@Override
	public boolean isNull(final int row) {
		return true;
	}

	@Override
	public int getCapacity() {
		// Zero capacity means no row position is backed by storage.
		return 0;
	}

	@Override
	public int ensureCapacity(final int targetCapacity) {
		// Throws whatever the target, even zero, so nothing can bring the column back into use.
		throw cleared();
	}

	@Override
	public int growCapacity(final int targetCapacity) {
		throw cleared();
	}

	@Override
	public void write(final int position, final Object value) {
		throw cleared();
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		throw cleared();
	}

	@Override
	public void writeInt(final int position, final int value) {
		throw cleared();
	}

	@Override
	public void writeLong(final int position, final long value) {
		throw cleared();
	}

	@Override
	public void writeDouble(final int position, final double value) {
		throw cleared();
	}

	@Override
	public void writeFloat(final int position, final float value) {
		throw cleared();
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		throw cleared();
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		throw cleared();
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		throw cleared();
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		throw cleared();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Zero footprint, since the column holds no value.
		return new DefaultMemoryStatistic.Builder()
				.withName("TombstoneColumn")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, 0)
				.build();
	}

}
