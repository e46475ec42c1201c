package com.ixdaro.database.api.schema;

import java.io.Serializable;
import java.util.Objects;
import java.util.UUID;

/**
 * Identifier of a database.
 */
public final class DatabaseId implements Serializable {

	private static final long serialVersionUID = 60_000L;

	/** The identifier. */
	private final String id;

	private DatabaseId(final String id) {
		this.id = Objects.requireNonNull(id, "The database id cannot be null");
	}

	/**
	 * Creates a new identifier, unique to this call, for a database of the given kind.
	 *
	 * @param qualifier the kind of database, put at the start of the identifier
	 * @return the new identifier
	 */
	public static DatabaseId create(final String qualifier) {
		return new DatabaseId(qualifier + "-" + UUID.randomUUID());
	}

	/**
	 * Wraps an existing identifier.
	 *
	 * @param id the identifier
	 * @return the database id
	 */
	public static DatabaseId from(final String id) {
		return new DatabaseId(id);
	}

	/**
	 * Returns the identifier.
	 *
	 * @return the identifier
	 */
	public String getId() {
		return this.id;
	}

	@Override
	public boolean equals(final Object o) {
		return o == this || (o instanceof DatabaseId && this.id.equals(((DatabaseId) o).id));
	}

	@Override
	public int hashCode() {
		return this.id.hashCode();
	}

	@Override
	public String toString() {
		return this.id;
	}
}
