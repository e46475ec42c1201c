package com.selsaren.store.record.impl;

import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.selsaren.store.Types;
import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IByteRecordBlock;
import com.selsaren.store.record.IByteRecordFormat;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IWritableRecord;
import com.selsaren.store.record.IWritableRecordBlock;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The format of the records: the names, types, content classes and default values of their fields.
 * <p>
 * It also gives the layout of the records in bytes: the fields stored as primitives (the primitive and
 * the dictionarized fields) take {@link #primitiveDataSize} bytes, one null flag bit per field takes
 * {@link #nullFlagsSize} bytes, and the other fields take {@link #objectFieldCount} object slots. Each
 * field is read and written through its {@link FieldHandler}.
 */
public class RecordFormat implements IByteRecordFormat {

	private static final long serialVersionUID = 1L;

	private static final VarHandle INT = MethodHandles.byteArrayViewVarHandle(int[].class, ByteOrder.nativeOrder());
	private static final VarHandle LONG = MethodHandles.byteArrayViewVarHandle(long[].class, ByteOrder.nativeOrder());
	private static final VarHandle FLOAT = MethodHandles.byteArrayViewVarHandle(float[].class, ByteOrder.nativeOrder());
	private static final VarHandle DOUBLE = MethodHandles.byteArrayViewVarHandle(double[].class, ByteOrder.nativeOrder());

	/** The names of the fields */
	protected String[] fieldNames;

	/** The default values of the fields */
	protected Object[] defaultValues;

	/** The classes of the values of the fields */
	protected Class<?>[] contentClasses;

	/** The types of the fields, built by {@link Types} */
	protected int[] types;

	/** The index of each field name */
	protected transient Map<String, Integer> fieldIndexes;

	/** The handlers reading and writing each field */
	protected transient FieldHandler[] handlers;

	/** The number of bytes of the primitive fields of a record */
	protected transient int primitiveDataSize;

	/** The number of bytes of the null flags of a record */
	protected transient int nullFlagsSize;

	/** The number of object slots of a record */
	protected transient int objectFieldCount;

	/**
	 * Constructor of an empty format, to be read with {@link #readExternal(ObjectInput)}.
	 */
	public RecordFormat() {
		this(new String[0], new int[0]);
	}

	/**
	 * Constructor using the classes and the global default values of the types.
	 *
	 * @param fieldNames the names of the fields
	 * @param types the types of the fields
	 */
	public RecordFormat(final String[] fieldNames, final int[] types) {
		this(fieldNames, defaultValues(types), contentClasses(types), types);
	}

	/**
	 * Constructor.
	 *
	 * @param fieldNames the names of the fields
	 * @param defaultValues the default values of the fields
	 * @param contentClasses the classes of the values of the fields
	 * @param types the types of the fields
	 */
	public RecordFormat(final String[] fieldNames, final Object[] defaultValues, final Class<?>[] contentClasses, final int[] types) {
		if (fieldNames.length != types.length || defaultValues.length != types.length || contentClasses.length != types.length) {
			throw new IllegalArgumentException("The names, default values, classes and types of the fields must have the same length: "
					+ Arrays.toString(fieldNames));
		}
		this.fieldNames = fieldNames;
		this.defaultValues = defaultValues;
		this.contentClasses = contentClasses;
		this.types = types;
		init();
	}

	private static Object[] defaultValues(final int[] types) {
		final Object[] defaults = new Object[types.length];
		for (int i = 0; i < types.length; i++) {
			defaults[i] = Types.isNullable(types[i]) ? null : com.selsaren.store.TypeValues.getGlobalDefaultValue(types[i]);
		}
		return defaults;
	}

	private static Class<?>[] contentClasses(final int[] types) {
		final Class<?>[] classes = new Class<?>[types.length];
		for (int i = 0; i < types.length; i++) {
			classes[i] = Types.getTypeClass(types[i]);
		}
		return classes;
	}

	/** Computes the layout of the records. */
	protected void init() {
		final int fieldCount = this.types.length;
		this.fieldIndexes = new HashMap<>(fieldCount * 2);
		for (int i = fieldCount - 1; i >= 0; i--) {
			this.fieldIndexes.put(this.fieldNames[i], i);
		}
		this.handlers = new FieldHandler[fieldCount];
		int primitiveOffset = 0;
		int objectIndex = 0;
		for (int i = 0; i < fieldCount; i++) {
			final int type = this.types[i];
			final int physical = Types.isArray(type) ? Types.PHYSICAL_OBJECT : Types.getPhysicalType(type);
			switch (physical) {
			case Types.PHYSICAL_BOOLEAN:
				this.handlers[i] = new BooleanHandler(i, primitiveOffset);
				primitiveOffset += 1;
				break;
			case Types.PHYSICAL_INT:
				this.handlers[i] = new IntHandler(i, primitiveOffset);
				primitiveOffset += Integer.BYTES;
				break;
			case Types.PHYSICAL_LONG:
				this.handlers[i] = new LongHandler(i, primitiveOffset);
				primitiveOffset += Long.BYTES;
				break;
			case Types.PHYSICAL_FLOAT:
				this.handlers[i] = new FloatHandler(i, primitiveOffset);
				primitiveOffset += Float.BYTES;
				break;
			case Types.PHYSICAL_DOUBLE:
				this.handlers[i] = new DoubleHandler(i, primitiveOffset);
				primitiveOffset += Double.BYTES;
				break;
			default:
				this.handlers[i] = new ObjectHandler(i, objectIndex++);
			}
		}
		this.primitiveDataSize = primitiveOffset;
		this.objectFieldCount = objectIndex;
		this.nullFlagsSize = (fieldCount + 7) >>> 3;
	}

	/**
	 * @param fieldIndex the index of a field
	 * @return the handler reading and writing the field in the records of this format
	 */
	public FieldHandler getFieldHandler(final int fieldIndex) {
		return this.handlers[fieldIndex];
	}

	@Override
	public int getFieldCount() {
		return this.types.length;
	}

	@Override
	public String getFieldName(final int fieldIndex) {
		return this.fieldNames[fieldIndex];
	}

	@Override
	public int getFieldIndex(final String fieldName) {
		final Integer index = this.fieldIndexes.get(fieldName);
		return index == null ? -1 : index;
	}

	@Override
	public List<String> getFieldNames() {
		return Collections.unmodifiableList(Arrays.asList(this.fieldNames));
	}

	@Override
	public Class<?> getContentClass(final int fieldIndex) {
		return this.contentClasses[fieldIndex];
	}

	@Override
	public int getType(final int fieldIndex) {
		return this.types[fieldIndex];
	}

	@Override
	public Object getDefault(final int fieldIndex) {
		return this.defaultValues[fieldIndex];
	}

	@Override
	public IFieldType getFieldType(final int fieldIndex) {
		final int type = this.types[fieldIndex];
		return Types.isNullable(type)
				? FieldType.getEquivalentFieldType(type, this.contentClasses[fieldIndex], null)
				: FieldType.getEquivalentFieldType(type, this.contentClasses[fieldIndex], this.defaultValues[fieldIndex]);
	}

	@Override
	public boolean useDefault(final int fieldIndex, final Object data) {
		// A missing value of a field that cannot hold null takes the default value.
		return data == null && !Types.isNullable(this.types[fieldIndex]);
	}

	@Override
	public Record newRecord() {
		final Record record = new Record(this);
		for (int i = 0; i < this.types.length; i++) {
			record.write(i, this.defaultValues[i]);
		}
		return record;
	}

	@Override
	public Record newRecord(final Object... values) {
		if (values.length != this.types.length) {
			throw new IllegalArgumentException("Expected " + this.types.length + " values but got " + values.length + ": " + Arrays.toString(values));
		}
		final Record record = new Record(this);
		for (int i = 0; i < values.length; i++) {
			record.write(i, useDefault(i, values[i]) ? this.defaultValues[i] : values[i]);
		}
		return record;
	}

	@Override
	public void writeDefault(final IWritableRecord writable, final int fieldIndex) {
		writable.write(fieldIndex, this.defaultValues[fieldIndex]);
	}

	/**
	 * Writes the default value of a field in the rows of a block whose source row is missing.
	 *
	 * @param writable the block
	 * @param fieldIndex the field
	 * @param rowMask for each row of the block, the row its values come from, negative when there is none
	 * @param numRows the number of rows of the block to consider
	 * @return the number of rows whose values come from a source row
	 */
	@Override
	public int writeDefault(final IWritableRecordBlock<?> writable, final int fieldIndex, final int[] rowMask, final int numRows) {
		int loaded = 0;
		for (int row = 0; row < numRows; row++) {
			if (rowMask[row] < 0) {
				writable.write(row, fieldIndex, this.defaultValues[fieldIndex]);
			} else {
				loaded++;
			}
		}
		return loaded;
	}

	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		out.writeObject(this.fieldNames);
		out.writeObject(this.defaultValues);
		out.writeObject(this.contentClasses);
		out.writeObject(this.types);
	}

	@Override
	public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException {
		this.fieldNames = (String[]) in.readObject();
		this.defaultValues = (Object[]) in.readObject();
		this.contentClasses = (Class<?>[]) in.readObject();
		this.types = (int[]) in.readObject();
		init();
	}

	@Override
	public int hashCode() {
		return 31 * Arrays.hashCode(this.fieldNames) + Arrays.hashCode(this.types);
	}

	@Override
	public boolean equals(final Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}
		final RecordFormat other = (RecordFormat) obj;
		return Arrays.equals(this.fieldNames, other.fieldNames)
				&& Arrays.equals(this.types, other.types)
				&& Arrays.equals(this.defaultValues, other.defaultValues)
				&& Arrays.equals(this.contentClasses, other.contentClasses);
	}

	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("RecordFormat [");
		for (int i = 0; i < this.fieldNames.length; i++) {
			if (i > 0) {
				sb.append(", ");
			}
			sb.append(this.fieldNames[i]).append(':').append(Types.toString(this.types[i]));
		}
		return sb.append(']').toString();
	}

	/**
	 * Reads and writes one field of the records of a format, in the arrays of a block of byte records.
	 * The position of a record in the arrays is given by its index in the block.
	 */
	public abstract class FieldHandler {

		/** The index of the field */
		protected final int fieldIndex;

		FieldHandler(final int fieldIndex) {
			this.fieldIndex = fieldIndex;
		}

		/** @return the offset of the primitive bytes of the field of a record */
		protected abstract int offset(int record);

		/** @return whether the field of the record is null */
		public boolean isNull(final IByteRecordBlock block, final int record) {
			return isNull(block.getNullFlags(), block.getObjectData(), record);
		}

		boolean isNull(final byte[] flags, final Object[] objects, final int record) {
			final int index = record * RecordFormat.this.nullFlagsSize + (this.fieldIndex >>> 3);
			return (flags[index] & (1 << (this.fieldIndex & 7))) != 0;
		}

		void setNull(final byte[] flags, final int record, final boolean isNull) {
			final int index = record * RecordFormat.this.nullFlagsSize + (this.fieldIndex >>> 3);
			final int bit = 1 << (this.fieldIndex & 7);
			flags[index] = (byte) (isNull ? flags[index] | bit : flags[index] & ~bit);
		}

		void setNull(final IByteRecordBlock block, final int record, final boolean isNull) {
			setNull(block.getNullFlags(), record, isNull);
		}

		/** Writes a value, or null, in the field of the record. */
		public void write(final IByteRecordBlock block, final int record, final Object value) {
			write(block.getPrimitiveData(), block.getNullFlags(), block.getObjectData(), record, value);
		}

		/** @return the value of the field of the record, null if it is null */
		public Object read(final IByteRecordBlock block, final int record) {
			return read(block.getPrimitiveData(), block.getNullFlags(), block.getObjectData(), record);
		}

		/** Writes a value, or null, in the field of the record stored in the given arrays. */
		abstract void write(byte[] primitives, byte[] flags, Object[] objects, int record, Object value);

		/** @return the value of the field of the record stored in the given arrays */
		abstract Object read(byte[] primitives, byte[] flags, Object[] objects, int record);

		/** Writes the default value of the field in the record. */
		public void writeDefault(final IByteRecordBlock block, final int record) {
			write(block, record, RecordFormat.this.defaultValues[this.fieldIndex]);
		}

		/** Writes a boolean in the field of the record. */
		public void writeBoolean(final IByteRecordBlock block, final int record, final boolean value) {
			write(block, record, value);
		}

		/** Writes an int in the field of the record. */
		public void writeInt(final IByteRecordBlock block, final int record, final int value) {
			write(block, record, value);
		}

		/** Writes a long in the field of the record. */
		public void writeLong(final IByteRecordBlock block, final int record, final long value) {
			write(block, record, value);
		}

		/** Writes a float in the field of the record. */
		public void writeFloat(final IByteRecordBlock block, final int record, final float value) {
			write(block, record, value);
		}

		/** Writes a double in the field of the record. */
		public void writeDouble(final IByteRecordBlock block, final int record, final double value) {
			write(block, record, value);
		}

		/** @return the boolean in the field of the record */
		public boolean readBoolean(final IByteRecordBlock block, final int record) {
			return (Boolean) read(block, record);
		}

		/** @return the int in the field of the record */
		public int readInt(final IByteRecordBlock block, final int record) {
			return ((Number) read(block, record)).intValue();
		}

		/** @return the long in the field of the record */
		public long readLong(final IByteRecordBlock block, final int record) {
			return ((Number) read(block, record)).longValue();
		}

		/** @return the float in the field of the record */
		public float readFloat(final IByteRecordBlock block, final int record) {
			return ((Number) read(block, record)).floatValue();
		}

		/** @return the double in the field of the record */
		public double readDouble(final IByteRecordBlock block, final int record) {
			return ((Number) read(block, record)).doubleValue();
		}

		/** @return the hash code of the value of the field of the record, 0 for null */
		public int readHashCode(final IByteRecordBlock block, final int record) {
			final Object value = read(block, record);
			return value == null ? 0 : value.hashCode();
		}

		/** Writes the value of the field of a record into an acceptor. */
		public void transfer(final IByteRecord record, final IRecordAcceptor acceptor, final int destination) {
			acceptor.write(destination, record.read(this.fieldIndex));
		}
	}

	/** Base of the handlers of the fields stored as primitives. */
	protected abstract class APrimitiveHandler extends FieldHandler {

		/** The offset of the field in the primitive bytes of a record */
		protected final int fieldOffset;

		APrimitiveHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex);
			this.fieldOffset = fieldOffset;
		}

		@Override
		protected int offset(final int record) {
			return record * RecordFormat.this.primitiveDataSize + this.fieldOffset;
		}

		@Override
		void write(final byte[] primitives, final byte[] flags, final Object[] objects, final int record, final Object value) {
			if (value == null) {
				setNull(flags, record, true);
			} else {
				setNull(flags, record, false);
				writeValue(primitives, offset(record), value);
			}
		}

		@Override
		Object read(final byte[] primitives, final byte[] flags, final Object[] objects, final int record) {
			return isNull(flags, objects, record) ? null : readValue(primitives, offset(record));
		}

		abstract void writeValue(byte[] data, int offset, Object value);

		abstract Object readValue(byte[] data, int offset);
	}

	/** Handler of the boolean fields. */
	protected class BooleanHandler extends APrimitiveHandler {

		BooleanHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex, fieldOffset);
		}

		@Override
		void writeValue(final byte[] data, final int offset, final Object value) {
			data[offset] = (byte) ((Boolean) value ? 1 : 0);
		}

		@Override
		Object readValue(final byte[] data, final int offset) {
			return data[offset] != 0;
		}

		@Override
		public void writeBoolean(final IByteRecordBlock block, final int record, final boolean value) {
			setNull(block, record, false);
			block.getPrimitiveData()[offset(record)] = (byte) (value ? 1 : 0);
		}

		@Override
		public boolean readBoolean(final IByteRecordBlock block, final int record) {
			return block.getPrimitiveData()[offset(record)] != 0;
		}
	}

	/** Handler of the int fields, and of the dictionarized fields. */
	protected class IntHandler extends APrimitiveHandler {

		IntHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex, fieldOffset);
		}

		@Override
		void writeValue(final byte[] data, final int offset, final Object value) {
			INT.set(data, offset, ((Number) value).intValue());
		}

		@Override
		Object readValue(final byte[] data, final int offset) {
			return (int) INT.get(data, offset);
		}

		@Override
		public void writeInt(final IByteRecordBlock block, final int record, final int value) {
			setNull(block, record, false);
			INT.set(block.getPrimitiveData(), offset(record), value);
		}

		@Override
		public int readInt(final IByteRecordBlock block, final int record) {
			return (int) INT.get(block.getPrimitiveData(), offset(record));
		}

		@Override
		public void transfer(final IByteRecord record, final IRecordAcceptor acceptor, final int destination) {
			if (record.isNull(this.fieldIndex)) {
				acceptor.write(destination, null);
			} else {
				acceptor.writeInt(destination, record.readInt(this.fieldIndex));
			}
		}
	}

	/** Handler of the long fields. */
	protected class LongHandler extends APrimitiveHandler {

		LongHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex, fieldOffset);
		}

		@Override
		void writeValue(final byte[] data, final int offset, final Object value) {
			LONG.set(data, offset, ((Number) value).longValue());
		}

		@Override
		Object readValue(final byte[] data, final int offset) {
			return (long) LONG.get(data, offset);
		}

		@Override
		public void writeLong(final IByteRecordBlock block, final int record, final long value) {
			setNull(block, record, false);
			LONG.set(block.getPrimitiveData(), offset(record), value);
		}

		@Override
		public long readLong(final IByteRecordBlock block, final int record) {
			return (long) LONG.get(block.getPrimitiveData(), offset(record));
		}
	}

	/** Handler of the float fields. */
	protected class FloatHandler extends APrimitiveHandler {

		FloatHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex, fieldOffset);
		}

		@Override
		void writeValue(final byte[] data, final int offset, final Object value) {
			FLOAT.set(data, offset, ((Number) value).floatValue());
		}

		@Override
		Object readValue(final byte[] data, final int offset) {
			return (float) FLOAT.get(data, offset);
		}

		@Override
		public void writeFloat(final IByteRecordBlock block, final int record, final float value) {
			setNull(block, record, false);
			FLOAT.set(block.getPrimitiveData(), offset(record), value);
		}

		@Override
		public float readFloat(final IByteRecordBlock block, final int record) {
			return (float) FLOAT.get(block.getPrimitiveData(), offset(record));
		}
	}

	/** Handler of the double fields. */
	protected class DoubleHandler extends APrimitiveHandler {

		DoubleHandler(final int fieldIndex, final int fieldOffset) {
			super(fieldIndex, fieldOffset);
		}

		@Override
		void writeValue(final byte[] data, final int offset, final Object value) {
			DOUBLE.set(data, offset, ((Number) value).doubleValue());
		}

		@Override
		Object readValue(final byte[] data, final int offset) {
			return (double) DOUBLE.get(data, offset);
		}

		@Override
		public void writeDouble(final IByteRecordBlock block, final int record, final double value) {
			setNull(block, record, false);
			DOUBLE.set(block.getPrimitiveData(), offset(record), value);
		}

		@Override
		public double readDouble(final IByteRecordBlock block, final int record) {
			return (double) DOUBLE.get(block.getPrimitiveData(), offset(record));
		}
	}

	/** Handler of the fields stored as objects. */
	protected class ObjectHandler extends FieldHandler {

		/** The index of the field in the object slots of a record */
		protected final int objectIndex;

		ObjectHandler(final int fieldIndex, final int objectIndex) {
			super(fieldIndex);
			this.objectIndex = objectIndex;
		}

		@Override
		protected int offset(final int record) {
			return record * RecordFormat.this.objectFieldCount + this.objectIndex;
		}

		@Override
		boolean isNull(final byte[] flags, final Object[] objects, final int record) {
			return objects[offset(record)] == null;
		}

		@Override
		void write(final byte[] primitives, final byte[] flags, final Object[] objects, final int record, final Object value) {
			objects[offset(record)] = value;
		}

		@Override
		Object read(final byte[] primitives, final byte[] flags, final Object[] objects, final int record) {
			return objects[offset(record)];
		}
	}

}
