package com.selsaren.source.impl;

import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.IdentityTranslator;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.store.IDatastore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * {@link IStoreMessageChannelFactory} usage with {@link IJDBCSource}.
 * <p>
 * In the QFS framework, an {@link IJDBCSource} receives a {@link java.sql.ResultSet} from a JDBC
 * connection. The object passed from the ResultSet to all registered channels is an {@link Object} array.
 */
public class ArrayJDBCMessageChannelFactory extends AJDBCMessageChannelFactory<Object[]> {

	/**
	 * Constructor.
	 *
	 * @param source    {@link IJDBCSource} that provides data over time for the {@link IStoreMessageChannel} created by this.
	 * @param datastore {@link IDatastore} that hosts the store.
	 */
	public ArrayJDBCMessageChannelFactory(IJDBCSource<Object[]> source, IDatastore datastore) {
		// The source is expected to hand each row to the channels as an Object[].
		super(source, datastore);
	}

	@Override
	protected ITranslator<Object[], Object[], Object[]> createTranslator(List<IColumnCalculator<Object[]>> overridingColumns) {
		// The column calculators passed in are ignored. getTranslator below casts the result back
		// to IdentityTranslator, so this must keep returning that type.
		return new IdentityTranslator();
	}

	@Override
	protected List<IColumnCalculator<Object[]>> createColumnCalculators(TopicStore topicStore) {
		// No column calculators are built, so the createTranslator argument is always an empty
		// list here.
		return new ArrayList<>();
	}

	// No column calculators
	@Override
	protected IColumnCalculator<Object[]> getDefaultColumnCalculator(TopicStore topicStore, String columnName, int position) {
		// Throws for every column, because this factory builds no column calculators.
		throw new UnsupportedOperationException("Method not needed for this class");
	}

	@Override
	public ITranslator<Object[], Object[], Object[]> getTranslator(String topic, String storeName) {
		IdentityTranslator translator = (IdentityTranslator) super.getTranslator(topic, storeName);
		// Field names come from the datastore schema, not from the JDBC result set.
		List<String> fields = this.getSchemaMetadata().getStoreMetadata(storeName).getFieldNames();
		Map<String, Integer> sourceFields = new HashMap<>();
		// Each upper-cased store field name maps to its position, e.g. [id, Price] gives {ID=0,
		// PRICE=1}. Names that differ only by case collapse, and the later index wins.
		for (int i = 0; i < fields.size(); i++) {
			sourceFields.put(fields.get(i).toUpperCase(), i);
		}
		translator.setColumnIndex(sourceFields);
		return translator;
	}

	/**
	 * Accepts any topic and store pairing without checking columns.
	 */
	@Override
	protected void validate(String topic, String store) {
		// NOOP
	}

}
