package com.ixdaro.database.commons.internal.query;

import com.ixdaro.composer.records.internal.ArrayReaderToRecordReaderAdapter;
import com.selsaren.chunk.IArrayReader;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.IWritableDictionary;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.ACursor;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecordBlock;
import com.selsaren.store.record.impl.IDictionaryProvider;

/**
 * Cursor reading the rows of a cursor of plain values, and giving for each field that has a
 * dictionary the position of the value in the dictionary instead. A writable dictionary is given
 * the values it does not hold yet.
 */
public class PlainToDictionarizedCursorAdapter extends ACursor {

	/** The cursor over the plain rows. */
	protected final ICursor underlying;

	/** The dictionary of each field, null for a field kept plain. */
	protected final IDictionaryProvider dictionaries;

	/** The format of the dictionarized rows. */
	protected final IRecordFormat format;

	/** Reads the dictionarized values of the current row. */
	protected final IRecordReader record;

	/**
	 * Constructor.
	 *
	 * @param underlying the cursor over the plain rows
	 * @param dictionaries the dictionary of each field, null for a field kept plain
	 */
	public PlainToDictionarizedCursorAdapter(final ICursor underlying, final IDictionaryProvider dictionaries) {
		this.underlying = underlying;
		this.dictionaries = dictionaries;
		this.format = IRecordFormat.dictionarize(underlying.getRecordFormat(), dictionaries);
		this.record = new ArrayReaderToRecordReaderAdapter(this.format, new DictionarizedReader());
	}

	/**
	 * Reads a record whose dictionarized fields hold dictionary positions as a tuple of the values
	 * at these positions.
	 *
	 * @param record the record
	 * @param dictionaries the dictionary of each field
	 * @return the values of the fields
	 */
	public static Object[] toTuple(final IRecordReader record, final IDictionaryProvider dictionaries) {
		final IRecordFormat recordFormat = record.getFormat();
		final Object[] tuple = new Object[recordFormat.getFieldCount()];
		for (int i = 0; i < tuple.length; i++) {
			final IDictionary<?> dictionary = dictionaries.getDictionary(i);
			tuple[i] = dictionary != null && Types.isDictionary(recordFormat.getType(i))
					? dictionary.read(record.readInt(i))
					: record.read(i);
		}
		return tuple;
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

	/** Reads the current row of the underlying cursor, giving the positions of the values. */
	private final class DictionarizedReader implements IArrayReader {

		@Override
		public Object read(final int position) {
			final Object value = PlainToDictionarizedCursorAdapter.this.underlying.getRecord().read(position);
			return hasDictionary(position) ? (Object) position(position, value) : value;
		}

		@SuppressWarnings("unchecked")
		private int position(final int field, final Object value) {
			final IDictionary<Object> dictionary =
					(IDictionary<Object>) PlainToDictionarizedCursorAdapter.this.dictionaries.getDictionary(field);
			return dictionary instanceof IWritableDictionary
					? ((IWritableDictionary<Object>) dictionary).map(value)
					: dictionary.getPosition(value);
		}

		private boolean hasDictionary(final int field) {
			return PlainToDictionarizedCursorAdapter.this.dictionaries.getDictionary(field) != null;
		}

		@Override
		public boolean isNull(final int position) {
			return !hasDictionary(position) && PlainToDictionarizedCursorAdapter.this.underlying.getRecord().isNull(position);
		}

		@Override
		public boolean readBoolean(final int position) {
			return PlainToDictionarizedCursorAdapter.this.underlying.getRecord().readBoolean(position);
		}

		@Override
		public int readInt(final int position) {
			return hasDictionary(position)
					? position(position, PlainToDictionarizedCursorAdapter.this.underlying.getRecord().read(position))
					: PlainToDictionarizedCursorAdapter.this.underlying.getRecord().readInt(position);
		}

		@Override
		public long readLong(final int position) {
			return PlainToDictionarizedCursorAdapter.this.underlying.getRecord().readLong(position);
		}

		@Override
		public double readDouble(final int position) {
			return PlainToDictionarizedCursorAdapter.this.underlying.getRecord().readDouble(position);
		}

		@Override
		public float readFloat(final int position) {
			return PlainToDictionarizedCursorAdapter.this.underlying.getRecord().readFloat(position);
		}
	}
}
