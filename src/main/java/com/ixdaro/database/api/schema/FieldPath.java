package com.ixdaro.database.api.schema;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

/**
 * Path to a field: the joins to follow from a base table, then the name of the field in the table
 * they reach.
 */
public final class FieldPath implements Serializable {

	private static final long serialVersionUID = 60_000L;

	/** Joins to follow from the base table, ordered by depth. */
	private final JoinPath path;

	/** Name of the field in the table reached by {@link #path}. */
	private final String field;

	/**
	 * Constructor.
	 *
	 * @param path the joins to follow from the base table
	 * @param field the name of the field in the reached table
	 */
	public FieldPath(final JoinPath path, final String field) {
		this.path = Objects.requireNonNull(path, "The join path cannot be null");
		this.field = Objects.requireNonNull(field, "The field name cannot be null");
	}

	/**
	 * Creates a path from its elements: all but the last are join names, the last is the field.
	 *
	 * @param elements the join names followed by the field name
	 * @return the path
	 */
	public static FieldPath of(final String... elements) {
		return of(Arrays.asList(elements));
	}

	/**
	 * Creates a path from its elements: all but the last are join names, the last is the field.
	 *
	 * @param elements the join names followed by the field name
	 * @return the path
	 */
	public static FieldPath of(final List<String> elements) {
		if (elements.isEmpty()) {
			throw new IllegalArgumentException("A field path needs at least a field name");
		}
		final int last = elements.size() - 1;
		return new FieldPath(JoinPath.of(elements.subList(0, last)), elements.get(last));
	}

	/**
	 * Returns the joins leading to the table of the field.
	 *
	 * @return the join path
	 */
	public JoinPath getPath() {
		return this.path;
	}

	/**
	 * Returns the name of the field in the table reached by {@link #getPath()}.
	 *
	 * @return the field name
	 */
	public String getField() {
		return this.field;
	}

	/**
	 * Returns the joins then the field name, as a single list.
	 *
	 * @return the elements of this path
	 */
	public List<String> toList() {
		final List<String> elements = new java.util.ArrayList<>(this.path.asList());
		elements.add(this.field);
		return elements;
	}

	/**
	 * Returns this path seen from a table from which {@code prefix} leads to the current origin.
	 *
	 * @param prefix the joins to put before the joins of this path
	 * @return the prefixed path
	 */
	public FieldPath preprend(final JoinPath prefix) {
		JoinPath joins = prefix;
		for (final String join : this.path) {
			joins = joins.append(join);
		}
		return new FieldPath(joins, this.field);
	}

	@Override
	public boolean equals(final Object o) {
		if (o == this) {
			return true;
		}
		if (!(o instanceof FieldPath)) {
			return false;
		}
		final FieldPath other = (FieldPath) o;
		return this.field.equals(other.field) && this.path.equals(other.path);
	}

	@Override
	public int hashCode() {
		return 31 * this.path.hashCode() + this.field.hashCode();
	}

	@Override
	public String toString() {
		return String.join("/", toList());
	}
}
