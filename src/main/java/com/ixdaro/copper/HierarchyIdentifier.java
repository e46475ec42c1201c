package com.ixdaro.copper;

import com.selsaren.util.impl.QfsStrings;

import java.util.Objects;

import lombok.EqualsAndHashCode;
import lombok.NonNull;

/**
 * Unique identifier of a {@code Hierarchy}.
 */
@EqualsAndHashCode
public class HierarchyIdentifier {

	/**
	 * Connector character used when the natural representation of a hierarchy identifier is a
	 * single {@link String}. Will be used to join the {@link #dimension} and {@link #hierarchy}
	 * values.
	 *
	 * @see #toDescription()
	 * @see #fromDescription(String)
	 */
	public static final char DESCRIPTION_SEPARATOR = '@';

	/**
	 * Character escaping the {@link #DESCRIPTION_SEPARATOR connector} in the
	 * {@link #fromDescription(String)} value.
	 *
	 * @see #fromDescription(String)
	 * @see #toDescription()
	 */
	public static final char DESCRIPTION_ESCAPING_CHAR = '/';

	/**
	 * Dimension name
	 */
	public final String dimension;

	/**
	 * Hierarchy name
	 */
	public final String hierarchy;

	/**
	 * Constructor.
	 *
	 * @param dimension Name of the dimension. Cannot be {@code null}.
	 * @param hierarchy Name of the hierarchy. Cannot be {@code null}.
	 */
	public HierarchyIdentifier(String dimension, String hierarchy) {
		super();
		// Both names are required because Lombok's equals and hashCode compare them.
		this.dimension = Objects.requireNonNull(dimension, "dimension");
		this.hierarchy = Objects.requireNonNull(hierarchy, "hierarchy");
	}

	/**
	 * {@link HierarchyIdentifier} constructor for when a hierarchy is the only hierarchy of its
	 * dimension. In such cases, the dimension and hierarchy names are the same.
	 *
	 * @param hierarchy Hierarchy name.
	 * @return the identifier.
	 */
	public static HierarchyIdentifier simple(String hierarchy) {
		return new HierarchyIdentifier(hierarchy, hierarchy);
	}

	/**
	 * Converts this {@link HierarchyIdentifier} into a single {@link String}.
	 *
	 * This representation is useful in some rare graph-flattening situations, where this
	 * identifier must be represented as a single {@link String} field.
	 *
	 * @return a String representation of this {@link HierarchyIdentifier}.
	 */
	public String toDescription() {
		return toDescription(this.dimension, this.hierarchy);
	}

	/**
	 * Give the simplest single {@link String} field description of a hierarchy linked to
	 * {@code dimension}.
	 *
	 * @param dimension the dimensionName.
	 * @param hierarchy the hierarchyName.
	 * @return a single {@link String} field description of a hierarchy linked to {@code dimension}.
	 */
	public static String toDescription(String dimension, String hierarchy) {
		// Joined hierarchy first, then dimension: hierarchy "Currency" in dimension "Finance"
		// gives "Currency@Finance". A '@' inside a name is escaped with '/' so that splitting
		// recovers it.
		return QfsStrings.joinAndEscape(DESCRIPTION_SEPARATOR, DESCRIPTION_ESCAPING_CHAR,
				hierarchy, dimension);
	}

	/**
	 * Generates {@link HierarchyIdentifier} from a single {@link String} description of this
	 * hierarchy. The {@link String} description can be created using {@link #toDescription()}.
	 *
	 * @param description the description of a single field describing a {@link HierarchyIdentifier}.
	 * @return the identifier.
	 */
	public static HierarchyIdentifier fromDescription(@NonNull String description) {
		final String[] path =
				QfsStrings.splitAndUnescape(description, DESCRIPTION_SEPARATOR, DESCRIPTION_ESCAPING_CHAR);
		// toDescription always writes two parts, even for simple identifiers. One part, e.g.
		// "Currency", is still accepted and read as a hierarchy sharing its dimension's name,
		// equal to the result for "Currency@Currency".
		switch (path.length) {
		case 1:
			return simple(path[0]);
		case 2:
			// path[0] is the hierarchy and path[1] the dimension, mirroring the reversed order
			// written by toDescription.
			return new HierarchyIdentifier(path[1], path[0]);
		default:
			// Any other part count, such as a three-part level description, is rejected with the
			// whole description as message.
			throw new IllegalArgumentException(description);
		}
	}

	@Override
	public String toString() {
		return "HierarchyCoordinate [dimension=" + this.dimension + ", hierarchy=" + this.hierarchy + "]";
	}

}
