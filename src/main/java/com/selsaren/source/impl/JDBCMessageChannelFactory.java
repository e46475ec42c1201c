package com.selsaren.source.impl;

import com.ixdaro.annotations.DeprecatedApi;
import com.selsaren.msg.IColumnCalculator;
import com.selsaren.msg.ITranslator;
import com.selsaren.msg.impl.JDBCTuplizer;
import com.selsaren.msg.impl.QfsResultSetRow;
import com.selsaren.msg.jdbc.IJDBCSource;
import com.selsaren.msg.jdbc.impl.JDBCColumnParser;
import com.selsaren.store.IDatastore;

import java.util.LinkedHashMap;
import java.util.List;

/**
 * {@link IStoreMessageChannelFactory} usage with {@link IJDBCSource}.
 * <p>
 * In the QFS framework, an {@link IJDBCSource} receives a {@link java.sql.ResultSet} from an JDBC
 * connection. The object passed from the ResultSet to all registered channels is a {@link QfsResultSetRow}.
 * <p>
 * This class is tailored around the {@link QfsResultSetRow} and provides a Default {@link ITranslator} instance
 * which transforms a {@link QfsResultSetRow} into an array.
 */
public class JDBCMessageChannelFactory extends AJDBCMessageChannelFactory<QfsResultSetRow> {

	@Deprecated(since = "6.0.4", forRemoval = true)
	@DeprecatedApi(
			forRemoval = "6.1.0",
			rationale = "Unused internally."
	)
	protected static final int NO_ENTRY_VALUE = -1;

	/**
	 * Constructor.
	 *
	 * @param source    {@link IJDBCSource} that provides data over time for the {@link IStoreMessageChannel} created by this.
	 * @param datastore {@link IDatastore} that hosts the store.
	 */
	public JDBCMessageChannelFactory(IJDBCSource<QfsResultSetRow> source, IDatastore datastore) {
		super(source, datastore);
	}

	@Override
	protected ITranslator<QfsResultSetRow, Object[], QfsResultSetRow> createTranslator(List<IColumnCalculator<QfsResultSetRow>> columnCalculators) {
		// The tuplizer's output order follows the order of the calculators passed in.
		final JDBCTuplizer jdbcTuplizer = new JDBCTuplizer();
		jdbcTuplizer.setColumnCalculators(columnCalculators);
		return jdbcTuplizer;
	}

	@Override
	protected void validate(String topic, String store) {
		// Source columns come from the JDBC source for the topic. Store columns come from the
		// store's record format. Both are name-to-position maps in declaration order.
		LinkedHashMap<String, Integer> sourceFields = jdbcFields(topic);
		LinkedHashMap<String, Integer> storeFields = storeFields(getTransactionalWriter().getMetadata().getStoreMetadata(store).getStoreFormat().getRecordFormat());
		// The overloaded validate compares the two field maps for this topic and store.
		validate(sourceFields, storeFields, topic, store);
	}

	@Override
	protected IColumnCalculator<QfsResultSetRow> getDefaultColumnCalculator(TopicStore topicStore, String columnName, int position) {
		// The position is the column's index in the source row, not in the store.
		return new JDBCColumnParser(columnName, position);
	}

}
