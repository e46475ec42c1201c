/*
 * Builds a resolver over a one-table schema and the description of an aggregate table of trades
 * held in db.dbo.trades_agg. It then checks the table name that toAggregateTable gives when no
 * name is passed and when one is.
 */
package io.vallarel.directquery.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.ixdaro.database.api.schema.DataTable;
import com.ixdaro.database.api.schema.DataTableField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.composite.internal.CompositeDatabaseSchemaEntityResolver;
import com.ixdaro.store.structure.impl.DatastoreSchema;
import com.ixdaro.type.FieldType;

import io.vallarel.api.directquery.ExternalTableId;
import io.vallarel.api.directquery.impl.AggregateTableDescription;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the table that an aggregate table built from its description is held in.
 */
public class AggregateTableUtilsTest {

	@Test
	public void testTableOfAnUnnamedAggregateTableIsTheOneOfItsDescription() {
		// One table trades, keyed on a nullable int id, with every other part of the schema empty.
		final DatabaseEntityResolver<?, ?> trades = new DatabaseEntityResolver<>(new DatastoreSchema<>(
				List.of(new DataTable("trades", List.of("id"),
						List.of(new DataTableField("id", "trades", FieldType.nullableInt(), false)))),
				List.of(), DatabaseId.from("test"), Map.of(), Map.of()));
		// The same resolver serves as both parts of the composite.
		final CompositeDatabaseSchemaEntityResolver resolver =
				new CompositeDatabaseSchemaEntityResolver(DatabaseId.from("test"), trades, trades);
		// Only the base table and table id are set; grouping fields, measures and filters keep
		// their empty defaults.
		final AggregateTableDescription description = AggregateTableDescription.builder()
				.originBaseTableName("trades")
				.tableId(new ExternalTableId("db", "dbo", "trades_agg"))
				.build();

		// Without a name, as for the SQL that creates the table, it is the table of the table id.
		assertEquals("trades_agg", AggregateTableUtils.toAggregateTable(description, null, resolver).getTableName());
		// With the name agg, the table is the one that tableName derives from agg, not trades_agg.
		assertEquals(AggregateTableUtils.tableName("agg"),
				AggregateTableUtils.toAggregateTable(description, "agg", resolver).getTableName());
	}
}
