package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordMapper;
import com.selsaren.store.record.IRecordReader;

/**
 * A view of a record whose fields are some fields of an underlying record: field <code>i</code> of the
 * view is field <code>mapping[i]</code> of the underlying record.
 */
public class RecordReaderMapper extends ARecordReader implements IRecordMapper {

	/** The format of the view, may be null when the view is only read by field index */
	protected final IRecordFormat format;

	/** For each field of the view, the field of the underlying record */
	protected final int[] mapping;

	/** The underlying record */
	protected IRecordReader underlying;

	/**
	 * Constructor.
	 *
	 * @param format the format of the view
	 * @param mapping for each field of the view, the field of the underlying record
	 */
	public RecordReaderMapper(final IRecordFormat format, final int[] mapping) {
		this.format = format;
		this.mapping = mapping;
	}

	@Override
	public RecordReaderMapper setUnderlying(final IRecordReader underlying) {
		this.underlying = underlying;
		return this;
	}

	@Override
	public IRecordFormat getFormat() {
		return this.format;
	}

	@Override
	public boolean isNull(final int position) {
		return this.underlying.isNull(this.mapping[position]);
	}

	@Override
	public Object read(final int position) {
		return this.underlying.read(this.mapping[position]);
	}

	@Override
	public boolean readBoolean(final int position) {
		return this.underlying.readBoolean(this.mapping[position]);
	}

	@Override
	public int readInt(final int position) {
		return this.underlying.readInt(this.mapping[position]);
	}

	@Override
	public long readLong(final int position) {
		return this.underlying.readLong(this.mapping[position]);
	}

	@Override
	public float readFloat(final int position) {
		return this.underlying.readFloat(this.mapping[position]);
	}

	@Override
	public double readDouble(final int position) {
		return this.underlying.readDouble(this.mapping[position]);
	}

	@Override
	public int readHashCode(final int position) {
		return this.underlying.readHashCode(this.mapping[position]);
	}

}
