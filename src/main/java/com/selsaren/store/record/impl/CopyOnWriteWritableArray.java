package com.selsaren.store.record.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;

import lombok.SneakyThrows;

/**
 * This class provides an implementation for an {@link IWritableRecord} that does not copy any values until one of its fields is written.<br>
 * When an update occurs, the array is copied (field per field) and {@link #outputRecord} is updated to contain the result of the update.<br>
 * 
 */
public class CopyOnWriteWritableArray implements IWritableRecord, IRecordReader {

	/** The original record of this */
	protected final IRecordReader initialRecord;
	/** The new output record, if an update has occurred, */
	protected IWritableRecord outputRecord;

	/**
	 * Constructor.
	 * 
	 * @param initialRecord the record to read until a write occurs
	 */
	public CopyOnWriteWritableArray(IRecordReader initialRecord) {
		this.initialRecord = initialRecord;
		this.outputRecord = null;
	}

	/**
	 * @return <code>true</code> if and only if some values have been written
	 */
	public boolean hasWrittenSomething() {
		// This becomes true after any write, even one that stores the value already present.
		return this.outputRecord != null;
	}

	/**
	 * Creates a new (writable) record and copies the content of {@link #initialRecord}.
	 */
	protected void ensureOutputRecordExists() {
		// Only the first write pays for the full copy. Later writes modify the existing copy.
		if (this.outputRecord != null) {
			// The record already exists
			return;
		}
		// We just create the record
		this.outputRecord = Records.copy(this.initialRecord);
	}

	/**
	 * @return the record we should read
	 */
	protected IRecordReader findRecordToRead() {
		// Once any write has happened, reads switch to the copy for good.
		if (this.outputRecord != null) {
			// We now have an output record that contains the result of the full computation
			return this.outputRecord;
		}
		return this.initialRecord;
	}

	@Override
	public void write(int position, Object value) {
		// Every write and add path must call ensureOutputRecordExists first, since outputRecord is
		// null until then.
		this.ensureOutputRecordExists();
		this.outputRecord.write(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		this.ensureOutputRecordExists();
		this.outputRecord.writeBoolean(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		this.ensureOutputRecordExists();
		this.outputRecord.writeInt(position, value);
	}

	@Override
	public void writeLong(int position, long value) {
		this.ensureOutputRecordExists();
		this.outputRecord.writeLong(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		this.ensureOutputRecordExists();
		this.outputRecord.writeDouble(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		this.ensureOutputRecordExists();
		this.outputRecord.writeFloat(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		this.ensureOutputRecordExists();
		// The add applies to the copied value, so it starts from the initial record's content.
		this.outputRecord.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.ensureOutputRecordExists();
		this.outputRecord.addInt(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.ensureOutputRecordExists();
		this.outputRecord.addDouble(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.ensureOutputRecordExists();
		this.outputRecord.addFloat(position, addedValue);
	}

	@Override
	public boolean isNull(int position) {
		return this.findRecordToRead().isNull(position);
	}

	@Override
	public Object read(int position) {
		return this.findRecordToRead().read(position);
	}

	@Override
	public Object read(String fieldName) {
		return this.findRecordToRead().read(fieldName);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.findRecordToRead().readBoolean(position);
	}

	@Override
	public int readInt(int position) {
		return this.findRecordToRead().readInt(position);
	}

	@Override
	public long readLong(int position) {
		return this.findRecordToRead().readLong(position);
	}

	@Override
	public double readDouble(int position) {
		return this.findRecordToRead().readDouble(position);
	}

	@Override
	public float readFloat(int position) {
		return this.findRecordToRead().readFloat(position);
	}

	@Override
	@SneakyThrows
	public IRecord clone() {
		// Clones whichever record is current. @SneakyThrows lets a checked exception from clone
		// propagate without being declared.
		return this.findRecordToRead().clone();
	}

	@Override
	public IRecordFormat getFormat() {
		return this.findRecordToRead().getFormat();
	}

	@Override
	public void transfer(Object[] tuple) {
		this.findRecordToRead().transfer(tuple);
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		this.findRecordToRead().transfer(acceptor);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		return this.findRecordToRead().readHashCode(fieldIndex);
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		// Before any write, no copy is owned, so the footprint reported is zero.
		if (this.outputRecord != null) {
			return this.outputRecord.getMemoryStatistic();
		}
		return new DefaultMemoryStatistic.Builder()
				.withMemoryFootPrint(0L, 0L)
				.withCreatorClasses(this.getClass())
				.build();
	}
}
