package com.ixdaro.util.cells.impl;

import com.ixdaro.util.cells.IWritableCell;

/**
 * A cell that keeps the type of the value last written, and converts it when it is read as another
 * type.
 * <p>
 * Primitive values (written through the primitive writers, or boxed through {@link #write(Object)})
 * are stored unboxed. Reading converts:
 * <ul>
 * <li>a number to any other number type, as a Java cast does,</li>
 * <li>a {@link CharSequence} to a number or a boolean by parsing it,</li>
 * <li>a null cell to {@code 0} or {@code false}.</li>
 * </ul>
 * Any other conversion, such as a number read as a boolean, throws a {@link ClassCastException}.
 */
public class MultiTypeCell extends ACell {

	/** No value */
	protected static final byte NULL = 0;
	/** A boolean, in {@link #longValue} (1 for true) */
	protected static final byte BOOLEAN = 1;
	/** An int, in {@link #longValue} */
	protected static final byte INT = 2;
	/** A long, in {@link #longValue} */
	protected static final byte LONG = 3;
	/** A float, in {@link #doubleValue} */
	protected static final byte FLOAT = 4;
	/** A double, in {@link #doubleValue} */
	protected static final byte DOUBLE = 5;
	/** An object, in {@link #objectValue} */
	protected static final byte OBJECT = 6;

	/** The type of the value held */
	protected byte type = NULL;
	/** The held boolean, int or long */
	protected long longValue;
	/** The held float or double */
	protected double doubleValue;
	/** The held object */
	protected Object objectValue;

	/**
	 * Constructor of an empty cell
	 */
	protected MultiTypeCell() {
	}

	/**
	 * @return a new cell holding no value
	 */
	public static MultiTypeCell empty() {
		return new MultiTypeCell();
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final Object value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.write(value);
		return cell;
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final boolean value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.writeBoolean(value);
		return cell;
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final int value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.writeInt(value);
		return cell;
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final long value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.writeLong(value);
		return cell;
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final float value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.writeFloat(value);
		return cell;
	}

	/**
	 * @param value the value
	 * @return a new cell holding the given value
	 */
	public static MultiTypeCell of(final double value) {
		final MultiTypeCell cell = new MultiTypeCell();
		cell.writeDouble(value);
		return cell;
	}

	@Override
	public boolean isNull() {
		return this.type == NULL;
	}

	@Override
	public Object read() {
		switch (this.type) {
			case BOOLEAN:
				return this.longValue != 0;
			case INT:
				return (int) this.longValue;
			case LONG:
				return this.longValue;
			case FLOAT:
				return (float) this.doubleValue;
			case DOUBLE:
				return this.doubleValue;
			case OBJECT:
				return this.objectValue;
			default:
				return null;
		}
	}

	@Override
	public boolean readBoolean() {
		switch (this.type) {
			case NULL:
				return false;
			case BOOLEAN:
				return this.longValue != 0;
			case OBJECT:
				if (this.objectValue instanceof CharSequence) {
					return Boolean.parseBoolean(this.objectValue.toString().trim());
				}
				return (Boolean) this.objectValue;
			default:
				throw cannotRead("boolean");
		}
	}

	@Override
	public int readInt() {
		switch (this.type) {
			case INT:
			case LONG:
				return (int) this.longValue;
			case OBJECT:
				return this.objectValue instanceof CharSequence
						? Integer.parseInt(this.objectValue.toString().trim())
						: readNumber().intValue();
			default:
				return (int) readDouble();
		}
	}

	@Override
	public long readLong() {
		switch (this.type) {
			case INT:
			case LONG:
				return this.longValue;
			case OBJECT:
				return this.objectValue instanceof CharSequence
						? Long.parseLong(this.objectValue.toString().trim())
						: readNumber().longValue();
			default:
				return (long) readDouble();
		}
	}

	@Override
	public float readFloat() {
		switch (this.type) {
			case OBJECT:
				return this.objectValue instanceof CharSequence
						? Float.parseFloat(this.objectValue.toString().trim())
						: readNumber().floatValue();
			case FLOAT:
				return (float) this.doubleValue;
			default:
				return (float) readDouble();
		}
	}

	@Override
	public double readDouble() {
		switch (this.type) {
			case NULL:
				return 0d;
			case INT:
			case LONG:
				return this.longValue;
			case FLOAT:
			case DOUBLE:
				return this.doubleValue;
			case OBJECT:
				return this.objectValue instanceof CharSequence
						? Double.parseDouble(this.objectValue.toString().trim())
						: readNumber().doubleValue();
			default:
				throw cannotRead("number");
		}
	}

	private Number readNumber() {
		if (this.objectValue instanceof Number) {
			return (Number) this.objectValue;
		}
		throw cannotRead("number");
	}

	private ClassCastException cannotRead(final String asType) {
		return new ClassCastException("Cannot read " + read() + " as a " + asType);
	}

	@Override
	public void write(final Object value) {
		if (value == null) {
			writeNull();
		} else if (value instanceof Integer) {
			writeInt((Integer) value);
		} else if (value instanceof Long) {
			writeLong((Long) value);
		} else if (value instanceof Double) {
			writeDouble((Double) value);
		} else if (value instanceof Float) {
			writeFloat((Float) value);
		} else if (value instanceof Boolean) {
			writeBoolean((Boolean) value);
		} else {
			set(OBJECT, 0L, 0d, value);
		}
	}

	@Override
	public void writeNull() {
		set(NULL, 0L, 0d, null);
	}

	@Override
	public void writeBoolean(final boolean value) {
		set(BOOLEAN, value ? 1L : 0L, 0d, null);
	}

	@Override
	public void writeInt(final int value) {
		set(INT, value, 0d, null);
	}

	@Override
	public void writeLong(final long value) {
		set(LONG, value, 0d, null);
	}

	@Override
	public void writeFloat(final float value) {
		set(FLOAT, 0L, value, null);
	}

	@Override
	public void writeDouble(final double value) {
		set(DOUBLE, 0L, value, null);
	}

	private void set(final byte type, final long longValue, final double doubleValue, final Object objectValue) {
		this.type = type;
		this.longValue = longValue;
		this.doubleValue = doubleValue;
		this.objectValue = objectValue;
	}

	@Override
	public void copyInto(final IWritableCell destination) {
		switch (this.type) {
			case BOOLEAN:
				destination.writeBoolean(this.longValue != 0);
				break;
			case INT:
				destination.writeInt((int) this.longValue);
				break;
			case LONG:
				destination.writeLong(this.longValue);
				break;
			case FLOAT:
				destination.writeFloat((float) this.doubleValue);
				break;
			case DOUBLE:
				destination.writeDouble(this.doubleValue);
				break;
			case OBJECT:
				destination.write(this.objectValue);
				break;
			default:
				destination.writeNull();
		}
	}
}
