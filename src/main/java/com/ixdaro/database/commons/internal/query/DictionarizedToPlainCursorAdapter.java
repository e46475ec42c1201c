package com.ixdaro.database.commons.internal.query;

import com.ixdaro.composer.records.internal.ArrayReaderToRecordReaderAdapter;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Cursor reading the rows of a cursor whose dictionarized fields hold dictionary positions, and
 * giving the values at these positions instead.
 */
public class DictionarizedToPlainCursorAdapter extends ACursor {

	/** The cursor over the dictionarized rows. */
	protected final ICursor underlying;

	/** The dictionary of each field. */
	protected final IDictionaryProvider dictionaries;

	/** The format of the plain rows, null when the underlying cursor has no format. */
	protected final IRecordFormat format;

	/** Reads the plain values of the current row. */
	protected final IRecordReader record;

	/**
	 * Constructor.
	 *
	 * @param underlying the cursor over the dictionarized rows
	 * @param dictionaries the dictionary of each field
	 */
	public DictionarizedToPlainCursorAdapter(final ICursor underlying, final IDictionaryProvider dictionaries) {
		this.underlying = underlying;
		this.dictionaries = dictionaries;
		final IRecordFormat dictionarizedFormat = underlying.getRecordFormat();
		this.format = dictionarizedFormat == null ? null : IRecordFormat.undictionarize(dictionarizedFormat, dictionaries);
		this.record = new ArrayReaderToRecordReaderAdapter(this.format, new PlainReader());
	}

	@Override
	public boolean hasNext() {
		return this.underlying.hasNext();
	}

	@Override
	public boolean next() {
		return this.underlying.next();
	}

	@Override
	public void rewind() {
		this.underlying.rewind();
	}

	@Override
	public int getCurrentRow() {
		return this.underlying.getCurrentRow();
	}

	@Override
	public IRecordFormat getRecordFormat() {
		return this.format;
	}

	@Override
	public IRecordReader getRecord() {
		return this.record;
	}

	@Override
	public int transfer(
			final IWritableRecordBlock<? extends IRecordReader> records,
			final int[] fieldIndices,
			final int maxCount) {
		records.ensureCapacity(maxCount);
		final int fieldCount = this.format.getFieldCount();
		int count = 0;
		while (count < maxCount && next()) {
			records.writeStarted(count);
			for (int i = 0; i < fieldCount; i++) {
				records.write(count, i, this.record.read(i));
			}
			records.writeComplete(count);
			count++;
		}
		return count;
	}

	@Override
	public void close() {
		this.underlying.close();
	}

	/** Reads the current row of the underlying cursor, giving the values of the positions. */
	private final class PlainReader implements IArrayReader {

		@SuppressWarnings("unchecked")
		@Override
		public Object read(final int position) {
			final IRecordReader dictionarized = DictionarizedToPlainCursorAdapter.this.underlying.getRecord();
			final IRecordFormat dictionarizedFormat = dictionarized.getFormat();
			final IDictionary<Object> dictionary =
					(IDictionary<Object>) DictionarizedToPlainCursorAdapter.this.dictionaries.getDictionary(position);
			if (dictionary == null || !Types.isDictionary(dictionarizedFormat.getType(position))) {
				return dictionarized.read(position);
			}
			return dictionary.read(dictionarized.readInt(position));
		}

		@Override
		public boolean isNull(final int position) {
			return read(position) == null;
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
		public double readDouble(final int position) {
			return ((Number) read(position)).doubleValue();
		}

		@Override
		public float readFloat(final int position) {
			return ((Number) read(position)).floatValue();
		}
	}
}
