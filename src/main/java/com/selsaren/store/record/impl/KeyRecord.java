/*
 * Holds only the int coordinates of a record's key fields, in the order of the format's keyFields
 * array, so it can be cloned cheaply and kept in a key-to-id dictionary. Reads and writes take
 * source-format field indexes and go through the format's fieldMap to find the coordinate slot.
 * Non-key fields read as null from read, but int reads and writes on them throw. Only int data is
 * held: long reads widen the int, while other primitive reads and writes and every aggregation
 * method throw.
 */
package com.selsaren.store.record.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.AMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.reader.impl.PrimitiveEncoding;

import java.io.Serializable;

/**
 * Minimal, clonable key for storage in a key->id dictionary.
 * 
 */
public class KeyRecord
		extends ARecordReader
		implements IWritableRecord, Serializable {

	/** Generated serial ID */
	private static final long serialVersionUID = -978778225663774494L;

	/** The source format */
	protected final KeyRecordFormat format;
	/** Key coordinates. */
	protected final int[] coordinates;

	/**
	 * Constructor.
	 * 
	 * @param format The key record format.
	 */
	public KeyRecord(final KeyRecordFormat format) {
		this.format = format;
		// One slot per key field, each starting at 0 until written.
		this.coordinates = new int[format.keyFields.length];
	}

	@Override
	public void transfer(final Object[] tuple) {
		final int[] keyFields = this.format.keyFields;
		for (int i = 0; i < keyFields.length; i++) {
			// Writes each coordinate back at its source field index; with keyFields {3, 1} and
			// coordinates {7, 9}, tuple[3] becomes 7 and tuple[1] becomes 9, while other slots
			// keep their contents.
			tuple[keyFields[i]] = this.coordinates[i];
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		final int[] keyFields = this.format.keyFields;
		for (int i = 0; i < keyFields.length; i++) {
			acceptor.writeInt(keyFields[i], this.coordinates[i]);
		}
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public Object read(final int fieldIndex) {
		// fieldMap holds -1 for non-key fields, so with keyFields {3, 1}, read(1) returns
		// coordinates[1] and read(0) returns null.
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			return this.coordinates[keyField];
		}
		return null;
	}

	@Override
	public int readInt(final int fieldIndex) {
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			return this.coordinates[keyField];
		}
		// Non-key fields carry no value that could be returned as an int, so they are reported as
		// null.
		throw new NullPointerException("Key records only have their key fields set.");
	}

	@Override
	public long readLong(final int fieldIndex) {
		// Keys are stored as ints, so the long is the same coordinate widened.
		return this.readInt(fieldIndex);
	}

	@Override
	public float readFloat(final int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'float' data.");
	}

	@Override
	public double readDouble(final int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'double' data.");
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
	}

	@Override
	public int readHashCode(final int fieldIndex) {
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			// Hashes the coordinate with PrimitiveEncoding rather than Integer.hashCode.
			return PrimitiveEncoding.hashCode(this.coordinates[keyField]);
		}
		throw new UnsupportedOperationException("Key records can only have their key fields set.");
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		// Always false, even for non-key fields for which read returns null.
		return false;
	}

	@Override
	public KeyRecord clone() {
		// Shares the format but gets its own coordinate array, so writes to the clone do not reach
		// this record.
		final KeyRecord clone = new KeyRecord(this.format);
		System.arraycopy(this.coordinates, 0, clone.coordinates, 0, this.coordinates.length);
		return clone;
	}

	@Override
	public void write(final int fieldIndex, final Object value) {
		// Only key fields reject null; the value is then cast to Integer, so a value of any other
		// type fails on that cast.
		if (value == null && this.format.fieldMap[fieldIndex] >= 0) {
			throw new NullPointerException("A key record cannot contain null coordinates.");
		}
		this.writeInt(fieldIndex, (Integer) value);
	}

	@Override
	public void writeInt(final int fieldIndex, final int value) {
		// Writes to a non-key field throw rather than being silently dropped.
		final int keyField = this.format.fieldMap[fieldIndex];
		if (keyField >= 0) {
			this.coordinates[keyField] = value;
		} else {
			throw new UnsupportedOperationException("Key records can only have their key fields set.");
		}
	}

	@Override
	public void writeDouble(final int fieldIndex, final double value) {
		throw new UnsupportedOperationException("A key cannot contain 'double' data.");
	}

	@Override
	public void writeBoolean(final int fieldIndex, final boolean value) {
		throw new UnsupportedOperationException("A key cannot contain 'boolean' data.");
	}

	@Override
	public void writeLong(final int fieldIndex, final long value) {
		throw new UnsupportedOperationException("A key cannot contain 'long' data.");
	}

	@Override
	public void writeFloat(final int fieldIndex, final float value) {
		throw new UnsupportedOperationException("A key cannot contain 'float' data.");
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		throw new UnsupportedOperationException("Aggregation is not supported in key records");
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Reports only the heap footprint of the coordinate array; the shared format is not
		// counted.
		return new DefaultMemoryStatistic.Builder().withMemoryFootPrint(0L, AMemoryStatistic.arrayHeapFootPrint(int.class, this.coordinates.length))
				.withCreatorClasses(this.getClass())
				.build();
	}
}
