package com.ixdaro.database.api.schema;

import com.ixdaro.database.commons.internal.schema.SchemaHelper;
import com.ixdaro.type.IFieldType;

import java.util.Objects;

/**
 * Plain implementation of {@link IDataTableField}.
 */
public final class DataTableField implements IDataTableField {

	/** Name of the field. */
	private final String name;

	/** Name of the table holding the field. */
	private final String tableName;

	/** Type of the values of the field. */
	private final IFieldType type;

	/** Whether the values are dictionarized. */
	private final boolean dictionarized;

	/**
	 * Constructor.
	 *
	 * @param name the name of the field
	 * @param tableName the name of the table holding the field
	 * @param type the type of the values of the field
	 * @param dictionarized whether the values are dictionarized
	 */
	public DataTableField(
			final String name, final String tableName, final IFieldType type, final boolean dictionarized) {
		this.name = Objects.requireNonNull(name, "The field name cannot be null");
		this.tableName = Objects.requireNonNull(tableName, "The table name cannot be null");
		this.type = type;
		this.dictionarized = dictionarized;
	}

	@Override
	public String getTableName() {
		return this.tableName;
	}

	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public IFieldType getType() {
		return this.type;
	}

	@Override
	public boolean isDictionarized() {
		return this.dictionarized;
	}

	@Override
	public String toString() {
		return SchemaHelper.toString(this);
	}
}
