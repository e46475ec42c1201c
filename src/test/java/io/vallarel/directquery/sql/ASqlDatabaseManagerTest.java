/*
 * Tests addExternalTable on a TransactSqlManager whose discover is overridden to return a fixed
 * table trades with fields id, desk and price and key id, so the checks on keys, renamed fields
 * and clustering fields run with no database. Each case reads the message of the
 * IllegalArgumentException it expects. A second test checks that an MsSqlDatabaseApi refuses
 * getTables and an unknown option before any connection.
 */
package io.vallarel.directquery.sql;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.database.transactsql.internal.TransactSqlDiscoverer;
import com.ixdaro.database.transactsql.private_.TransactSqlExternalColumn;
import com.ixdaro.fwk.IxdaRoRuntimeException;

import io.vallarel.DataManager;
import io.vallarel.directquery.mssql.MsSqlDatabaseApi;
import io.vallarel.directquery.transactsql.TransactSqlManager;

import java.sql.JDBCType;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Tests the rules that an external table added to a SQL database must follow, and what the API of a
 * database refuses before it connects.
 */
public class ASqlDatabaseManagerTest {

	/**
	 * Derives the field's type from its descriptor with
	 * TransactSqlDiscoverer.matchTypeFromDescription, so the type and the external column always
	 * agree.
	 */
	private static ISqlFieldDescription field(final String name, final JDBCType type) {
		final ExternalFieldDescriptor descriptor = new ExternalFieldDescriptor(type, type.getName(), 9, 0, false);
		return SingleColumnFieldDescription.builder()
				.tableName("trades")
				.name(name)
				.externalColumn(new TransactSqlExternalColumn(name, descriptor))
				.type(TransactSqlDiscoverer.matchTypeFromDescription(descriptor))
				.build();
	}

	/** A manager whose database holds the table trades, of key id, as the discoverer reads it. */
	private static final TransactSqlManager MANAGER = new TransactSqlManager(new DataManager()) {
		// Every table id gets the same three fields and key; only the name comes from the id.
		@Override
		protected SqlDataTable discover(final SqlTableId tableId) {
			return SqlDataTable.builder()
					.name(tableId.getTableName())
					.fields(List.of(field("id", JDBCType.INTEGER), field("desk", JDBCType.NVARCHAR),
							field("price", JDBCType.DOUBLE)))
					.keyFieldNames(List.of("id"))
					.externalTable(new NamedExternalTable("\"db\".\"dbo\".\"trades\"", "db", "dbo", "trades"))
					.build();
		}
	};

	/**
	 * Adds db.dbo.trades under the name Trades and returns the refusal's message; a null list
	 * means none was given.
	 */
	private static String refusal(final List<String> keys, final Map<String, String> fieldNames,
			final List<String> clusteringFields) {
		return assertThrows(IllegalArgumentException.class, () -> MANAGER.addExternalTable(
				new SqlTableId("db", "dbo", "trades"), "Trades", keys, fieldNames, clusteringFields, null)).getMessage();
	}

	@Test
	public void testKeysAndClusteringFieldsMustBeFieldsUnderTheirNewNames() {
		// Keys are old names and values are new ones: desk becomes Desk and price is left out.
		final Map<String, String> renamed = Map.of("id", "id", "desk", "Desk");
		// Giving desk under its old name is refused, and the message names its new name.
		assertEquals("Cannot set [desk] as keys because they are not fields. [desk] have been renamed to [Desk].",
				refusal(List.of("id", "desk"), renamed, null));
		// Keys are checked under their new names, so Desk is accepted there, but listing it twice
		// is refused.
		assertTrue(refusal(List.of("Desk", "Desk"), renamed, null).startsWith("Provided keys contain duplicates"));
		// Clustering fields are checked against the new names in the same way.
		assertEquals("Cannot set fields [desk] as clustering fields because they are not fields. "
				+ "Fields [desk] have been renamed to [Desk]", refusal(null, renamed, List.of("desk")));
		// Without keys given, the selection may not drop a key of the table.
		assertTrue(refusal(null, Map.of("desk", "desk"), null).startsWith("Key fields [id] were not selected"));
	}

	@Test
	public void testApiRefusesBeforeConnecting() {
		final MsSqlDatabaseApi api = new MsSqlDatabaseApi(new DataManager());
		assertThrows(NullPointerException.class, api::getTables);
		// The URL can be set with the system property directquery.mssql.url. The option cache is
		// refused before any connection, so no server is needed.
		final IxdaRoRuntimeException refusal = assertThrows(IxdaRoRuntimeException.class, () -> api.connectToDatabase(
				System.getProperty("directquery.mssql.url", "jdbc:sqlserver://localhost:1433"), "", Map.of("cache", "true")));
		// The full message is the failure text, so a mismatch shows it.
		assertTrue(refusal.getMessage().startsWith("Invalid options: [cache]"), refusal.getMessage());
	}
}
