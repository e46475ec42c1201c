package com.ixdaro.database.sql.internal.query.model;

import com.ixdaro.database.commons.internal.query.resolution.SanitizedColumnIdentifier;
import com.ixdaro.database.commons.internal.query.resolution.SanitizedTableIdentifier;
import com.ixdaro.database.sql.internal.schema.IExternalColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.type.IFieldType;

import lombok.Value;

/**
 * A column of a table of the schema, read by a query under the alias of the table.
 */
@Value
public class SqlQueryTableField implements ISqlField {

	/** The column. */
	SqlTableColumn tableColumn;
	/** The alias of the table in the query. */
	SanitizedTableIdentifier tableAlias;

	/**
	 * @param column the column
	 * @param tableAlias the alias of the table in the query
	 * @return the field
	 */
	public static SqlQueryTableField of(final SqlTableColumn column, final SanitizedTableIdentifier tableAlias) {
		return new SqlQueryTableField(column, tableAlias);
	}

	/**
	 * @param table the table
	 * @param tableAlias the alias of the table in the query
	 * @param column the column of the external table
	 * @param localType the type of the field read from the column
	 * @return the field
	 */
	public static SqlQueryTableField of(
			final ISqlDataTable table,
			final SanitizedTableIdentifier tableAlias,
			final IExternalColumn column,
			final IFieldType localType) {
		return new SqlQueryTableField(new SqlTableColumn(table, column, localType), tableAlias);
	}

	/**
	 * @param table the table
	 * @param tableAlias the alias of the table in the query
	 * @param field a field of the table read from a single column
	 * @return the field
	 */
	public static SqlQueryTableField of(
			final ISqlDataTable table,
			final SanitizedTableIdentifier tableAlias,
			final ISingleColumnFieldDescription field) {
		return of(table, tableAlias, field.getExternalColumn(), field.getType());
	}

	@Override
	public SanitizedColumnIdentifier getColumn() {
		return new SanitizedColumnIdentifier(this.tableColumn.getExternalColumn().getName());
	}
}
