package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.api.schema.IDataTable;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;

import java.util.List;
import java.util.stream.Collectors;

/**
 * Utilities building modified copies of {@link ISqlDataTable tables}.
 */
public class TableTransformationUtil {

	private TableTransformationUtil() {}

	/**
	 * Replaces the fields of a table.
	 *
	 * @param table the table
	 * @param fields the new fields
	 * @return a copy of the table with the new fields
	 */
	public static ISqlDataTable updateTableFields(
			final ISqlDataTable table,
			final List<ISqlFieldDescription> fields) {
		return ISqlDataTableVisitor.switchOnType(
				table,
				t -> t.toBuilder().fields(fields).build(),
				t -> t.toBuilder().fields(fields).build());
	}

	/**
	 * Replaces the fields and the key fields of a table.
	 *
	 * @param table the table
	 * @param fields the new fields
	 * @param keyFieldNames the names of the new key fields
	 * @return a copy of the table with the new fields and keys
	 */
	public static ISqlDataTable updateTableFieldsAndKeys(
			final ISqlDataTable table,
			final List<ISqlFieldDescription> fields,
			final List<String> keyFieldNames) {
		return ISqlDataTableVisitor.switchOnType(
				table,
				t -> t.toBuilder().fields(fields).keyFieldNames(keyFieldNames).build(),
				t -> t.toBuilder().fields(fields).keyFieldNames(keyFieldNames).build());
	}

	/**
	 * Renames a table, along with the table name held by each of its fields.
	 *
	 * @param table the table
	 * @param newName the new name of the table
	 * @return a copy of the table under the new name
	 */
	public static ISqlDataTable renameTable(final ISqlDataTable table, final String newName) {
		final List<ISqlFieldDescription> fields = table.getFields()
				.stream()
				.map(f -> FieldTransformationUtil.renameFieldTable(f, newName))
				.collect(Collectors.toUnmodifiableList());
		return ISqlDataTableVisitor.switchOnType(
				table,
				t -> t.toBuilder().name(newName).fields(fields).build(),
				t -> t.toBuilder()
						.name(newName)
						.fields(fields)
						.indexColumn((ISingleColumnFieldDescription)
								FieldTransformationUtil.renameFieldTable(t.getIndexColumn(), newName))
						.build());
	}

	/**
	 * Describes a table by its name, its fields with their types and its keys.
	 *
	 * @param table the table
	 * @return the description
	 */
	public static String tableToString(final IDataTable table) {
		if (!(table instanceof ISqlDataTable)) {
			return String.valueOf(table);
		}
		final ISqlDataTable sqlTable = (ISqlDataTable) table;
		return sqlTable.getName()
				+ "{fields="
				+ sqlTable.getFields()
						.stream()
						.map(f -> f.getName() + ":" + f.getType())
						.collect(Collectors.toUnmodifiableList())
				+ ", keys="
				+ sqlTable.getKeyFieldNames()
				+ "}";
	}
}
