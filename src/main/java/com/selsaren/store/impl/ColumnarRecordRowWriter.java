/*
 * Wraps a writable record set from the transaction's base and forwards every read, write, add,
 * transfer and format call to it unchanged. It adds only row bookkeeping: setRow records the row
 * here before positioning the wrapped set, and isInPlaceWriteCurrentRowSupported asks the owning
 * transaction whether that row was created in it. Callers position the writer with setRow and
 * consult that check before writing in place, because the write methods themselves do not check
 * it.
 */
package com.selsaren.store.impl;

import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.store.record.IInPlaceWritableRecordSet;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordSet;

/**
 * An {@link IInPlaceWritableRecordSet} that only allows to update
 * the record at the row that has been added in the current transaction.
 */
class ColumnarRecordRowWriter implements IInPlaceWritableRecordSet {

	/**
	 * Owning transaction, used only to answer whether the current row was created within it.
	 */
	private final ColumnarRecordSetTransaction columnarRecordSetTransaction;
	private final IWritableRecordSet inplaceWritableRecordSet;
	/**
	 * Last row passed to setRow; stays 0 until setRow is called.
	 */
	protected int row;

	/**
	 * Not visible outside package.
	 */
	public ColumnarRecordRowWriter(
			final ColumnarRecordSetTransaction columnarRecordSetTransaction,
			final IWritableRecordSet inplaceWritableRecordSet) {
		this.columnarRecordSetTransaction = columnarRecordSetTransaction;
		this.inplaceWritableRecordSet = inplaceWritableRecordSet;
	}

	/**
	 * Writes to whichever row the wrapped set was last positioned on, with no check of where that
	 * row came from.
	 */
	@Override
	public void writeLong(int position, long value) {
		this.inplaceWritableRecordSet.writeLong(position, value);
	}

	@Override
	public void writeInt(int position, int value) {
		this.inplaceWritableRecordSet.writeInt(position, value);
	}

	@Override
	public void writeFloat(int position, float value) {
		this.inplaceWritableRecordSet.writeFloat(position, value);
	}

	@Override
	public void writeDouble(int position, double value) {
		this.inplaceWritableRecordSet.writeDouble(position, value);
	}

	@Override
	public void writeBoolean(int position, boolean value) {
		this.inplaceWritableRecordSet.writeBoolean(position, value);
	}

	@Override
	public void write(int position, Object value) {
		this.inplaceWritableRecordSet.write(position, value);
	}

	@Override
	public void addLong(int position, long addedValue) {
		this.inplaceWritableRecordSet.addLong(position, addedValue);
	}

	@Override
	public void addInt(int position, int addedValue) {
		this.inplaceWritableRecordSet.addInt(position, addedValue);
	}

	@Override
	public void addFloat(int position, float addedValue) {
		this.inplaceWritableRecordSet.addFloat(position, addedValue);
	}

	@Override
	public void addDouble(int position, double addedValue) {
		this.inplaceWritableRecordSet.addDouble(position, addedValue);
	}
	
	@Override
	public long readLong(int position) {
		return this.inplaceWritableRecordSet.readLong(position);
	}

	@Override
	public int readInt(int position) {
		return this.inplaceWritableRecordSet.readInt(position);
	}

	@Override
	public float readFloat(int position) {
		return this.inplaceWritableRecordSet.readFloat(position);
	}

	@Override
	public double readDouble(int position) {
		return this.inplaceWritableRecordSet.readDouble(position);
	}

	@Override
	public boolean readBoolean(int position) {
		return this.inplaceWritableRecordSet.readBoolean(position);
	}

	@Override
	public Object read(int position) {
		return this.inplaceWritableRecordSet.read(position);
	}


	@Override
	public Object read(String fieldName) {
		return this.inplaceWritableRecordSet.read(fieldName);
	}

	@Override
	public boolean isNull(int position) {
		return this.inplaceWritableRecordSet.isNull(position);
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		this.inplaceWritableRecordSet.transfer(acceptor);
	}

	@Override
	public void transfer(Object[] tuple) {
		this.inplaceWritableRecordSet.transfer(tuple);
	}

	@Override
	public int readHashCode(int fieldIndex) {
		return this.inplaceWritableRecordSet.readHashCode(fieldIndex);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.inplaceWritableRecordSet.getFormat();
	}

	@Override
	public void setRow(int row) {
		// Both must change together: the wrapped set decides where data goes, while this copy is
		// what the in-place check looks at.
		this.row = row;
		this.inplaceWritableRecordSet.setRow(row);
	}

	@Override
	public boolean isInPlaceWriteCurrentRowSupported() {
		// The answer depends on the row given to this class's setRow, not on the wrapped set's
		// position, so repositioning the wrapped set directly would leave it stale.
		return this.columnarRecordSetTransaction
				.createdInCurrentTransaction(this.row);
	}

	@Override
	public IInPlaceWritableRecordSet clone() {
		// Cloning is refused. cloneInPlace instead delegates to the wrapped set, so its result is
		// not wrapped in this class and carries no in-place check.
		throw new UnsupportedOperationException();
	}

	@Override
	public IRecordReader cloneInPlace() {
		return this.inplaceWritableRecordSet.cloneInPlace();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return null;
	}



}
