package com.ixdaro.database.sql.internal.schema.impl;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.database.commons.internal.schema.UnnestedVectorColumn;
import com.ixdaro.database.sql.internal.schema.ISingleColumnFieldDescription;
import com.ixdaro.database.sql.internal.schema.ISqlDataTable;
import com.ixdaro.database.sql.internal.schema.ISqlDataTableVisitor;
import com.ixdaro.database.sql.internal.schema.ISqlFieldDescription;
import com.ixdaro.database.sql.internal.schema.NamedExternalTable;
import com.ixdaro.type.FieldType;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import lombok.Builder;
import lombok.EqualsAndHashCode;
import lombok.Getter;

/**
 * A table whose vectors are stored unnested in the external table: each element of a vector sits
 * on its own row, and an index column gives its position in the vector.
 */
@Getter
@EqualsAndHashCode
@Builder(toBuilder = true)
public class SqlUnnestedVectorDataTable implements ISqlDataTable {

	/** The name of the table. */
	private final String name;
	/** The fields of the table, vector fields included. */
	private final List<ISqlFieldDescription> fields;
	/** The names of the key fields, the index column excluded. */
	private final List<String> keyFieldNames;
	/** The external table that is read. */
	private final NamedExternalTable externalTable;
	/** The column giving the position of an element in its vector. */
	private final ISingleColumnFieldDescription indexColumn;

	/**
	 * Converts a table into an unnested vector table.
	 *
	 * @param table the table to convert
	 * @param unnestedVectorColumns the columns holding the vector elements, with the names of the
	 *     vector fields they become
	 * @param indexColumnName the name of the field giving the position of an element in its vector
	 * @return the unnested vector table
	 */
	public static SqlUnnestedVectorDataTable convertToVectorTable(
			final ISqlDataTable table,
			final List<UnnestedVectorColumn> unnestedVectorColumns,
			final String indexColumnName) {
		final Map<String, String> targetNames = unnestedVectorColumns.stream()
				.collect(Collectors.toMap(
						UnnestedVectorColumn::getUnnestedColumnName, UnnestedVectorColumn::getTargetName));
		final List<ISqlFieldDescription> fields = table.getFields().stream()
				.map(field -> targetNames.containsKey(field.getName())
						? toVectorField(field, targetNames.get(field.getName()))
						: field)
				.collect(Collectors.toUnmodifiableList());
		return SqlUnnestedVectorDataTable.builder()
				.name(table.getName())
				.fields(fields)
				.keyFieldNames(table.getKeyFieldNames().stream()
						.filter(key -> !key.equals(indexColumnName))
						.collect(Collectors.toUnmodifiableList()))
				.externalTable(table.getExternalTable())
				.indexColumn(asSingleColumn(table.getField(indexColumnName)))
				.build();
	}

	private static UnnestedVectorColumnFieldDescription toVectorField(
			final ISqlFieldDescription field, final String vectorName) {
		final ISingleColumnFieldDescription column = asSingleColumn(field);
		return UnnestedVectorColumnFieldDescription.builder()
				.tableName(field.getTableName())
				.name(vectorName)
				.type(FieldType.toArray(field.getType()))
				.unnestedColumn(column)
				.build();
	}

	private static ISingleColumnFieldDescription asSingleColumn(final ISqlFieldDescription field) {
		if (!(field instanceof ISingleColumnFieldDescription) || field.getType().isArray()) {
			throw new IllegalArgumentException(
					"Field " + field.getName() + " of " + field.getTableName()
							+ " must be a scalar field read from a single column");
		}
		return (ISingleColumnFieldDescription) field;
	}

	/**
	 * @return the vector fields of the table
	 */
	public List<UnnestedVectorColumnFieldDescription> getVectorColumns() {
		return this.fields.stream()
				.filter(UnnestedVectorColumnFieldDescription.class::isInstance)
				.map(UnnestedVectorColumnFieldDescription.class::cast)
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * An unnested vector table cannot be clustered.
	 *
	 * @return an empty list
	 */
	@Override
	public List<String> getClusteringFields() {
		return List.of();
	}

	@Override
	public <R> R accept(final ISqlDataTableVisitor<R> visitor) {
		return visitor.visit(this);
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
