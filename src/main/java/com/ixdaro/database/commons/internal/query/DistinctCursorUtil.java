package com.ixdaro.database.commons.internal.query;

import com.selsaren.dic.IDictionary;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.impl.RecordArrayCursor;
import com.selsaren.store.record.IRecord;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/** Utilities turning the rows of a cursor into distinct rows. */
public final class DistinctCursorUtil {

	private DistinctCursorUtil() {}

	/**
	 * Reads all the rows of a cursor and returns a cursor over its distinct rows, in the order of
	 * their first occurrence. A dictionarized field with a dictionary is read as the value at its
	 * position. The returned cursor does not read the given one, which may be closed.
	 *
	 * @param cursor the cursor
	 * @param dictionaries the dictionary of each field, null for a plain field
	 * @return the cursor over the distinct rows
	 */
	public static ICursor toDistinctRecordCursor(final ICursor cursor, final List<IDictionary<?>> dictionaries) {
		final ICursor plainCursor = new DictionarizedToPlainCursorAdapter(
				cursor,
				fieldId -> fieldId < dictionaries.size() ? dictionaries.get(fieldId) : null);
		final Set<List<Object>> rows = new LinkedHashSet<>();
		while (plainCursor.next()) {
			final IRecordReader record = plainCursor.getRecord();
			rows.add(Arrays.asList(record.toTuple()));
		}
		final IRecordFormat format = plainCursor.getRecordFormat();
		final IRecord[] records = rows.stream()
				.map(row -> format.newRecord(row.toArray()))
				.toArray(IRecord[]::new);
		return new RecordArrayCursor(format, records);
	}
}
