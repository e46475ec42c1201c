/*
 * Builds list queries through a compiler over a one-table schema, then reads them back either from
 * the query itself or from a list runner turned into a unified query. The compiler's compileQuery
 * throws, so each test stays on the building steps. Building goes forTable, a condition choice,
 * the fields, an optional limit, then toQuery; an unknown table or field fails before toQuery,
 * while the alias lists are refused by the time toQuery returns.
 */
package com.ixdaro.database.commons.internal.query;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.query.IPreparedListQuery;
import com.ixdaro.database.api.query.ListQuery;
import com.ixdaro.database.api.schema.DataTable;
import com.ixdaro.database.api.schema.DataTableField;
import com.ixdaro.database.api.schema.DatabaseEntityResolver;
import com.ixdaro.database.api.schema.DatabaseId;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.api.schema.IDatabaseSchema;
import com.ixdaro.database.api.schema.ITableJoin;
import com.ixdaro.database.commons.internal.query.resolution.UnifiedApiQuery;
import com.ixdaro.database.commons.internal.query.runner.ListRunnableQuery;
import com.ixdaro.database.internal.query.DatabaseQueryValidator.InvalidDatabaseQueryException;
import com.ixdaro.type.FieldType;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/** Tests the building of a {@link ListQuery} and how the runners read it back. */
public class ListQueryBuildingTest {

	/** A schema with a single table "trades" of fields "id" and "desk". */
	private static final IDatabaseSchema SCHEMA = new IDatabaseSchema() {

		// The fields are declared id then desk, the order that selectingAllTableFields reproduces.
		private final DataTable trades = new DataTable(
				"trades",
				List.of("id"),
				List.of(
						new DataTableField("id", "trades", FieldType.nullableInt(), false),
						new DataTableField("desk", "trades", FieldType.nullableString(), true)));

		@Override
		public Map<String, ? extends IDataTable> getTables() {
			// The map holds only trades, so any other table name is unknown.
			return Map.of("trades", this.trades);
		}

		@Override
		public Collection<? extends ITableJoin> getJoins() {
			// With no joins, only the fields of trades itself can be reached.
			return List.of();
		}

		@Override
		public DatabaseId getDatabaseId() {
			return DatabaseId.from("test");
		}

		@Override
		public boolean hasExternalTable() {
			return false;
		}
	};

	/**
	 * Each call builds a new compiler over SCHEMA; compileQuery throws AssertionError so that any
	 * test reaching compilation fails.
	 */
	private static AListQueryCompiler compiler() {
		return new AListQueryCompiler(new DatabaseEntityResolver<>(SCHEMA)) {
			@Override
			protected IPreparedListQuery compileQuery(final ListQuery query) {
				throw new AssertionError("Not compiled in these tests");
			}
		};
	}

	@Test
	public void testBuiltQueryIsRunWithItsConditionFieldsAndLimit() {
		final ICondition condition = BaseConditions.equal(FieldPath.of("desk"), "EQ");
		// The builder records the table, the condition, two fields and a limit of 10 in the
		// ListQuery.
		final ListQuery query = compiler()
				.forTable("trades")
				.withCondition(condition)
				.withFields(List.of(FieldPath.of("id"), FieldPath.of("desk")))
				.withResultsLimit(10)
				.toQuery();

		// Only toUnifiedApiQuery is called on the runner, to read back what the builder stored.
		final UnifiedApiQuery unified =
				new ListRunnableQuery(query, Map.of(), false, null).toUnifiedApiQuery();
		assertEquals("trades", unified.getBaseTableName());
		assertEquals(condition, unified.getCondition());
		assertEquals(10, unified.getResultsLimit());
		// Plain paths get aliases made from their positions
		assertEquals(
				List.of(AliasedField.create("id_0", FieldPath.of("id")), AliasedField.create("desk_1", FieldPath.of("desk"))),
				unified.getSelectionFields());
		// Nothing was grouped, so the group-by list is empty.
		assertEquals(List.of(), unified.getGroupByFields());
	}

	@Test
	public void testQueryWithoutConditionOrLimitKeepsAllRows() {
		// withoutCondition and selectingAllTableFields ask for no filter and for every field of
		// the table.
		final ListQuery query = compiler()
				.forTable("trades")
				.withoutCondition()
				.selectingAllTableFields()
				.toQuery();

		// No condition is stored as TRUE and no limit as NO_LIMIT.
		assertEquals(BaseConditions.TRUE, query.getCondition());
		assertEquals(ListQuery.NO_LIMIT, query.getLimit());
		// Fields taken from the table get aliases equal to their names, in the table's order.
		assertEquals(
				List.of(AliasedField.fromFieldName("id"), AliasedField.fromFieldName("desk")),
				query.getFields());
	}

	@Test
	public void testInvalidQueriesAreRejected() {
		// forTable fails as soon as the table is not in SCHEMA.
		assertThrows(RuntimeException.class, () -> compiler().forTable("unknown"));
		// price is not a field of trades, so withFields fails without reaching toQuery.
		assertThrows(
				RuntimeException.class,
				() -> compiler().forTable("trades").withoutCondition().withFields(List.of(FieldPath.of("price"))));
		// Two fields under the same alias x are refused.
		assertThrows(
				InvalidDatabaseQueryException.class,
				() -> compiler()
						.forTable("trades")
						.withoutCondition()
						.withAliasedFields(List.of(
								AliasedField.create("x", FieldPath.of("id")),
								AliasedField.create("x", FieldPath.of("desk"))))
						.toQuery());
		// An empty list of fields is refused as well.
		assertThrows(
				InvalidDatabaseQueryException.class,
				() -> compiler().forTable("trades").withoutCondition().withAliasedFields(List.of()).toQuery());
	}
}
