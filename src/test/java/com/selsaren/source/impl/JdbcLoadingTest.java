package com.selsaren.source.impl;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.health.monitor.IHealthEventDispatcher;
import com.ixdaro.health.monitor.IHealthEventHandler;
import com.ixdaro.health.monitor.LoggingJdbcHealthEventHandler;
import com.ixdaro.health.monitor.impl.AJdbcHealthEvent;
import com.ixdaro.health.monitor.impl.JdbcFetchingDoneEvent;
import com.ixdaro.health.monitor.impl.JdbcFetchingFailureEvent;
import com.selsaren.desc.impl.StoreDescription;
import com.selsaren.msg.jdbc.IJdbcFetchingInfo;
import com.selsaren.msg.jdbc.impl.ArrayJDBCSource;
import com.selsaren.msg.jdbc.impl.JDBCSource;
import com.selsaren.store.Types;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.h2.jdbcx.JdbcDataSource;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Loads the results of the queries of JDBC sources over an in-memory database into a store: the columns of the
 * rows are matched to the fields of the store, their types are checked against those of the store, and each
 * fetching of a topic is told to the health event handlers.
 */
public class JdbcLoadingTest {

	/** The database, whose table TRADES holds the rows (1, 'a', 1.5) and (2, 'b', null) */
	private final JdbcDataSource database = new JdbcDataSource();

	/** The store that the rows are loaded into */
	private final RecordedDatastore store = new RecordedDatastore(StoreDescription.builder().withStoreName("Trades")
			.withField("id", "int").asKeyField()
			.withField("name", "string")
			.withField("price", "double")
			.build());

	/** The fetching events, as the project's logging handler receives them */
	private final List<AJdbcHealthEvent> events = new CopyOnWriteArrayList<>();

	private final IHealthEventHandler handler = new LoggingJdbcHealthEventHandler() {
		@Override
		public void onJdbcFetchingDone(JdbcFetchingDoneEvent event) {
			super.onJdbcFetchingDone(event);
			JdbcLoadingTest.this.events.add(event);
		}

		@Override
		public void onJdbcFetchingFailed(JdbcFetchingFailureEvent event) {
			super.onJdbcFetchingFailed(event);
			JdbcLoadingTest.this.events.add(event);
		}
	};

	@BeforeEach
	public void createDatabase() throws SQLException {
		this.database.setURL("jdbc:h2:mem:" + System.identityHashCode(this) + ";DB_CLOSE_DELAY=-1");
		try (Connection connection = this.database.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("CREATE TABLE TRADES (ID INT PRIMARY KEY, NAME VARCHAR(10), PRICE DOUBLE)");
			statement.execute("INSERT INTO TRADES VALUES (1, 'a', 1.5), (2, 'b', NULL)");
		}
		IHealthEventDispatcher.addEventHandler(this.handler);
	}

	@AfterEach
	public void dropDatabase() throws SQLException {
		IHealthEventDispatcher.removeEventHandler(this.handler);
		try (Connection connection = this.database.getConnection(); Statement statement = connection.createStatement()) {
			statement.execute("SHUTDOWN");
		}
	}

	@Test
	public void testFetchIntoAStore() {
		// The columns of the result are matched to the fields of the store by their names.
		final JDBCSource source = new JDBCSource("db", this.database, Map.of("Trades", "SELECT PRICE, NAME, ID FROM TRADES ORDER BY ID"));
		new Fetch<>(new JDBCMessageChannelFactory(source, this.store.datastore)).fetch(source);

		assertEquals(List.of("startTransactionFromBranch", "Trades [1, a, 1.5]", "Trades [2, b, null]", "commitTransaction"), this.store.calls);
		final IJdbcFetchingInfo info = ((JdbcFetchingDoneEvent) this.events.get(0)).getFetchingInfo();
		assertEquals(List.of("PRICE", "NAME", "ID"), List.copyOf(info.getColumns()));
		assertEquals(2, info.getTotalFetchedLineCount());
		assertEquals(2, info.getTotalPublishedRecords());
		assertEquals(1, this.events.size());
	}

	@Test
	public void testResultTypesAreCheckedAgainstTheStore() {
		final JDBCSource source = new JDBCSource("db", this.database, Map.of("trades", "SELECT * FROM TRADES"));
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

	@Test
	public void testABadQueryIsReportedAndRolledBack() {
		final Map<String, String> queries = new LinkedHashMap<>();
		queries.put("Trades", "SELECT ID, NAME, PRICE FROM TRADES ORDER BY ID");
		queries.put("Old", "SELECT ID, NAME, PRICE FROM OLD_TRADES");
		final ArrayJDBCSource source = new ArrayJDBCSource("db", this.database, queries);
		final Map<String, String> topicToStore = new LinkedHashMap<>();
		topicToStore.put("Trades", "Trades");
		topicToStore.put("Old", "Trades");
		final Fetch<String, Object[]> fetch = new Fetch<>(new ArrayJDBCMessageChannelFactory(source, this.store.datastore), topicToStore, null);

		assertThrows(IxdaRoRuntimeException.class, () -> fetch.fetch(source));
		// The rows of the first topic were added, then the transaction was rolled back.
		assertEquals(List.of("startTransactionFromBranch", "Trades [1, a, 1.5]", "Trades [2, b, null]", "rollbackTransaction"), this.store.calls);
		assertEquals(2, this.events.size());
		assertEquals("Trades", ((JdbcFetchingDoneEvent) this.events.get(0)).getFetchingInfo().getTopic());
		final JdbcFetchingFailureEvent failure = (JdbcFetchingFailureEvent) this.events.get(1);
		assertEquals("SELECT ID, NAME, PRICE FROM OLD_TRADES", failure.getFetchingInfo().getPreparedStatement());
		assertInstanceOf(SQLException.class, failure.getCause());
	}

}
