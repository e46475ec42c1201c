package com.ixdaro.database.api.schema;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;

import java.util.List;
import java.util.Objects;

/**
 * Plain implementation of {@link IDataTable}.
 */
public final class DataTable implements IDataTable {

	/** Name of the table. */
	private final String name;

	/** Names of the key fields. */
	private final List<String> keyFieldNames;

	/** Fields of the table. */
	private final List<? extends IDataTableField> fields;

	/**
	 * Constructor.
	 *
	 * @param name the name of the table
	 * @param keyFieldNames the names of the key fields
	 * @param fields the fields of the table
	 */
	public DataTable(
			final String name, final List<String> keyFieldNames, final List<? extends IDataTableField> fields) {
		this.name = Objects.requireNonNull(name, "The table name cannot be null");
		this.keyFieldNames = List.copyOf(keyFieldNames);
		this.fields = List.copyOf(fields);
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public List<String> getKeyFieldNames() {
		return this.keyFieldNames;
	}

	@Override
	public List<? extends IDataTableField> getFields() {
		return this.fields;
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
