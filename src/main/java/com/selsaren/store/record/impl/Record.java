package com.selsaren.store.record.impl;

import com.selsaren.chunk.ITable;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IWritableByteRecord;

/**
 * A writable record of a {@link RecordFormat}, holding its values in the byte layout of the format.
 */
public class Record extends ARecordReader implements IWritableByteRecord {

	/** The format of the record */
	protected final RecordFormat format;

	/** The bytes of the fields stored as primitives */
	protected final byte[] primitiveData;

	/** The null flags of the fields stored as primitives */
	protected final byte[] nullFlags;

	/** The values of the fields stored as objects */
	protected final Object[] objectData;

	/**
	 * Constructor of a record whose fields are all null.
	 *
	 * @param format the format of the record
	 */
	public Record(final RecordFormat format) {
		this.format = format;
		this.primitiveData = new byte[format.primitiveDataSize];
		this.nullFlags = new byte[format.nullFlagsSize];
		this.objectData = new Object[format.objectFieldCount];
		for (int i = 0; i < format.getFieldCount(); i++) {
			format.getFieldHandler(i).write(this.primitiveData, this.nullFlags, this.objectData, 0, null);
		}
	}

	/**
	 * Copies values of a table into this record.
	 *
	 * @param table the table
	 * @param row the row of the table to copy
	 * @param columns the columns of the table to copy, the i-th one into the i-th field of this record
	 */
	public void transferFromTable(final ITable table, final int row, final int[] columns) {
		for (int i = 0; i < columns.length; i++) {
			write(i, table.isNull(row, columns[i]) ? null : table.read(row, columns[i]));
		}
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public boolean isNull(final int position) {
		return read(position) == null;
	}

	@Override
	public Object read(final int position) {
		return this.format.getFieldHandler(position).read(this.primitiveData, this.nullFlags, this.objectData, 0);
	}

	@Override
	public boolean readBoolean(final int position) {
		return (Boolean) read(position);
	}

	@Override
	public int readInt(final int position) {
		return ((Number) read(position)).intValue();
	}

	@Override
	public long readLong(final int position) {
		return ((Number) read(position)).longValue();
	}

	@Override
	public float readFloat(final int position) {
		return ((Number) read(position)).floatValue();
	}

	@Override
	public double readDouble(final int position) {
		return ((Number) read(position)).doubleValue();
	}

	@Override
	public void write(final int position, final Object value) {
		this.format.getFieldHandler(position).write(this.primitiveData, this.nullFlags, this.objectData, 0, value);
	}

	@Override
	public void writeBoolean(final int position, final boolean value) {
		write(position, value);
	}

	@Override
	public void writeInt(final int position, final int value) {
		write(position, value);
	}

	@Override
	public void writeLong(final int position, final long value) {
		write(position, value);
	}

	@Override
	public void writeDouble(final int position, final double value) {
		write(position, value);
	}

	@Override
	public void writeFloat(final int position, final float value) {
		write(position, value);
	}

	@Override
	public void addLong(final int position, final long addedValue) {
		writeLong(position, readLong(position) + addedValue);
	}

	@Override
	public void addInt(final int position, final int addedValue) {
		writeInt(position, readInt(position) + addedValue);
	}

	@Override
	public void addDouble(final int position, final double addedValue) {
		writeDouble(position, readDouble(position) + addedValue);
	}

	@Override
	public void addFloat(final int position, final float addedValue) {
		writeFloat(position, readFloat(position) + addedValue);
	}

	@Override
	public byte[] getPrimitiveData() {
		return this.primitiveData;
	}

	@Override
	public int getPrimitiveDataOffset() {
		return 0;
	}

	@Override
	public byte[] getNullFlags() {
		return this.nullFlags;
	}

	@Override
	public int getNullFlagsOffset() {
		return 0;
	}

	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	@Override
	public int getObjectDataOffset() {
		return 0;
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("Record")
				.withCreatorClasses(getClass())
				.withMemoryFootPrint(0, this.primitiveData.length + this.nullFlags.length + 8L * this.objectData.length)
				.build();
	}

}
