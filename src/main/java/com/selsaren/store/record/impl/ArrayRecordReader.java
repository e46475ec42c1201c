package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;

import java.util.Objects;

/**
 * This class provides an implementation for {@link IRecordReader} relying on an {@link Object} array.
 *
 */
public class ArrayRecordReader extends ARecordReader {

	protected final Object[] underlying;

	protected final IRecordFormat format;

	/**
	 * Constructor.
	 *
	 * @param underlying the field values
	 * @param format the record format
	 */
	public ArrayRecordReader(Object[] underlying, IRecordFormat format) {
		// The array is kept by reference. Later changes to it are seen through this reader.
		this.underlying = underlying;
		this.format = format;
	}

	@Override
	public Object read(String fieldName) {
		// There is no -1 check here. An unknown name reaches underlying[-1] and throws
		// ArrayIndexOutOfBoundsException.
		return read(this.format.getFieldIndex(fieldName));
	}

	@Override
	public Object read(int position) {
		return this.readValue(position);
	}

	@Override
	public boolean isNull(int position) {
		return this.readValue(position) == null;
	}

	@Override
	public boolean readBoolean(int position) {
		// The unboxing casts throw NullPointerException on a null value and ClassCastException on
		// another wrapper type. Check isNull first.
		return (Boolean) this.readValue(position);
	}

	@Override
	public int readInt(int position) {
		return (Integer) this.readValue(position);
	}

	@Override
	public long readLong(int position) {
		return (Long) this.readValue(position);
	}

	@Override
	public double readDouble(int position) {
		return (Double) this.readValue(position);
	}

	@Override
	public float readFloat(int position) {
		return (Float) this.readValue(position);
	}

	/**
	 * Returns the cast object value at the input position.
	 *
	 * @param position the field position
	 * @param <T> the expected value type
	 *
	 * @return the value at the position
	 */
	@SuppressWarnings("unchecked")
	protected <T> T readValue(final int position) {
		return (T) this.underlying[position];
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public void transfer(IRecordAcceptor acceptor) {
		// The loop is bounded by the array length, not the format. Values are passed by index
		// without transferStarted or transferComplete.
		for (int i = 0; i < this.underlying.length; i++) {
			acceptor.write(i, this.underlying[i]);
		}
	}

	@Override
	public int readHashCode(int fieldIndex) {
		// Objects.hashCode gives 0 for a null value.
		return Objects.hashCode(readValue(fieldIndex));
	}
}
