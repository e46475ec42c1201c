package com.ixdaro.database.sql.internal.jdbc;

import java.sql.JDBCType;

import lombok.Data;

/**
 * Simplified form of {@link ExternalFieldDescriptor}, containing only the external column types.
 */
@Data
public class ExternalFieldType {

	/**
	 * Equality covers both fields, so the same JDBC type with different type names is not equal.
	 */
	private final JDBCType jdbcType;
	private final String typeName;
}
