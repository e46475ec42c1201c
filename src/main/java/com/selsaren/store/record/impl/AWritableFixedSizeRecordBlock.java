package com.selsaren.store.record.impl;

import com.selsaren.store.record.IByteRecord;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableByteRecordBlock;

import java.util.Iterator;

/**
 * This class implements the methods from {@link ARecordBlock} that are independant from the way records are added in the
 * record block. It is extended by {@link AppendOnlyByteRecordBlock}.
 *
 */
public abstract class AWritableFixedSizeRecordBlock extends ARecordBlock<IByteRecord> implements IWritableByteRecordBlock {

	/** Format of the underlying records */
	protected final RecordFormat format;

	/**
	 * Array where primitive data for the records is stored. Layout is: RecordPrimitiveFieldData1, RecordPrimitiveFieldData2... The data for a given record is located between recordIndex * recordPrimitiveDataSize and
	 * (recordIndex + 1) * recordPrimitiveDataSize.
	 */
	protected final byte[] primitiveData;

	/**
	 * Record Flags telling whether the values in the primitive data are null or not. Layout is: RecordBitField1, RecordBitField2...<br/>
	 * The data for a given record is located between recordIndex * recordNullFlagSize and (recordIndex + 1) * recordNullFlagSize.<br/>
	 */
	protected final byte[] nulls;

	/**
	 * Array where object data for the records is stored. Layout is: RecordObjectFieldData1, RecordObjectFieldData2... The data for a given record is located between recordIndex * recordObjectFieldCount and (recordIndex + 1)
	 * * recordObjectFieldCount.
	 */
	protected final Object[] objectData;

	/** Capacity of this instance; the per-record primitive data size and object field count */
	protected final int capacity, recordPrimitiveDataSize, recordObjectDataSize;

	/**
	 * Constructor
	 *
	 * @param capacity number of records the block can hold
	 * @param format record format
	 */
	protected AWritableFixedSizeRecordBlock(int capacity, IRecordFormat format) {
		this.capacity = capacity;
		// The cast requires a RecordFormat instance, since its size fields are read directly. Any
		// other IRecordFormat implementation throws ClassCastException here.
		this.format = (RecordFormat) format;
		// With zero capacity the per-record sizes are zeroed and all three arrays stay null.
		// Nothing can be stored, and every computed offset is 0.
		this.recordPrimitiveDataSize = capacity == 0 ? 0 : this.format.primitiveDataSize;
		this.recordObjectDataSize = capacity == 0 ? 0 : this.format.objectFieldCount;
		// Each array holds capacity times the per-record size. For example, capacity 100 with
		// primitiveDataSize 24 gives 2400 bytes.
		this.primitiveData = capacity == 0 ? null : new byte[capacity * this.format.primitiveDataSize];
		this.nulls = capacity == 0 ? null : new byte[capacity * this.format.nullFlagsSize];
		this.objectData = capacity == 0 ? null : new Object[capacity * this.format.objectFieldCount];
	}

	@Override
	public void write(int recordIndex, int fieldIndex, Object o) {
		// The format's per-field handler knows where the field lives across the primitive,
		// null-flag and object arrays. All typed reads and writes go through it.
		format.getFieldHandler(fieldIndex).write(this, recordIndex, o);
	}

	@Override
	public void writeBoolean(int recordIndex, int fieldIndex, boolean b) {
		format.getFieldHandler(fieldIndex).writeBoolean(this, recordIndex, b);
	}

	@Override
	public void writeDouble(int recordIndex, int fieldIndex, double d) {
		format.getFieldHandler(fieldIndex).writeDouble(this, recordIndex, d);
	}

	@Override
	public void writeFloat(int recordIndex, int fieldIndex, float f) {
		format.getFieldHandler(fieldIndex).writeFloat(this, recordIndex, f);
	}

	@Override
	public void writeInt(int recordIndex, int fieldIndex, int i) {
		format.getFieldHandler(fieldIndex).writeInt(this, recordIndex, i);
	}

	@Override
	public void writeLong(int recordIndex, int fieldIndex, long l) {
		format.getFieldHandler(fieldIndex).writeLong(this, recordIndex, l);
	}

	@Override
	public void writeDefault(int recordIndex, int fieldIndex) {
		format.getFieldHandler(fieldIndex).writeDefault(this, recordIndex);
	}

	/**
	 * Checks that 'capacity' is not larger than the fixed capacity of this block.
	 *
	 * @param capacity the requested capacity
	 */
	@Override
	public void ensureCapacity(int capacity) {
		// The capacity is fixed at construction. Requests up to it are no-ops, and larger ones
		// throw.
		if (capacity > this.capacity) {
			throw new IllegalArgumentException("Cannot expand the capacity to " + capacity + ". The capacity is " + this.capacity);
		}
	}

	@Override
	public int getCapacity() {
		return this.capacity;
	}

	@Override
	public void copy(IByteRecord record, int recordIndex) {
		// writeStarted runs before any data is copied, so a rejected index throws with the block
		// untouched. Subclasses use this bracket to track which positions hold records.
		this.writeStarted(recordIndex);
		writeRecord(recordIndex, record);
		this.writeComplete(recordIndex);
	}

	@Override
	public void copy(IRecordReader sourceRecord, int[] sourceFields, int recordIndex, int[] toFields) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void clear() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte[] getPrimitiveData() {
		return this.primitiveData;
	}

	@Override
	public byte[] getNullFlags() {
		return this.nulls;
	}

	@Override
	public Object[] getObjectData() {
		return this.objectData;
	}

	/** Copies the raw data of the given record at the given position of this block. */
	protected void writeRecord(int position, IByteRecord r) {
		// The raw copy relies on identical layouts, because all sizes come from this block's
		// format.
		assert r.getFormat() == this.format : "All records stored in a record list should have the same format";
		// Each section is copied only when the source has it. A null section in the source leaves
		// the target slot's previous contents.
		if (r.getPrimitiveData() != null) {
			// The target offset is position times the record size. For example, record size 24 at
			// position 3 writes bytes 72 to 95.
			System.arraycopy(r.getPrimitiveData(),
							 r.getPrimitiveDataOffset(),
							 this.primitiveData,
							 position * this.recordPrimitiveDataSize,
							 this.recordPrimitiveDataSize);
		}
		if (r.getNullFlags() != null) {
			// The null-flag size is read from the format; no per-block copy of it is cached.
			System.arraycopy(r.getNullFlags(), r.getNullFlagsOffset(), this.nulls, position * this.format.nullFlagsSize, this.format.nullFlagsSize);
		}
		if (r.getObjectData() != null) {
			System.arraycopy(r.getObjectData(), r.getObjectDataOffset(), this.objectData, position * this.recordObjectDataSize, this.recordObjectDataSize);
		}
	}

	protected abstract boolean hasRecord(int position);

	@Override
	public Iterator<IByteRecord> iterator() {
		return new RecordIterator();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return format;
	}

	/**
	 * Iterator class over the records of {@link AWritableFixedSizeRecordBlock}.
	 *
	 *
	 */
	public class RecordIterator implements Iterator<IByteRecord> {

		protected int currentPos;

		protected RecordIterator() {
			currentPos = 0;
		}

		@Override
		public boolean hasNext() {
			// Iteration ends at the first position for which hasRecord is false. next() does not
			// check this itself.
			return hasRecord(currentPos);
		}

		@Override
		public IByteRecord next() {
			// Each view is live and reads the block's arrays at its position, not a snapshot.
			return new RecordView(currentPos++);
		}

		@Override
		public void remove() {
			throw new UnsupportedOperationException("Records cannot be removed from a RecordBlock");
		}
	}

	@Override
	public boolean isNull(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).isNull(this, recordIndex);
	}

	@Override
	public Object read(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).read(this, recordIndex);
	}

	@Override
	public int readInt(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).readInt(this, recordIndex);
	}

	@Override
	public long readLong(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).readLong(this, recordIndex);
	}

	@Override
	public double readDouble(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).readDouble(this, recordIndex);
	}

	@Override
	public float readFloat(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).readFloat(this, recordIndex);
	}

	@Override
	public boolean readBoolean(int recordIndex, int fieldIndex) {
		return format.getFieldHandler(fieldIndex).readBoolean(this, recordIndex);
	}

	/**
	 * A view of the record at pos inside this block. Typed reads go through the block's field
	 * handlers, and the raw accessors return the whole shared arrays together with this record's
	 * offsets.
	 */
	public class RecordView extends ARecordReader implements IByteRecord {

		protected final int pos;

		public RecordView(int pos) {
			this.pos = pos;

		}

		@Override
		public IRecordFormat getFormat() {
			return AWritableFixedSizeRecordBlock.this.format;
		}

		@Override
		public boolean isNull(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.isNull(this.pos, fieldIndex);
		}

		@Override
		public Object read(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.read(this.pos, fieldIndex);
		}

		@Override
		public boolean readBoolean(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.readBoolean(this.pos, fieldIndex);
		}

		@Override
		public int readInt(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.readInt(this.pos, fieldIndex);
		}

		@Override
		public long readLong(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.readLong(this.pos, fieldIndex);
		}

		@Override
		public float readFloat(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.readFloat(this.pos, fieldIndex);
		}

		@Override
		public double readDouble(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.readDouble(this.pos, fieldIndex);
		}

		@Override
		public int readHashCode(int fieldIndex) {
			return AWritableFixedSizeRecordBlock.this.format.getFieldHandler(fieldIndex).readHashCode(AWritableFixedSizeRecordBlock.this, this.pos);
		}

		@Override
		public void transfer(IRecordAcceptor acceptor) {
			final int length = AWritableFixedSizeRecordBlock.this.format.getFieldCount();
			// transferStarted and transferComplete bracket the per-field transfers, one call per
			// field in format order.
			acceptor.transferStarted(length);
			for (int c = 0; c < length; c++) {
				AWritableFixedSizeRecordBlock.this.format.getFieldHandler(c).transfer(this, acceptor, c);
			}
			acceptor.transferComplete();
		}

		@Override
		public void transfer(Object[] tuple) {
			int length = AWritableFixedSizeRecordBlock.this.format.getFieldCount();
			for (int c = 0; c < length; c++) {
				// tuple must have room for at least the format's field count.
				tuple[c] = AWritableFixedSizeRecordBlock.this.format.getFieldHandler(c).read(AWritableFixedSizeRecordBlock.this, pos);
			}
		}

		@Override
		public byte[] getPrimitiveData() {
			return primitiveData;
		}

		@Override
		public int getPrimitiveDataOffset() {
			// For example, with 24 bytes per record, pos 3 starts at byte 72.
			return recordPrimitiveDataSize * pos;
		}

		@Override
		public byte[] getNullFlags() {
			return nulls;
		}

		@Override
		public int getNullFlagsOffset() {
			return format.nullFlagsSize * pos;
		}

		@Override
		public Object[] getObjectData() {
			return objectData;
		}

		@Override
		public int getObjectDataOffset() {
			return recordObjectDataSize * pos;
		}
	}
}
