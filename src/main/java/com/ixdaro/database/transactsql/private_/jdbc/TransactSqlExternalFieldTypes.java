package com.ixdaro.database.transactsql.private_.jdbc;

import com.ixdaro.database.sql.internal.jdbc.ExternalFieldType;

import java.sql.JDBCType;

/**
 * Transact-Sql implementation of the {@link ExternalFieldType}.
 * <p>
 * Provides constants for names and {@link java.sql.JDBCType} used in Transact-Sql
 *
 */
public class TransactSqlExternalFieldTypes {

	/**
	 * Type name for the Bit Transact-Sql type.
	 */
	public static final String TYPE_NAME_BIT = "bit";

	/**
	 * Type name for the tinyint Transact-Sql type.
	 */
	public static final String TYPE_NAME_TINYINT = "tinyint";

	/**
	 * Type name for the smallint Transact-Sql type.
	 */
	public static final String TYPE_NAME_SMALLINT = "smallint";

	/**
	 * Type name for the Int Transact-Sql type.
	 */
	public static final String TYPE_NAME_INT = "int";

	/**
	 * Type name for the BigInt Transact-Sql type.
	 */
	public static final String TYPE_NAME_BIGINT = "bigint";

	/**
	 * Type name for the Float Transact-Sql type.
	 */
	public static final String TYPE_NAME_FLOAT = "float";

	/**
	 * Type name for the Numeric Transact-Sql type.
	 */
	public static final String TYPE_NAME_NUMERIC = "numeric";

	/**
	 * Type name for the Varchar Transact-Sql type.
	 */
	public static final String TYPE_NAME_VARCHAR = "varchar";

	/**
	 * Type name for the NVarchar Transact-Sql type.
	 */
	public static final String TYPE_NAME_NVARCHAR = "nvarchar";

	/**
	 * Type name for the Date Transact-Sql type.
	 */
	public static final String TYPE_NAME_DATE = "date";

	/**
	 * Type name for the Time Transact-Sql type.
	 */
	public static final String TYPE_NAME_TIME = "time";

	/**
	 * Type name for the DateTime Transact-Sql type.
	 */
	public static final String TYPE_NAME_DATETIME = "datetime";

	/**
	 * Type name for the DateTime2 Transact-Sql type.
	 */
	public static final String TYPE_NAME_DATETIME2 = "datetime2";

	/**
	 * Type name for the Datetime Offset Transact-Sql type.
	 */
	public static final String TYPE_NAME_DATETIME_OFFSET = "datetimeoffset";

	/**
	 * Type name for the Smalldatetime Transact-Sql type.
	 */
	public static final String TYPE_NAME_SMALLDATETIME = "smalldatetime";

	/**
	 * Hidden constructor.
	 */
	private TransactSqlExternalFieldTypes() {
	}

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType BIT = new ExternalFieldType(JDBCType.BIT, TYPE_NAME_BIT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType TINYINT = new ExternalFieldType(JDBCType.TINYINT, TYPE_NAME_TINYINT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType SMALLINT = new ExternalFieldType(JDBCType.SMALLINT, TYPE_NAME_SMALLINT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType INT = new ExternalFieldType(JDBCType.INTEGER, TYPE_NAME_INT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType BIGINT = new ExternalFieldType(JDBCType.BIGINT, TYPE_NAME_BIGINT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType FLOAT = new ExternalFieldType(JDBCType.FLOAT, TYPE_NAME_FLOAT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType DOUBLE = new ExternalFieldType(JDBCType.DOUBLE, TYPE_NAME_FLOAT);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType NUMERIC = new ExternalFieldType(JDBCType.NUMERIC, TYPE_NAME_NUMERIC);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType VARCHAR = new ExternalFieldType(JDBCType.VARCHAR, TYPE_NAME_VARCHAR);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType NVARCHAR = new ExternalFieldType(JDBCType.NVARCHAR, TYPE_NAME_NVARCHAR);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType DATE = new ExternalFieldType(JDBCType.DATE, TYPE_NAME_DATE);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType TIME = new ExternalFieldType(JDBCType.TIME, TYPE_NAME_TIME);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType DATETIME = new ExternalFieldType(JDBCType.TIMESTAMP, TYPE_NAME_DATETIME);


	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType DATETIME2 = new ExternalFieldType(JDBCType.TIMESTAMP, TYPE_NAME_DATETIME2);

	/**
	 * Transact-Sql {@link ExternalFieldType}.
	 */
	public static final ExternalFieldType DATETIME_OFFSET = new ExternalFieldType(JDBCType.TIMESTAMP_WITH_TIMEZONE, TYPE_NAME_DATETIME_OFFSET);

}
