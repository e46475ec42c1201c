/*
 * Gives record blocks equality and hashing by content, read value by value through read(row,
 * column), and a volatile flag marking them immutable; subclasses supply size, format, reads and
 * iteration.
 */
package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordReader;

import java.util.Objects;

/**
 * Base of the record blocks: equality on the content of the records, and an immutability flag.
 *
 * @param <RecordT> the type of the records
 */
public abstract class ARecordBlock<RecordT extends IRecordReader> implements IRecordBlock<RecordT> {

	/** Whether the block was marked immutable */
	protected volatile boolean immutable = false;

	@Override
	public boolean isImmutable() {
		return this.immutable;
	}

	@Override
	public void markImmutable() {
		// The flag is volatile, so a block marked in one thread reads as immutable in others;
		// nothing here clears it.
		this.immutable = true;
	}

	@Override
	public int hashCode() {
		final int size = size();
		final int fieldCount = getRecordFormat().getFieldCount();
		// The size seeds the hash, then each value is folded in row by row; one row with one null
		// field gives 31 * 1 + 0 = 31.
		int result = size;
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < fieldCount; column++) {
				result = 31 * result + Objects.hashCode(read(row, column));
			}
		}
		return result;
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		// Any block implementation can be equal to this one if its values match.
		if (!(obj instanceof IRecordBlock)) {
			return false;
		}
		final IRecordBlock<?> other = (IRecordBlock<?>) obj;
		final int size = size();
		final int fieldCount = getRecordFormat().getFieldCount();
		// Checking shapes first keeps the reads below within both blocks' ranges.
		if (size != other.size() || fieldCount != other.getRecordFormat().getFieldCount()) {
			return false;
		}
		for (int row = 0; row < size; row++) {
			for (int column = 0; column < fieldCount; column++) {
				if (!Objects.equals(read(row, column), other.read(row, column))) {
					return false;
				}
			}
		}
		return true;
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder(getClass().getSimpleName()).append(" [size=").append(size()).append(']');
		for (final RecordT record : this) {
			sb.append(System.lineSeparator()).append(record);
		}
		return sb.toString();
	}

}
