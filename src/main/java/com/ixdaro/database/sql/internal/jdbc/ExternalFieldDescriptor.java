package com.ixdaro.database.sql.internal.jdbc;

import java.sql.JDBCType;

import lombok.Data;

/**
 * Metadata of a field in the underlying database. Consists of a SQL convention jdbc type, a string
 * name and its contraints.
 */
@Data
public class ExternalFieldDescriptor {

	private final JDBCType jdbcType;
	private final String typeName;
	private final int precision;
	private final int scale;
	private final boolean nullable;

	/**
	 * Keeps only the JDBC type and the type name, dropping precision, scale and nullability.
	 */
	public ExternalFieldType resolveType() {
		return new ExternalFieldType(this.getJdbcType(), this.getTypeName());
	}
}
