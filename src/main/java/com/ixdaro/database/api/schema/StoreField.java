package com.ixdaro.database.api.schema;

import java.io.Serializable;
import java.util.Objects;

/**
 * A field designated by the name of its table (store) and its own name.
 */
public final class StoreField implements Serializable {

	private static final long serialVersionUID = 60_000L;

	/** Name of the table holding the field. */
	private final String store;

	/** Name of the field. */
	private final String name;

	/**
	 * Constructor.
	 *
	 * @param store the name of the table holding the field
	 * @param name the name of the field
	 */
	public StoreField(final String store, final String name) {
		this.store = Objects.requireNonNull(store, "The store name cannot be null");
		this.name = Objects.requireNonNull(name, "The field name cannot be null");
	}

	/**
	 * Creates the store field designating a table field.
	 *
	 * @param field the table field
	 * @return the store field
	 */
	public static StoreField from(final IDataTableField field) {
		return new StoreField(field.getTableName(), field.getName());
	}

	/**
	 * Returns the name of the table holding the field.
	 *
	 * @return the table name
	 */
	public String getStore() {
		return this.store;
	}

	/**
	 * Returns the name of the field.
	 *
	 * @return the field name
	 */
	public String getName() {
		return this.name;
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof StoreField)) {
			return false;
		}
		final StoreField other = (StoreField) o;
		return this.store.equals(other.store) && this.name.equals(other.name);
	}

	@Override
	public int hashCode() {
		return 31 * this.store.hashCode() + this.name.hashCode();
	}

	@Override
	public String toString() {
		return this.store + "." + this.name;
	}
}
