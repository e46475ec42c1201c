package com.selsaren.source.impl;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.msg.impl.JDBCTuplizer;
import com.selsaren.msg.impl.QfsResultSetRow;
import com.selsaren.msg.jdbc.impl.AJDBCSource;
import com.selsaren.msg.jdbc.impl.JDBCColumnParser;
import com.selsaren.source.IStoreMessage;
import com.selsaren.source.ITuplePublisher;
import com.selsaren.store.Types;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.sql.DataSource;
import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

import org.junit.jupiter.api.Test;

/**
 * Loads the result of a query of a JDBC source: the rows of the result set become tuples whose columns are
 * read at their positions in the rows, and the types of the result are checked against those of the store.
 */
public class JdbcLoadingTest {

	/** The source of the topic "trades", whose query gives the rows (1, 'a', 1.5) and (2, 'b', null) */
	private final AJDBCSource<QfsResultSetRow> source = new AJDBCSource<>("db", dataSource(), Map.of("trades", "SELECT")) {
		@Override
		protected QfsResultSetRow createRow(ResultSet resultSet, int columnCount) throws SQLException {
			return QfsResultSetRow.read(resultSet, columnCount);
		}
	};

	@Test
	public void testRowsAreTranslatedIntoTuples() {
		final JDBCTuplizer translator = new JDBCTuplizer();
		translator.setColumnCalculators(List.of(new JDBCColumnParser("price", 2), new JDBCColumnParser("id", 0)));
		final List<Object[]> published = new ArrayList<>();
		final StoreMessageChannel<String, QfsResultSetRow> channel = new StoreMessageChannel<>("trades", translator, new ITuplePublisher<>() {
			@Override
			public void publish(IStoreMessage<? extends String, ?> message, List<Object[]> tuples) {
				published.addAll(tuples);
			}

			@Override
			public Collection<String> getTargetStores() {
				return List.of("Trades");
			}
		});
		// An accumulating channel publishes the tuples of the message once, when it is sent.
		source.fetch(List.of(channel.accumulate()));

		assertEquals(2, published.size());
		assertArrayEquals(new Object[] { 1.5d, 1 }, published.get(0));
		assertArrayEquals(new Object[] { null, 2 }, published.get(1));
		assertEquals(Map.of(0, "ID", 1, "NAME", 2, "PRICE"), source.getColumnsMapping("trades"));
	}

	@Test
	public void testResultTypesAreCheckedAgainstTheStore() {
		final JDBCMessageChannelFactory factory = new JDBCMessageChannelFactory(source, null);
		final LinkedHashMap<String, Integer> store = new LinkedHashMap<>(Map.of("id", Types.TYPE_INT, "name", Types.TYPE_STRING, "price", Types.TYPE_INT));
		// The price of the result is a double, that of the store an int.
		final IxdaRoRuntimeException e = assertThrows(IxdaRoRuntimeException.class,
				() -> factory.validate(factory.jdbcFields("trades"), store, "trades", "Trades"));
		assertTrue(e.getMessage().startsWith("Type incompatible for field price"), e.getMessage());

		// Unless the type of the column is overridden; names match whatever their case.
		factory.setOverridingContentType("trades", "Price", Types.CONTENT_INT);
		assertDoesNotThrow(() -> factory.validate(factory.jdbcFields("trades"), store, "trades", "Trades"));
	}

	/** @return connections whose statements all give the same result, a filled {@link CachedRowSet} */
	private static DataSource dataSource() {
		final CachedRowSet rows;
		try {
			final RowSetMetaDataImpl metaData = new RowSetMetaDataImpl();
			metaData.setColumnCount(3);
			final String[] names = { "ID", "NAME", "PRICE" };
			final int[] types = { java.sql.Types.INTEGER, java.sql.Types.VARCHAR, java.sql.Types.DOUBLE };
			for (int i = 1; i <= 3; i++) {
				metaData.setColumnName(i, names[i - 1]);
				metaData.setColumnLabel(i, names[i - 1]);
				metaData.setColumnType(i, types[i - 1]);
			}
			rows = RowSetProvider.newFactory().createCachedRowSet();
			rows.setMetaData(metaData);
			final Object[][] values = { { 1, "a", 1.5d }, { 2, "b", null } };
			for (Object[] row : values) {
				// Inserted after the current row, the last one.
				rows.last();
				rows.moveToInsertRow();
				for (int i = 1; i <= 3; i++) {
					rows.updateObject(i, row[i - 1]);
				}
				rows.insertRow();
				rows.moveToCurrentRow();
			}
			rows.beforeFirst();
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
		final PreparedStatement statement = proxy(PreparedStatement.class, (method, args) -> {
			final CachedRowSet result = rows.createCopy();
			return "executeQuery".equals(method) ? result : "getMetaData".equals(method) ? result.getMetaData() : null;
		});
		final Connection connection = proxy(Connection.class, (method, args) -> "prepareStatement".equals(method) ? statement : null);
		return proxy(DataSource.class, (method, args) -> "getConnection".equals(method) ? connection : null);
	}

	/** A call of a method of a proxy */
	private interface Call {
		Object answer(String method, Object[] args) throws Exception;
	}

	private static <T> T proxy(Class<T> type, Call call) {
		return type.cast(Proxy.newProxyInstance(JdbcLoadingTest.class.getClassLoader(), new Class<?>[] { type },
				(proxy, method, args) -> call.answer(method.getName(), args)));
	}

}
