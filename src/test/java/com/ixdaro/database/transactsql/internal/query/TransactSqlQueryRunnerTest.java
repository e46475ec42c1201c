package com.ixdaro.database.transactsql.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.internal.schema.InternalAggregateTable;
import com.ixdaro.database.internal.schema.impl.InternalMeasureMapping;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaUpdater;
import com.ixdaro.database.transactsql.internal.H2Trades;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlDiscoverer;
import com.ixdaro.database.transactsql.internal.version.TransactSqlVersionAccessor;
import com.ixdaro.database.transactsql.private_.query.TransactSqlAggregateQueryRunner;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.Types;
import com.selsaren.store.query.ICursor;
import com.selsaren.store.record.IRecordReader;

import io.vallarel.directquery.mssql.MsSqlPlugin;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import sqlserver.H2SqlServerDataSource;

/**
 * Runs queries through the query runner of a schema discovered on the stand-in for SQL Server.
 */
public class TransactSqlQueryRunnerTest {

	/** The sum of the quantities and the count of the trades, by the given fields. */
	private static AggregateQuery quantity(final AliasedField... groupByFields) {
		return AggregateQuery.builder()
				.baseTable("TRADES")
				.aggregations(List.of(
						AggregationUtil.createAggregation("QUANTITY.SUM", List.of(FieldPath.of("QUANTITY")), Types.TYPE_LONG, "SUM"),
						AggregationUtil.count()))
				.groupByFields(List.of(groupByFields))
				.build();
	}

	/** The given aggregation of the prices and the count of the trades, by the given fields. */
	private static AggregateQuery price(final String function, final AliasedField... groupByFields) {
		return AggregateQuery.builder()
				.baseTable("TRADES")
				.aggregations(List.of(
						AggregationUtil.createAggregation("PRICE." + function, List.of(FieldPath.of("PRICE")), Types.TYPE_DOUBLE, function),
						AggregationUtil.count()))
				.groupByFields(List.of(groupByFields))
				.build();
	}

	/** @return the rows that the SQL sent for the query gives on a new database of trades, each its first columns */
	private static Set<List<Object>> runSql(final String name, final AggregateQuery query, final int columns)
			throws SQLException {
		try (TransactSqlConfiguration configuration = H2Trades.connect(name);
				Connection connection = new H2SqlServerDataSource("jdbc:h2:mem:" + name).getConnection();
				Statement statement = connection.createStatement();
				ResultSet result = statement.executeQuery(((TransactSqlAggregateQueryRunner) runner(configuration, name, false)
						.aggregateQuery(query)).extractSqlForTest(null).getQuery().getSql())) {
			final Set<List<Object>> rows = new HashSet<>();
			while (result.next()) {
				final List<Object> row = new ArrayList<>();
				for (int c = 1; c <= columns; c++) {
					// H2 gives the counts as longs, the other numbers as decimals.
					final Object value = result.getObject(c);
					row.add(value instanceof BigDecimal ? ((BigDecimal) value).doubleValue() : value);
				}
				rows.add(row);
			}
			return rows;
		}
	}

	/**
	 * Discovers the trades and the table of their quantities by desk, declared as an aggregate table
	 * of the trades when asked, with the desks dictionarized, and gives the query runner of the schema.
	 */
	private static TransactSqlQueryRunner runner(final TransactSqlConfiguration configuration, final String name,
			final boolean aggregateTable) {
		final TransactSqlDiscoverer discoverer = new TransactSqlDiscoverer(configuration);
		final CreationContext context = CreationContext.builder().build();
		final IDomainDictionaryProvider dictionaries =
				context.getDictionaryProvider().getOrCreateDictionaryDomain("DATABASE-" + name);
		final IDomainDictionaryTransaction transaction =
				new DomainDictionaryTransaction(dictionaries.getOrCreateTransaction(), dictionaries.getDomainKey());
		final SqlSchemaUpdater updater = new SqlSchemaUpdater(SqlDataSchema.builder().build(), transaction);
		for (final String table : List.of("TRADES", "TRADES_BY_DESK")) {
			updater.addTable(discoverer.fromTableId(new SqlTableId(name.toUpperCase(), "PUBLIC", table)));
			updater.dictionarizeField(StoreField.from(updater.getCurrentSchema().getTables().get(table).getField("DESK")));
		}
		if (aggregateTable) {
			updater.addAggregateTable(InternalAggregateTable.builder()
					.tableName("TRADES_BY_DESK")
					.originBaseTableName("TRADES")
					.groupByFields(Map.of(FieldPath.of("DESK"), FieldPath.of("DESK")))
					.measureMappings(List.of(
							InternalMeasureMapping.agg("SUM", List.of(FieldPath.of("QUANTITY")), List.of(FieldPath.of("QUANTITY"))),
							InternalMeasureMapping.count(FieldPath.of("CONTRIBUTORS"))))
					.build());
		}
		transaction.commit();
		return new TransactSqlVersionAccessor(configuration, updater.freeze(), context, dictionaries)
				.getMasterHead().getQueryRunner();
	}

	/** @return the rows of the result of the query, each its point followed by its aggregates */
	private static Set<List<Object>> run(final TransactSqlQueryRunner runner, final AggregateQuery query) {
		final Set<List<Object>> rows = new HashSet<>();
		for (final IAggregateCursor.IAggregatedPointReader reader : runner.aggregateQuery(query).run().createCursor()) {
			final List<Object> row = new ArrayList<>();
			for (int i = 0; i < query.getGroupByFields().size(); i++) {
				row.add(reader.getPointReader().read(i));
			}
			row.add(reader.getAggregateReader().read(0));
			row.add(reader.getAggregateReader().read(1));
			rows.add(row);
		}
		return rows;
	}

	@Test
	public void testListAndAggregateQueriesOnTheStandInForSqlServer() {
		try (TransactSqlConfiguration configuration = H2Trades.connect("queries")) {
			final TransactSqlQueryRunner runner = runner(configuration, "queries", false);
			final List<List<Object>> rows = new ArrayList<>();
			final ICursor cursor = runner.listQuery(ListQuery.builder()
					.baseTable("TRADES")
					.condition(BaseConditions.equal(FieldPath.of("DESK"), "EQ"))
					.fields(List.of(AliasedField.fromFieldName("ID"), AliasedField.fromFieldName("PRICE")))
					.build()).run();
			for (final IRecordReader record : cursor) {
				rows.add(Arrays.asList(record.read(0), record.read(1)));
			}
			assertEquals(Set.of(List.of(1, 2.5), Arrays.asList(2, null)), Set.copyOf(rows));
			assertEquals(Set.of(List.of("EQ", 15L, 2L), List.of("FX", 7L, 1L)),
					run(runner, quantity(AliasedField.fromFieldName("DESK"))));
		}
	}

	@Test
	public void testVarianceAndAverageReadOnlyThePricesThatAreNotNull() throws SQLException {
		// The prices 2.5, null and 1.0: two of them, their sum, and their squared deviations from 1.75.
		assertEquals(Set.of(List.of(2L, 3.5, 1.125)), runSql("variance", price("POP_VAR"), 3));
		// The desk EQ has the prices 2.5 and null: their sum and the count of the one that is not null.
		assertEquals(Set.of(List.of("EQ", 2.5, 1L), List.of("FX", 1.0, 1L)),
				runSql("average", price("AVG", AliasedField.fromFieldName("DESK")), 3));
	}

	@Test
	public void testAggregateTableServesTheQueriesOfItsAggregations() {
		// The plug-in registers the re-aggregations of the aggregations, past its licence check.
		MsSqlPlugin.INSTANCE.doSetup();
		try (TransactSqlConfiguration configuration = H2Trades.connect("aggregates")) {
			final TransactSqlQueryRunner runner = runner(configuration, "aggregates", true);
			final AggregateQuery total = quantity();
			final String sql = ((TransactSqlAggregateQueryRunner) runner.aggregateQuery(total))
					.extractSqlForTest(null).getQuery().getSql().replaceAll("\\s+", " ").trim();
			// The columns of the aggregate table are summed, the count of the trades too.
			assertEquals("SELECT SUM(COALESCE(\"TRADES_BY_DESK\".\"QUANTITY\", 0)) AS \"QUANTITY_SUM_0\", "
					+ "SUM(COALESCE(\"TRADES_BY_DESK\".\"CONTRIBUTORS\", 0)) AS \"contributors_COUNT_1\" "
					+ "FROM \"AGGREGATES\".\"PUBLIC\".\"TRADES_BY_DESK\" AS \"TRADES_BY_DESK\"", sql);
			assertEquals(Set.of(List.of(22L, 3L)), run(runner, total));
		}
	}
}
