package com.selsaren.store.record.impl;

import com.selsaren.store.record.IRecordAcceptor;
import com.selsaren.store.record.IRecordBlock;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.selsaren.store.record.IWritableRecord;

import java.util.Collections;
import java.util.Iterator;
import java.util.Objects;

/**
 * Utility methods on the records.
 */
public class Records {

	/** A block without record */
	public static final IRecordBlock<IRecordReader> EMPTY_RECORD_BLOCK = new EmptyRecordBlock();

	private Records() {
		// static methods only
	}

	/**
	 * Writes all the fields of a record into an acceptor, between a start and a completion event.
	 *
	 * @param record the record to read
	 * @param acceptor the acceptor to write to
	 */
	public static void transfer(final IRecordReader record, final IRecordAcceptor acceptor) {
		final int fieldCount = record.getFormat().getFieldCount();
		acceptor.transferStarted(fieldCount);
		for (int i = 0; i < fieldCount; i++) {
			acceptor.write(i, record.read(i));
		}
		acceptor.transferComplete();
	}

	/**
	 * Copies a record into a writable record: the copy does not change when the copied reader moves or its data changes.
	 *
	 * @param record the record to copy
	 * @return a copy of the record
	 */
	public static IWritableRecord copy(final IRecordReader record) {
		final IRecordFormat format = record.getFormat();
		final int fieldCount = format.getFieldCount();
		final RecordFormat copyFormat;
		if (format instanceof RecordFormat) {
			copyFormat = (RecordFormat) format;
		} else {
			final String[] names = new String[fieldCount];
			final Object[] defaults = new Object[fieldCount];
			final Class<?>[] classes = new Class<?>[fieldCount];
			final int[] types = new int[fieldCount];
			for (int i = 0; i < fieldCount; i++) {
				names[i] = format.getFieldName(i);
				defaults[i] = format.getDefault(i);
				classes[i] = format.getContentClass(i);
				types[i] = format.getType(i);
			}
			copyFormat = new RecordFormat(names, defaults, classes, types);
		}
		final Record copy = new Record(copyFormat);
		for (int i = 0; i < fieldCount; i++) {
			copy.write(i, record.read(i));
		}
		return copy;
	}

	/**
	 * @param record a record
	 * @return a hash code of the values of the record, consistent with {@link #sameContent(IRecordReader, IRecordReader)}
	 */
	public static int hashCode(final IRecordReader record) {
		final int fieldCount = record.getFormat().getFieldCount();
		int result = 1;
		for (int i = 0; i < fieldCount; i++) {
			result = 31 * result + record.readHashCode(i);
		}
		return result;
	}

	/**
	 * @param first a record
	 * @param second another record
	 * @return whether both records have the same number of fields with equal values
	 */
	public static boolean sameContent(final IRecordReader first, final IRecordReader second) {
		if (first == second) {
			return true;
		}
		if (first == null || second == null) {
			return false;
		}
		final int fieldCount = first.getFormat().getFieldCount();
		if (fieldCount != second.getFormat().getFieldCount()) {
			return false;
		}
		for (int i = 0; i < fieldCount; i++) {
			if (!Objects.equals(first.read(i), second.read(i))) {
				return false;
			}
		}
		return true;
	}

	/** A block without record, of a format without field. */
	protected static class EmptyRecordBlock extends ARecordBlock<IRecordReader> {

		protected final IRecordFormat format = new RecordFormat();

		protected EmptyRecordBlock() {
			markImmutable();
		}

		@Override
		public int size() {
			return 0;
		}

		@Override
		public IRecordFormat getRecordFormat() {
			return this.format;
		}

		@Override
		public Iterator<IRecordReader> iterator() {
			return Collections.emptyIterator();
		}

		private static IndexOutOfBoundsException noRow(final int row) {
			return new IndexOutOfBoundsException("No row " + row + " in an empty block");
		}

		@Override
		public boolean isNull(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public Object read(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public boolean readBoolean(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public int readInt(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public long readLong(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public double readDouble(final int row, final int column) {
			throw noRow(row);
		}

		@Override
		public float readFloat(final int row, final int column) {
			throw noRow(row);
		}
	}

}
