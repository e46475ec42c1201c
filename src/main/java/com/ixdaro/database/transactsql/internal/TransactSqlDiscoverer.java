/*
 * Maps SQL Server column metadata to field types for schema discovery, and lists tables over a
 * pooled connection. The emulated-vector JDBC base class does the discovery work; this class gives
 * it a column factory, a naming strategy, a logger and the matchType hook. Type resolution first
 * switches on JDBC type and nullability. TIMESTAMP columns need a second switch on the driver's
 * type name, and BIGINT and NUMERIC go to a helper that gets the whole descriptor.
 */
package com.ixdaro.database.transactsql.internal;

import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.AEmulatedVectorJdbcDiscoverer;
import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.jdbc.query.StandardNamingStrategy;
import com.ixdaro.database.transactsql.private_.TransactSqlExternalColumn;
import com.ixdaro.type.FieldType;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;
import com.selsaren.store.Types;

import java.sql.Connection;
import java.sql.JDBCType;
import java.sql.SQLException;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Schema Discoverer for Transact Sql.
 * 
 * @see IDatabaseDiscoverer
 */
public class TransactSqlDiscoverer extends AEmulatedVectorJdbcDiscoverer {

	/** The logger for this class. */
	private static final Logger LOGGER = Logger.getLogger(TransactSqlDiscoverer.class.getName());

	/**
	 * Constructor.
	 * @param config The configuration of the database to discover.
	 */
	public TransactSqlDiscoverer(TransactSqlConfiguration config) {
		super(config, TransactSqlExternalColumn::new, StandardNamingStrategy.INSTANCE);
	}

	/**
	 * Table id and column name have no effect, so two columns with the same descriptor always
	 * resolve to the same type.
	 */
	@Override
	protected IFieldType matchType(SqlTableId tableId, String colName, ExternalFieldDescriptor externalFieldType) {
		// we ignore the SqlTableId and colName in resolving the type
		return matchTypeFromDescription(externalFieldType);
	}

	/**
	 * Resolves the field type matching the JDBC type and nullability of an external field.
	 */
	public static IFieldType matchTypeFromDescription(final ExternalFieldDescriptor externalFieldDesc) {
		final JDBCType jdbcType = externalFieldDesc.getJdbcType();
		final boolean isNull = externalFieldDesc.isNullable();

		switch (jdbcType) {

		case VARCHAR:
		case NVARCHAR:
			return isNull ? StandardTypes.NULLABLE_STRING : StandardTypes.STRING;
		case INTEGER:
			return isNull ? StandardTypes.NULLABLE_INTEGER : StandardTypes.INTEGER;
		// BIGINT and NUMERIC share one helper because nullability alone is not enough to pick
		// their type.
		case BIGINT:
		case NUMERIC:
			return matchFromBigIntType(externalFieldDesc);
		case FLOAT:
			return isNull ? StandardTypes.NULLABLE_FLOAT : StandardTypes.FLOAT;
		case DOUBLE:
			return isNull ? StandardTypes.NULLABLE_DOUBLE : StandardTypes.DOUBLE;
		case DATE:
			return isNull ? StandardTypes.NULLABLE_LOCAL_DATE : StandardTypes.LOCAL_DATE;
		case TIMESTAMP:
			return matchFromTimestampType(externalFieldDesc);
		case TIMESTAMP_WITH_TIMEZONE:
			return isNull ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
		case TIME:
			return isNull ? StandardTypes.NULLABLE_LOCAL_TIME : StandardTypes.LOCAL_TIME;
		// BINARY always gives a nullable byte[] object type, whatever the column's nullability.
		case BINARY:
			return FieldType.nullable(Types.TYPE_OBJECT, byte[].class);
		case BIT:
		case BOOLEAN:
			return isNull ? StandardTypes.NULLABLE_BOOLEAN : StandardTypes.BOOLEAN;
		// An unrecognized JDBC type does not stop discovery; it falls back to the Object type. The
		// log message is built lazily, only when info logging is enabled.
		default:
			// Unable to interpret this type, just proxy it to an object.
			LOGGER.info(() -> "Could not resolve field type of " + externalFieldDesc + ". Using Object type.");
			return StandardTypes.OBJECT;
		}
	}

	/**
	 * SQL Server reports several column types as TIMESTAMP, so the driver type name tells them
	 * apart. For example, a nullable datetime2 column resolves to NULLABLE_TIMESTAMP, while
	 * datetime or smalldatetime resolve to a local date-time. Names are matched exactly and in
	 * lower case.
	 */
	private static IFieldType matchFromTimestampType(final ExternalFieldDescriptor externalFieldDesc) {
		final String typeName = externalFieldDesc.getTypeName();
		final boolean isNull = externalFieldDesc.isNullable();

		switch (typeName) {

		case "datetime":
		case "smalldatetime":
			return isNull ? StandardTypes.NULLABLE_LOCAL_DATE_TIME : StandardTypes.LOCAL_DATE_TIME;
		case "datetime2":
			return isNull ? StandardTypes.NULLABLE_TIMESTAMP : StandardTypes.TIMESTAMP;
		// Unlike the outer switch, an unknown timestamp name throws here, so discovery of that
		// column fails instead of falling back to Object.
		default:
			// Any other type name is not a supported timestamp type
			throw new IllegalArgumentException("Invalid Timestamp type: " + typeName);
		}
	}

	@Override
	protected Logger getLogger() {
		return LOGGER;
	}

	/**
	 * Opens a connection from the configured pool and passes its metadata to the inherited
	 * listTables. The connection is closed before returning.
	 */
	public static Map<String, Map<String, List<SqlTableId>>> listTables(TransactSqlConfiguration cfg) {
		try (Connection conn = cfg.openConnection()) {
			return listTables(conn.getMetaData());
		} catch (SQLException e) {
			// Any SQLException, whether from opening, reading or closing, is rethrown as an
			// unchecked exception.
			throw new IllegalStateException("Cannot access table metadata", e);
		}
	}
}
