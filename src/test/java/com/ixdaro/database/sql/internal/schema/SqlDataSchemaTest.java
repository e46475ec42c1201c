/*
 * Builds a schema where the types table is reached both through products (join "product", then
 * "type") and directly from trades (join "product_type"), and checks the SQL alias of each
 * referenced table. The helper resolves a join path from the trades base table and reads the
 * identifier of its alias.
 */
package com.ixdaro.database.sql.internal.schema;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import com.ixdaro.database.api.schema.ITableJoin.FieldMapping;
import com.ixdaro.database.api.schema.JoinPath;
import com.ixdaro.database.commons.internal.query.resolution.ReferencedTable;
import com.ixdaro.database.sql.api.schema.SqlJoin;

import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Tests the aliases under which the tables referenced from a query are written in SQL.
 */
public class SqlDataSchemaTest {

	@Test
	public void testTablesReachedThroughDifferentJoinsGetDifferentAliases() {
		final Set<FieldMapping> mapping = Set.of(new FieldMapping("id", "id"));
		final SqlDataSchema schema = SqlDataSchema.builder()
				.joins(List.of(
						new SqlJoin("trades", "products", "product", mapping),
						new SqlJoin("products", "types", "type", mapping),
						new SqlJoin("trades", "types", "product_type", mapping)))
				.build();

		final String throughProduct = alias(schema, JoinPath.of("product", "type"));
		final String direct = alias(schema, JoinPath.of("product_type"));

		// Joining the join names of the path with underscores would name both
		// "types_product_type", so the two paths must still get distinct aliases.
		assertNotEquals(throughProduct, direct);
		// Names without underscores, and the base table alone, keep their plain alias.
		assertEquals("types_product_type", throughProduct);
		// A one-step path gives the target table name, an underscore and the join name: "products"
		// + "_" + "product".
		assertEquals("products_product", alias(schema, JoinPath.of("product")));
		// The empty path is the base table itself, aliased by its bare name.
		assertEquals("trades", alias(schema, JoinPath.empty()));
	}

	private static String alias(final SqlDataSchema schema, final JoinPath path) {
		return schema.getReferencedTableAlias(ReferencedTable.fromSchema(schema, "trades", path)).getIdentifier();
	}
}
