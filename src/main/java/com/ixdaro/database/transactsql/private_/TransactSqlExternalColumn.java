package com.ixdaro.database.transactsql.private_;

import com.ixdaro.database.sql.internal.jdbc.ExternalFieldDescriptor;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;

import lombok.Value;

/**
 * A column of a Transact-SQL table, with its description by the JDBC driver.
 */
@Value
public class TransactSqlExternalColumn implements IExternalColumn {

	/** The name of the column. */
	String name;
	/** The description of the column by the JDBC driver. */
	ExternalFieldDescriptor descriptor;

	@Override
	public boolean isNullable() {
		return this.descriptor.isNullable();
	}
}
