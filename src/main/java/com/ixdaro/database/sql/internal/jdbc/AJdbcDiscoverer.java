package com.ixdaro.database.sql.internal.jdbc;

import com.ixdaro.database.api.schema.IDataTableField;
import com.ixdaro.database.sql.api.schema.SqlTableId;
import com.ixdaro.database.sql.internal.jdbc.connection.IJdbcConfiguration;
import com.ixdaro.database.sql.internal.query.ISqlNamingStrategy;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.SingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.SqlDataTable;
import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.type.IFieldType;
import com.ixdaro.type.StandardTypes;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.JDBCType;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Discovers a table from a SQL database. Columns are named after the SQL convention.
 */
public abstract class AJdbcDiscoverer {

	/**
	 * Column labels of the result sets returned by the JDBC DatabaseMetaData getColumns,
	 * getPrimaryKeys and getTables methods.
	 */
	private static final String COLUMN_NAME_COLUMN = "COLUMN_NAME";
	private static final String INT_TYPE_COLUMN = "DATA_TYPE";
	private static final String TYPE_NAME_COLUMN = "TYPE_NAME";
	private static final String NULLABLE_COLUMN = "NULLABLE";
	private static final String PRECISION_COLUMN = "COLUMN_SIZE";
	private static final String SCALE_COLUMN = "DECIMAL_DIGITS";
	private static final String DATABASE_NAME_COLUMN = "TABLE_CAT";
	private static final String SCHEMA_NAME_COLUMN = "TABLE_SCHEM";
	private static final String TABLE_NAME_COLUMN = "TABLE_NAME";
	/** Connection configuration */
	private final IJdbcConfiguration config;

	/**
	 * Function taking a column name and a field descriptor and returning the corresponding external
	 * column.
	 */
	private final BiFunction<String, ExternalFieldDescriptor, IExternalColumn>
			externalColumnConstructor;

	/** Naming strategy used to serialize table and field names. */
	private final ISqlNamingStrategy namingStrategy;

	protected AJdbcDiscoverer(
			IJdbcConfiguration config,
			BiFunction<String, ExternalFieldDescriptor, IExternalColumn> externalColumnConstructor,
			ISqlNamingStrategy namingStrategy) {
		this.config = config;
		this.externalColumnConstructor = externalColumnConstructor;
		this.namingStrategy = namingStrategy;
	}

	/**
	 * Get the logger of this instance class.
	 *
	 * @return this instance class logger.
	 */
	protected abstract Logger getLogger();

	public SqlDataTable fromTableId(SqlTableId tableId) {
		// In JDBC metadata calls, a null catalog or schema means "do not narrow the search".
		// Requiring both keeps discovery to one table; a missing one fails before any connection
		// opens.
		requireExplicitCatalog(tableId);
		requireExplicitSchema(tableId);
		final String tableName = tableId.getTableName();
		try {
			// Fields come first, because collectFields throws for a missing or column-less table
			// before the keys are read.
			final List<ISqlFieldDescription> fields = collectFields(tableId);
			final List<String> keyFields = collectKeyFields(tableId);
			// Every primary key column must be among the discovered fields.
			checkKeyFields(fields, keyFields);
			return SqlDataTable.builder()
					.name(tableName)
					.fields(fields)
					.keyFieldNames(keyFields)
					.externalTable(this.namingStrategy.toNamedExternalTable(tableId))
					.build();

		} catch (SQLException e) {
			// The table name is attached to any SQLException thrown while reading fields.
			throw new IxdaRoRuntimeException("Failed to discover table " + tableName, e);
		}
	}

	/**
	 * Fetches the metadata of table {@code tableId} and translates it into a list of
	 * {@link ISqlFieldDescription}.
	 *
	 * @return A list of {@link ISqlFieldDescription}.
	 * @throws SQLException if the metadata used to collect columns cannot be read.
	 */
	protected List<ISqlFieldDescription> collectFields(SqlTableId tableId) throws SQLException {
		final List<ISqlFieldDescription> fields = listAllTableFields(tableId);
		// An empty result is ambiguous: the table is either missing or has no column. A second
		// metadata query over all tables tells the two apart. This runs only on this failure path.
		if (fields.isEmpty()) {
			try (final Connection connection = this.config.openConnection()) {
				final Map<String, Map<String, List<SqlTableId>>> allTables = listTables(connection.getMetaData());
				if (hasTable(allTables, tableId)) {
					// An existing table with no column raises a runtime exception; an unknown
					// table raises IllegalArgumentException.
					throw new IxdaRoRuntimeException("Invalid table with no column: " + tableId);
				} else {
					throw new IllegalArgumentException("Table " + tableId + " not found");
				}
			}
		}
		return fields;
	}

	/**
	 * Reads the JDBC metadata to discover the columns of {@code tableId}.
	 *
	 * @param tableId The id to discover
	 * @return all columns of the table.
	 */
	private List<ISqlFieldDescription> listAllTableFields(SqlTableId tableId) throws SQLException {
		final String tableName = tableId.getTableName();
		// get all columns from the table
		// jdbc metadata methods take pattern as string parameters, not identifiers hence the pattern
		// conversion.
		final String schemaPattern = this.namingStrategy.identifierAsPattern(tableId.getSchema());
		final String tablePattern = this.namingStrategy.identifierAsPattern(tableName);
		// The catalog is passed as a plain name, since the catalog argument of getColumns is not a
		// pattern. A null column pattern selects every column.
		try (final Connection connection = this.config.openConnection();
				final ResultSet columns =
						connection
								.getMetaData()
								.getColumns(tableId.getCatalog(), schemaPattern, tablePattern, null)) {

			final List<ISqlFieldDescription> fields = new ArrayList<>();
			while (columns.next()) {
				final String name = columns.getString(COLUMN_NAME_COLUMN);
				// The descriptor is read from the current row before matchType can map it.
				final ExternalFieldDescriptor externalFieldType = resolveTypeFromCatalog(columns);
				final IFieldType fieldType = matchType(tableId, name, externalFieldType);

				final ISqlFieldDescription field =
						SingleColumnFieldDescription.builder()
								.tableName(tableName)
								.name(name)
								.externalColumn(this.externalColumnConstructor.apply(name, externalFieldType))
								.type(fieldType)
								.build();
				fields.add(field);
			}
			return fields;
		}
	}

	/**
	 * getPrimaryKeys takes plain names, not patterns, so no conversion is applied. The list is
	 * empty when the table has no primary key, and SQLException is wrapped here rather than
	 * propagated.
	 */
	private List<String> collectKeyFields(SqlTableId tableId) {
		try (final Connection connection = this.config.openConnection();
				final ResultSet columns =
						connection.getMetaData().getPrimaryKeys(tableId.getCatalog(), tableId.getSchema(), tableId.getTableName())) {

			final List<String> fields = new ArrayList<>();
			while (columns.next()) {
				final String name = columns.getString(COLUMN_NAME_COLUMN);
				fields.add(name);
			}

			return fields;
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Cannot read primary keys of table " + tableId, e);
		}
	}

	protected abstract IFieldType matchType(
			SqlTableId tableId, String columnName, ExternalFieldDescriptor externalFieldType);

	/**
	 * Delegates {@code matchType} to a common BIGINT matcher.
	 *
	 * @param externalFieldDesc sql metadata about the column.
	 * @return The IxdaRo type that match the external type
	 */
	protected static IFieldType matchFromBigIntType(ExternalFieldDescriptor externalFieldDesc) {
		// Precision below 10 with scale 0 always fits an int: 999,999,999 is below 2,147,483,647.
		// Precision 9 gives INTEGER, while precision 10 gives LONG, since ten digits can exceed
		// the int range.
		final int precision = externalFieldDesc.getPrecision();
		final int scale = externalFieldDesc.getScale();
		if (precision < 10 && scale == 0) {
			return externalFieldDesc.isNullable()
					? StandardTypes.NULLABLE_INTEGER
					: StandardTypes.INTEGER;
		} else {
			return externalFieldDesc.isNullable() ? StandardTypes.NULLABLE_LONG : StandardTypes.LONG;
		}
	}

	private static ExternalFieldDescriptor resolveTypeFromCatalog(ResultSet resultSet)
			throws SQLException {
		// getInt returns 0 for SQL NULL, so a missing precision or scale reads as 0.
		final int typeInt = resultSet.getInt(INT_TYPE_COLUMN);
		final String typeName = resultSet.getString(TYPE_NAME_COLUMN);
		// NULLABLE is an int column, where 0 (columnNoNulls) reads as false.
		final boolean nullable = resultSet.getBoolean(NULLABLE_COLUMN);
		final int precision = resultSet.getInt(PRECISION_COLUMN);
		final int scale = resultSet.getInt(SCALE_COLUMN);
		// JDBCType.valueOf throws IllegalArgumentException for a vendor type code that has no
		// JDBCType constant.
		final JDBCType jdbcType = JDBCType.valueOf(typeInt);

		return new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable);
	}


	/**
	 * Read the query metadata to get the column description.
	 *
	 * @param metaData Result of a query execution, containing metadata about the schema of the
	 *     resulting columns.
	 * @param index index of the column in the query.
	 * @return The type used by JDBC.
	 */
	public static ExternalFieldDescriptor resolveFieldDescFromQueryMetadata(
			ResultSetMetaData metaData, int index) {

		// JDBC column indexes start at 1.
		try {
			final String typeName = metaData.getColumnTypeName(index);
			final int precision = metaData.getPrecision(index);
			final int scale = metaData.getScale(index);
			final int typeInt = metaData.getColumnType(index);
			final JDBCType jdbcType = JDBCType.valueOf(typeInt);
			final int nullableJdbc = metaData.isNullable(index);
			// 1 is columnNullable and 2 is columnNullableUnknown, so unknown counts as nullable.
			// Only 0 (columnNoNulls) is treated as non-null.
			final boolean nullable =
					1 == nullableJdbc || 2 == nullableJdbc;

			return new ExternalFieldDescriptor(jdbcType, typeName, precision, scale, nullable);
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Could not resolve column type", e);
		}
	}

	/**
	 * Checks that fields discovered and key fields provided are consistent.
	 *
	 * @param keyFields names of the table attributes the user estimates are key fields.
	 * @throws IllegalStateException if one of the key fields is not in the list {@code fields}
	 */
	private static void checkKeyFields(
			List<? extends ISqlFieldDescription> fields, List<String> keyFields) {
		// Names must match exactly and are case sensitive. An empty key list always passes.
		if (keyFields.stream()
				.anyMatch(keyField -> fields.stream().noneMatch(field -> field.getName().equals(keyField)))) {
			throw new IllegalStateException(
					"Some keys are not present in the fields list. Keys: "
							+ keyFields
							+ " not in "
							+ fields.stream()
							.map(IDataTableField::getName)
							.collect(Collectors.toUnmodifiableList()));
		}
	}

	protected IJdbcConfiguration getConfig() {
		return this.config;
	}

	/**
	 * Checks if the argument {@code tableId} is found in the argument {@code tables}.
	 *
	 * @param tables Database metadata as a map from database name to schema name to list of table
	 *     ids
	 * @param tableId table to check for
	 * @return true iff the table is found in the tables metadata
	 */
	static boolean hasTable(Map<String, Map<String, List<SqlTableId>>> tables, SqlTableId tableId) {
		// A missing catalog or schema falls back to an empty map or list, so the answer is false
		// rather than an exception. Whole SqlTableId values are compared with equals.
		return tables
				.getOrDefault(tableId.getCatalog(), Map.of())
				.getOrDefault(tableId.getSchema(), Collections.emptyList())
				.contains(tableId);
	}

	/**
	 * Reads the JDBC metadata to discover the tables in the database.
	 *
	 * @return Database metadata as a map from database name to schema name to list of table ids
	 */
	protected static Map<String, Map<String, List<SqlTableId>>> listTables(
			DatabaseMetaData metaData) {
		final List<SqlTableId> tableIds = new ArrayList<>();

		// Null arguments apply no filter: every table of every catalog, schema and type is listed.
		try (final ResultSet resultSet = metaData.getTables(null, null, null, null)) {
			while (resultSet.next()) {
				final String database = resultSet.getString(DATABASE_NAME_COLUMN);
				final String schema = resultSet.getString(SCHEMA_NAME_COLUMN);
				final String table = resultSet.getString(TABLE_NAME_COLUMN);
				tableIds.add(new SqlTableId(database, schema, table));
			}
			// The ids are grouped by catalog, then by schema, to match the lookup in hasTable.
			final Map<String, Map<String, List<SqlTableId>>> tables = new HashMap<>();
			for (final SqlTableId id : tableIds) {
				tables
						.computeIfAbsent(id.getCatalog(), k -> new HashMap<>())
						.computeIfAbsent(id.getSchema(), k -> new ArrayList<>())
						.add(id);
			}
			return tables;
		} catch (SQLException e) {
			throw new IxdaRoRuntimeException("Cannot discover tables", e);
		}
	}

	private static void requireExplicitCatalog(SqlTableId tableId) {
		final String catalog = tableId.getCatalog();
		if (catalog == null) {
			throw new IllegalArgumentException("Catalog in " + tableId + " must not be null");
		}
	}



	private static void requireExplicitSchema(SqlTableId tableId) {
		final String schema = tableId.getSchema();
		if (schema == null) {
			throw new IllegalArgumentException("Schema in " + tableId + " must not be null");
		}
	}
}
