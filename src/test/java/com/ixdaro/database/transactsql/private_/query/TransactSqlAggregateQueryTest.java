/*
 * Builds a two-table schema, trades joined to products through "product", and dictionarizes the
 * two grouped fields. It turns an aggregate query into SQL and parameters with extractSqlForTest,
 * without running a statement. The configuration is built inside LazyConnectionPool.create, so its
 * pool opens no connection although the URL names a SQL Server. The last test feeds a proxied
 * ResultSet into ResultSetToAggregateQueryResultConverter to check that rows of the same point
 * read in different chunks are merged. oneLine normalizes spacing before SQL is compared.
 */
package com.ixdaro.database.transactsql.private_.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.StoreField;
import com.ixdaro.database.api.schema.ITableJoin.FieldMapping;
import com.ixdaro.database.commons.internal.condition.ConstantCondition;
import com.ixdaro.database.commons.internal.condition.ImplementationCode;
import com.ixdaro.database.commons.internal.schema.DomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.schema.IDomainDictionaryTransaction;
import com.ixdaro.database.commons.internal.setting.CreationContext;
import com.ixdaro.database.internal.agg.AggregationUtil;
import com.ixdaro.database.internal.query.AggregateQuery;
import com.ixdaro.database.mssql.api.MsSqlDirectQuerySettings;
import com.ixdaro.database.sql.api.schema.SqlJoin;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcComputedQuery;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.sql.internal.schema.impl.SqlSchemaUpdater;
import com.ixdaro.database.transactsql.internal.LazyConnectionPool;
import com.ixdaro.database.transactsql.internal.TransactSqlConfiguration;
import com.ixdaro.database.transactsql.internal.TransactSqlDiscoverer;
import com.ixdaro.database.transactsql.internal.TransactSqlSupportedFeatures;
import com.ixdaro.database.transactsql.internal.version.TransactSqlDataVersion;
import com.ixdaro.database.transactsql.private_.TransactSqlExternalColumn;
import com.ixdaro.dic.provider.IDomainDictionaryProvider;
import com.microsoft.sqlserver.jdbc.SQLServerDataSource;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.multiversion.impl.Epoch;
import com.selsaren.store.Types;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.ResultSetMetaData;
import java.lang.reflect.Proxy;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetAdapter;
import com.ixdaro.database.sql.internal.jdbc.query.ResultSetToAggregateQueryResultConverter;
import com.ixdaro.database.internal.query.IAggregateCursor;
import com.ixdaro.database.transactsql.private_.jdbc.TransactSqlResultSetUtils;
import com.syvirel.biz.pivot.query.aggregates.impl.RetrievalResultTracker;
import java.sql.JDBCType;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the SQL that an aggregate query on a Transact-SQL database is turned into, from the query down
 * to the statement and its parameters, and the conversion of the rows of its result into aggregates.
 * No statement is run.
 */
public class TransactSqlAggregateQueryTest {

	/**
	 * Field names (desk) differ from column names (DESK), so the SQL shows which one is used
	 * where. Column names appear in expressions, field names in aliases.
	 */
	private static SingleColumnFieldDescription field(final String table, final String name, final String column,
			final JDBCType type, final boolean nullable) {
		// The JDBC type name serves as the type name; precision 9 and scale 0 make an INTEGER
		// column an int, since it has fewer than 10 digits.
		final ExternalFieldDescriptor descriptor = new ExternalFieldDescriptor(type, type.getName(), 9, 0, nullable);
		return SingleColumnFieldDescription.builder()
				.tableName(table)
				.name(name)
				.externalColumn(new TransactSqlExternalColumn(column, descriptor))
				.type(TransactSqlDiscoverer.matchTypeFromDescription(descriptor))
				.build();
	}

	/**
	 * The external table carries its fully quoted three-part name, which the FROM clause uses as
	 * it is.
	 */
	private static SqlDataTable table(final String name, final ISqlFieldDescription... fields) {
		return SqlDataTable.builder()
				.name(name)
				.fields(Arrays.asList(fields))
				.externalTable(new NamedExternalTable("\"db\".\"dbo\".\"" + name + "\"", "db", "dbo", name))
				.build();
	}

	/**
	 * Computes the query on trades joined to products, grouped by desk and product name. The grouped
	 * fields get their dictionaries as when the database is created.
	 */
	private static JdbcComputedQuery compute(final ICondition condition) {
		// The product name column is NA"ME, holding a double quote, to check that quoting doubles
		// it in identifiers.
		final SqlDataSchema schema = SqlDataSchema.builder()
				.tables(List.of(
						table("trades",
								field("trades", "desk", "DESK", JDBCType.NVARCHAR, true),
								field("trades", "productId", "PRODUCT_ID", JDBCType.INTEGER, false),
								field("trades", "quantity", "QUANTITY", JDBCType.INTEGER, false),
								field("trades", "price", "PRICE", JDBCType.DOUBLE, false)),
						table("products",
								field("products", "id", "ID", JDBCType.INTEGER, false),
								field("products", "name", "NA\"ME", JDBCType.NVARCHAR, false))))
				.joins(List.of(new SqlJoin("trades", "products", "product",
						Set.of(new FieldMapping("productId", "id")))))
				.build();
		// The dictionaries come from a fresh creation context, so no state is shared between calls
		// of compute.
		final IDomainDictionaryProvider dictionaries =
				CreationContext.builder().build().getDictionaryProvider().getOrCreateDictionaryDomain("DATABASE-mssql");
		final IDomainDictionaryTransaction transaction =
				new DomainDictionaryTransaction(dictionaries.getOrCreateTransaction(), dictionaries.getDomainKey());
		// Both grouped fields are dictionarized and the transaction is committed before the schema
		// is frozen into the data version.
		final SqlSchemaUpdater updater = new SqlSchemaUpdater(schema, transaction);
		updater.dictionarizeField(StoreField.from(schema.getTables().get("trades").getField("desk")));
		updater.dictionarizeField(StoreField.from(schema.getTables().get("products").getField("name")));
		transaction.commit();

		// The URL comes from the system property directquery.mssql.url, with localhost:1433 as
		// default; no connection is opened because the pool is lazy.
		final SQLServerDataSource dataSource = new SQLServerDataSource();
		dataSource.setURL(System.getProperty("directquery.mssql.url", "jdbc:sqlserver://localhost:1433"));
		// The lazy pool settings are in effect only while this constructor runs, since create
		// clears the property afterwards.
		final TransactSqlConfiguration configuration = LazyConnectionPool.create(() -> new TransactSqlConfiguration(
				dataSource, "mssql", MsSqlDirectQuerySettings.createSettingsFromLegacy(),
				TransactSqlSupportedFeatures.builder().build()));
		// The configuration and its pool are closed once the SQL is extracted; the returned query
		// is used after that.
		try (configuration) {
			// Maps each table name to its quoted external name, matching the names the tables were
			// built with.
			final TransactSqlDataVersion version = new TransactSqlDataVersion(configuration, updater.freeze(),
					Epoch.INITIAL_EPOCH,
					Map.of("trades", "\"db\".\"dbo\".\"trades\"", "products", "\"db\".\"dbo\".\"products\""),
					dictionaries);
			// The alias "product name" has a space that does not survive into SQL: the alias
			// becomes product_name_1, keeping only letters, digits and underscores.
			final AggregateQuery query = AggregateQuery.builder()
					.baseTable("trades")
					.condition(condition)
					.aggregations(List.of(
							AggregationUtil.createAggregation("price.SUM", List.of(FieldPath.of("price")), Types.TYPE_DOUBLE, "SUM"),
							AggregationUtil.count()))
					.groupByFields(List.of(
							AliasedField.fromFieldName("desk"),
							AliasedField.create("product name", FieldPath.of("product", "name"))))
					.build();
			return new TransactSqlAggregateQueryRunner(version, query, Map.of()).extractSqlForTest(null);
		}
	}

	/** Puts the SQL on one line, without the spaces that the formatter adds inside parentheses. */
	private static String oneLine(final JdbcExecutableQuery query) {
		// Whitespace runs become one space first, so the spaces left inside parentheses are single
		// and the two later replacements remove them.
		return query.getSql().replaceAll("\\s+", " ").replaceAll("\\( ", "(").replaceAll(" \\)", ")");
	}

	@Test
	public void testJoinWithInAndContainsConditionsTakesValuesAsParameters() {
		// Combines an IN on the nullable desk with a case-insensitive contains on the product name
		// reached through the join.
		final ICondition condition = BaseConditions.and(
				BaseConditions.in(FieldPath.of("desk"), List.of("EQ", "FX")),
				new ConstantCondition(List.of(FieldPath.of("product", "name")), new ICondition[0], "Bond",
						ImplementationCode.CONTAINS_IGNORE_CASE));

		final JdbcExecutableQuery query = compute(condition).getQuery();

		final String sql = oneLine(query);
		// Each select alias is the field alias, an underscore and the column position (desk_0 ...
		// contributors_COUNT_3). The join target is aliased products_product, and SUM wraps
		// COALESCE with 0.0 so nulls add nothing.
		assertTrue(sql.startsWith("SELECT \"trades\".\"DESK\" AS \"desk_0\", \"products_product\".\"NA\"\"ME\" AS \"product_name_1\", "
				+ "SUM(COALESCE(\"trades\".\"PRICE\", 0.0)) AS \"price_SUM_2\", COUNT(*) AS \"contributors_COUNT_3\" "
				+ "FROM \"db\".\"dbo\".\"trades\" AS \"trades\" LEFT OUTER JOIN \"db\".\"dbo\".\"products\" AS \"products_product\" "
				+ "ON (\"trades\".\"PRODUCT_ID\" = \"products_product\".\"ID\") WHERE "), sql);
		// Identifiers are quoted, their quotes doubled; aliases keep letters, digits and underscores.
		// The nullable desk and the field reached through the join may be null: null never matches.
		assertTrue(sql.contains("((\"trades\".\"DESK\" IN (?, ?)) AND \"trades\".\"DESK\" IS NOT NULL)"), sql);
		// CONTAINS_IGNORE_CASE becomes LIKE with both sides upper-cased. The name column is not
		// nullable, yet the IS NOT NULL guard still appears because the field is reached through
		// the LEFT OUTER JOIN.
		assertTrue(sql.contains("((UPPER(\"products_product\".\"NA\"\"ME\") LIKE UPPER(?)) AND \"products_product\".\"NA\"\"ME\" IS NOT NULL)"), sql);
		// Every grouped field is repeated in GROUP BY by its column expression, not its alias.
		assertTrue(sql.endsWith(" GROUP BY \"trades\".\"DESK\", \"products_product\".\"NA\"\"ME\""), sql);
		// The IN values come first but in no asserted order, hence the set comparison; the
		// contains value follows at index 2.
		assertEquals(Set.of("EQ", "FX"), Set.copyOf(query.getParameters().subList(0, 2)));
		// The contains value is wrapped in percent signs for LIKE: "Bond" becomes "%Bond%".
		assertEquals("%Bond%", query.getParameters().get(2));
	}

	@Test
	public void testNullAndEmptyValueListsInConditions() {
		// Three alternatives: an IN list holding a null, an empty IN list, and a negated equality
		// on a non-null field.
		final ICondition condition = BaseConditions.or(
				BaseConditions.in(FieldPath.of("desk"), Arrays.asList(null, "EQ")),
				BaseConditions.in(FieldPath.of("productId"), List.of()),
				BaseConditions.not(BaseConditions.equal(FieldPath.of("quantity"), 3)));

		final JdbcExecutableQuery query = compute(condition).getQuery();

		// A null among the values matches the nulls, an empty list matches nothing, and a field that is
		// never null is compared as it is.
		assertTrue(oneLine(query).contains(" WHERE ((\"trades\".\"DESK\" IN (?) OR \"trades\".\"DESK\" IS NULL)"
				+ " OR (1 = 0) OR NOT (\"trades\".\"QUANTITY\" = ?)) GROUP BY "), oneLine(query));
		// The null is dropped from the parameters because it becomes IS NULL; the empty list adds
		// none, leaving "EQ" then 3.
		assertEquals(List.of("EQ", 3), query.getParameters());
	}

	/** A result set of the given rows, whose columns are those of the query. */
	private static ResultSet resultSet(final Object[]... rows) {
		// The column names repeat the aliases of the computed query, so the converter can match
		// result columns to the query's model.
		final String[] names = {"desk_0", "product_name_1", "price_SUM_2", "contributors_COUNT_3"};
		final JDBCType[] types = {JDBCType.NVARCHAR, JDBCType.NVARCHAR, JDBCType.DOUBLE, JDBCType.BIGINT};
		final ResultSetMetaData metaData = (ResultSetMetaData) Proxy.newProxyInstance(
				ResultSetMetaData.class.getClassLoader(), new Class<?>[] {ResultSetMetaData.class},
				(proxy, method, args) -> switch (method.getName()) {
					case "getColumnCount" -> names.length;
					case "getColumnName", "getColumnLabel" -> names[(Integer) args[0] - 1];
					// getColumnType must return a java.sql.Types code, which is the vendor type
					// number of the JDBCType.
					case "getColumnType" -> types[(Integer) args[0] - 1].getVendorTypeNumber();
					case "getColumnTypeName" -> types[(Integer) args[0] - 1].getName().toLowerCase();
					// Every column reports precision 19 and scale 0, and all are nullable.
					case "getPrecision" -> 19;
					case "getScale" -> 0;
					case "isNullable" -> ResultSetMetaData.columnNullable;
					default -> throw new UnsupportedOperationException(method.getName());
				});
		// The row cursor starts at -1 and next increments before comparing. With 3 rows it answers
		// true for 0, 1 and 2 and false at 3.
		final int[] row = {-1};
		// Holds the last value read, so wasNull reports on it as JDBC requires.
		final Object[] last = {null};
		return (ResultSet) Proxy.newProxyInstance(
				ResultSet.class.getClassLoader(), new Class<?>[] {ResultSet.class},
				(proxy, method, args) -> {
					switch (method.getName()) {
						case "getMetaData":
							return metaData;
						case "next":
							return ++row[0] < rows.length;
						case "wasNull":
							return last[0] == null;
						case "getString":
						case "getObject":
						case "getDouble":
						case "getLong":
							last[0] = rows[row[0]][(Integer) args[0] - 1];
							// Object getters such as getString return null as it is, while
							// primitive getters must return a 0 of their own type, as JDBC does
							// for SQL NULL.
							if (last[0] != null || !method.getReturnType().isPrimitive()) {
								return last[0];
							}
							return method.getReturnType() == double.class ? (Object) 0d : (Object) 0L;
						default:
							throw new UnsupportedOperationException(method.getName());
					}
				});
	}

	@Test
	public void testRowsOfTheSamePointAreAggregatedAcrossChunks() throws SQLException {
		// The always-true condition leaves no WHERE clause to affect the result model.
		final JdbcComputedQuery computed = compute(BaseConditions.TRUE);
		// Chunks hold 2 rows, as the later comment relies on. Every point maps to partition 0, and
		// the adapter reads columns through the Transact-SQL readers.
		final ResultSetToAggregateQueryResultConverter converter = new ResultSetToAggregateQueryResultConverter(
				computed.getResultModel(), 2, RetrievalResultTracker::withoutLimits, point -> 0,
				rs -> new ResultSetAdapter(rs, TransactSqlResultSetUtils::getResultSetReaderFromIndexes));

		// Rows 1 and 3 share the point EQ/Bond; row 2 has a null desk and forms a point of its
		// own.
		converter.appendResultSet(resultSet(
				new Object[] {"EQ", "Bond", 10d, 2L},
				new Object[] {null, "Bond", 5d, 1L},
				new Object[] {"EQ", "Bond", 2.5d, 1L}));

		final Map<List<Object>, List<Object>> aggregates = new HashMap<>();
		// Partition 0 holds every point, since the partition function always returns 0.
		for (final IAggregateCursor.IAggregatedPointReader reader : converter.getResultsByPartition().get(0).createCursor()) {
			aggregates.put(Arrays.asList(reader.getPointReader().read(0), reader.getPointReader().read(1)),
					List.of(reader.getAggregateReader().read(0), reader.getAggregateReader().read(1)));
		}
		// The third row, read in the second chunk, adds to the point of the first; a null desk stays null.
		assertEquals(Map.of(List.of("EQ", "Bond"), List.of(12.5d, 3L), Arrays.asList(null, "Bond"), List.of(5d, 1L)),
				aggregates);
	}
}
