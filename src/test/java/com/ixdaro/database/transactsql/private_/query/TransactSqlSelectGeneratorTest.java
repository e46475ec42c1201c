/*
 * Builds a one-table schema in memory, turns a grouped and filtered query model into Transact-SQL
 * with TransactSqlSelectGenerator, and checks fragments of the text and the parameters it binds.
 * The schema, data version and table alias are made first because both the query fields and the
 * generator read them. The checks look for pieces and their order rather than the whole statement,
 * so the exact spacing of the output is free to change.
 */
package com.ixdaro.database.transactsql.private_.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.jdbc.query.JdbcExecutableQuery;
import com.ixdaro.database.sql.internal.query.model.ISqlExpressionProvider;
import com.ixdaro.database.sql.internal.query.model.SqlAggregatedField;
import com.ixdaro.database.sql.internal.query.model.SqlQuery;
import com.ixdaro.database.sql.internal.query.model.SqlQueryTableField;
import com.ixdaro.database.sql.internal.query.model.SqlSelectionField;
import com.ixdaro.database.sql.internal.query.model.SqlTable;
import com.ixdaro.database.sql.internal.query.resolution.SqlColumnReference;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataSchema;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.transactsql.internal.version.TransactSqlDataVersion;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.multiversion.impl.Epoch;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the SQL written by the {@link TransactSqlSelectGenerator} from the model of a query.
 */
public class TransactSqlSelectGeneratorTest {

	/**
	 * Makes a field of the trades table stored in a single column; the anonymous column only gives
	 * its name and reports itself as never nullable.
	 */
	private static SingleColumnFieldDescription field(final String name, final String column, final IFieldType type) {
		final IExternalColumn externalColumn = new IExternalColumn() {
			@Override
			public String getName() {
				return column;
			}

			@Override
			public boolean isNullable() {
				return false;
			}
		};
		return SingleColumnFieldDescription.builder()
				.tableName("trades")
				.name(name)
				.externalColumn(externalColumn)
				.type(type)
				.build();
	}

	@Test
	public void testSelectWithConditionAndGroupByTakesValuesAsParameters() {
		final SingleColumnFieldDescription desk = field("desk", "DESK", StandardTypes.STRING);
		final SingleColumnFieldDescription price = field("price", "PRICE", StandardTypes.DOUBLE);
		final SqlDataTable table = SqlDataTable.builder()
				.name("trades")
				.fields(List.<ISqlFieldDescription>of(desk, price))
				.externalTable(new NamedExternalTable("\"db\".\"dbo\".\"trades\"", "db", "dbo", "trades"))
				.build();
		final SqlDataSchema schema = SqlDataSchema.builder().tables(List.of(table)).build();
		// The data version maps the trades table to its quoted database, schema and table name,
		// the same text the FROM clause is checked for below.
		final TransactSqlDataVersion version = new TransactSqlDataVersion(
				null, schema, Epoch.INITIAL_EPOCH, Map.of("trades", "\"db\".\"dbo\".\"trades\""), null);
		// The alias is asked of the schema rather than made up, so the expected column references
		// below are built from its identifier.
		final SanitizedTableIdentifier alias =
				schema.getReferencedTableAlias(ReferencedTable.wrapSingleTable(table));

		final SqlQueryTableField deskField = SqlQueryTableField.of(table, alias, desk);
		final SqlQueryTableField priceField = SqlQueryTableField.of(table, alias, price);
		// Aggregation expression that wraps the SQL of its first field in SUM(...); the generator
		// writes that field as the quoted alias and column.
		final ISqlExpressionProvider sum = (fields, appender) ->
				appender.appendSql("SUM(" + appender.getSqlGenerator().toSql(fields.get(0)) + ")");
		final SanitizedColumnIdentifier deskAlias = new SanitizedColumnIdentifier("d");
		final SanitizedColumnIdentifier totalAlias = new SanitizedColumnIdentifier("total");
		// One selected column, desk as d, and one aggregate, total, grouped by desk, filtered on
		// desk equal to a text holding a quote, and capped at ten rows.
		final SqlQuery query = SqlQuery.builder()
				.selectFields(List.of(
						new SqlSelectionField(new SqlColumnReference(deskAlias), deskField, deskAlias),
						new SqlAggregatedField(
								new SqlColumnReference(totalAlias), StandardTypes.DOUBLE, List.of(priceField), sum, totalAlias)))
				.groupingFields(List.of(deskField))
				.baseTable(new SqlTable(table, alias))
				.condition(BaseConditions.equal(FieldPath.of("desk"), "it's"))
				.resultLimit(10)
				.build();

		final JdbcExecutableQuery sql =
				new TransactSqlSelectGenerator(version, "trades").generate(query, Map.of(), null);

		final String text = sql.getSql();
		// Transact-SQL caps rows with TOP right after SELECT, so the limit of 10 must appear
		// there.
		assertTrue(text.startsWith("SELECT TOP 10 "), text);
		assertTrue(text.contains("SUM(\"" + alias.getIdentifier() + "\".\"PRICE\")"), text);
		assertTrue(text.contains("FROM \"db\".\"dbo\".\"trades\""), text);
		assertTrue(text.contains(" WHERE "), text);
		// The filter must come before the grouping, and the grouping uses the same quoted alias
		// and column as the select list.
		assertTrue(text.indexOf(" WHERE ") < text.indexOf("GROUP BY \"" + alias.getIdentifier() + "\".\"DESK\""), text);
		// The text value is unsafe to inline, so it is bound as a parameter.
		assertFalse(text.contains("it's"), text);
		assertEquals(List.of("it's"), sql.getParameters());
	}
}
