/*
 * Converts the cursor's current record into a map from field name to value, reading every field of
 * the record's format in order. The MappedTupleFactory is built from the first cursor's field
 * names and reused for every later row.
 */
package com.selsaren.store.query.impl;

import com.selsaren.store.query.ICursor;
import com.selsaren.store.query.ICursorConverter;
import com.selsaren.store.record.IRecordFormat;
import com.selsaren.store.record.IRecordReader;
import com.syvirel.fwk.util.impl.MappedTuple;
import com.syvirel.fwk.util.impl.MappedTupleFactory;

import java.util.Map;

/**
 * Converter that produces a Map for each record.
 * <p>
 * Use a {@link MappedTupleFactory} to create Map instances.
 *
 *
 */
public class MapCursorConverter implements ICursorConverter<Map<String, Object>> {

	protected MappedTupleFactory factory;

	@Override
	public Map<String, Object> mapRow(ICursor cursor) {
		// The factory is created only once, so later cursors are expected to share the first
		// cursor's field names.
		if (factory == null) {
			factory = new MappedTupleFactory(cursor.getRecordFormat().getFieldNames());
		}
		final MappedTuple tuple = factory.create();
		final IRecordReader reader = cursor.getRecord();
		final IRecordFormat format = reader.getFormat();
		for (int i = 0; i < format.getFieldCount(); i++) {
			final String name = format.getFieldName(i);
			final Object value = reader.read(i);
			tuple.put(name, value);
		}
		return tuple;
	}

}
