package com.selsaren.store.record.impl;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

/**
 * Reads the plain values of a dictionarized record: the fields that have a dictionary hold positions
 * in it, which are decoded. It is the inverse of {@link DictionarizedRecordReaderFromPlain}.
 */
public class PlainRecordReaderFromDictionarized extends ARecordReader {

	/** The dictionaries of the fields, null for the fields that are not dictionarized */
	protected final IDictionaryProvider dictionaries;

	/** The format of the plain records */
	protected final IRecordFormat plainFormat;

	/** The dictionarized record read */
	protected IRecordReader dictionarizedRecord;

	/**
	 * Constructor.
	 *
	 * @param plainFormat the format of the plain records
	 * @param dictionaries the dictionaries of the fields
	 */
	public PlainRecordReaderFromDictionarized(final IRecordFormat plainFormat, final IDictionaryProvider dictionaries) {
		this.dictionaries = dictionaries;
		this.plainFormat = plainFormat;
	}

	/**
	 * @param dictionarizedRecord the dictionarized record to read
	 */
	public void setDictionarizedRecord(final IRecordReader dictionarizedRecord) {
		this.dictionarizedRecord = dictionarizedRecord;
	}

	@Override
	public void transfer(final Object[] tuple) {
		final int fieldCount = this.plainFormat == null ? 0 : this.plainFormat.getFieldCount();
		for (int c = 0; c < fieldCount; c++) {
			tuple[c] = this.read(c);
		}
	}

	@Override
	public void transfer(final IRecordAcceptor acceptor) {
		Records.transfer(this, acceptor);
	}

	@Override
	public IRecordFormat getFormat() {
		return this.plainFormat;
	}

	@Override
	public Object read(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.read(fieldIndex);
		}
		return dic.read(this.dictionarizedRecord.readInt(fieldIndex));
	}

	@Override
	public boolean readBoolean(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readBoolean(fieldIndex);
		}
		return (Boolean) read(fieldIndex);
	}

	@Override
	public int readInt(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readInt(fieldIndex);
		}
		return ((Number) read(fieldIndex)).intValue();
	}

	@Override
	public long readLong(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readLong(fieldIndex);
		}
		return ((Number) read(fieldIndex)).longValue();
	}

	@Override
	public float readFloat(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readFloat(fieldIndex);
		}
		return ((Number) read(fieldIndex)).floatValue();
	}

	@Override
	public double readDouble(final int fieldIndex) {
		final IDictionary<?> dic = this.dictionaries.getDictionary(fieldIndex);
		if (dic == null) {
			return this.dictionarizedRecord.readDouble(fieldIndex);
		}
		return ((Number) read(fieldIndex)).doubleValue();
	}

	@Override
	public boolean isNull(final int fieldIndex) {
		return this.read(fieldIndex) == null;
	}

}
