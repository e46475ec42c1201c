package com.ixdaro.database.commons.internal.query;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.api.schema.IDatabaseSchemaEntityResolver;
import com.ixdaro.database.api.schema.ReachableField;
import com.ixdaro.util.impl.StreamUtil;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/** Utils for the {@link IQueryBuilder}. */
public class QueryBuilderUtils {

	private QueryBuilderUtils() {}

	/**
	 * Resolve fields to ensure they are reachable from a given table and resolve-able the db schema.
	 *
	 * @param resolver Resolver for the entities.
	 * @param baseTable Base table for the query.
	 * @param fields Fields to resolve.
	 */
	public static void validateFields(
			final IDatabaseSchemaEntityResolver resolver,
			final String baseTable,
			final Collection<AliasedField> fields) {
		// Only the lookup matters. The resolved field is discarded, and each field is paired with
		// baseTable before it is resolved.
		fields
				.stream()
				.map(AliasedField::getFieldPath)
				.map(fieldPath -> new ReachableField(baseTable, fieldPath))
				.forEach(resolver::getField);
	}

	/**
	 * Converts a list of {@link FieldPath} to {@link AliasedField} by positionally generating aliases.
	 *
	 * @param fields Input fields
	 * @return Resulting aliased fields
	 * @see #generateAlias(FieldPath, int)
	 */
	public static List<AliasedField> toPositionalSelectionFields(final List<FieldPath> fields) {
		// Aliases come from the position in the list. A field "price" at index 2 is aliased
		// "price_2". The result is unmodifiable.
		return StreamUtil.ofIndexes(fields)
				// Convert to aliased fields using position to generate aliases
				.mapToObj(
						i -> {
							final FieldPath fieldPath = fields.get(i);
							return AliasedField.create(generateAlias(fieldPath, i), fieldPath);
						})
				.collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Generate a unique alias for a {@link FieldPath field} based on its position in the original
	 * source list. Note that the generated alias is tied to the order and is not related to the
	 * {@link FieldPath field}.
	 *
	 * @param fieldPath Field to be aliased
	 * @param position Position of the {@link FieldPath field} in the list.
	 * @return Generated alias
	 */
	private static String generateAlias(final FieldPath fieldPath, final int position) {
		// The same field name at two positions gets two different aliases, for example "a_0" and
		// "a_3".
		return fieldPath.getField() + "_" + position;
	}

	/**
	 * De-duplicates the aliases of a list of fields in a query.
	 *
	 * @param aliasedFields Input fields
	 * @return De-duplicated output
	 */
	public static List<AliasedField> deduplicateAliases(final List<AliasedField> aliasedFields) {
		// Check if duplicates exist
		final Set<String> duplicates = aliasedFields
				.stream()
				.map(AliasedField::getAlias)
				.collect(StreamUtil.toDuplicatesCollector());
		// With no duplicates, the input list itself is returned, not a copy.
		if (duplicates.isEmpty()) {
			return aliasedFields;
		}

		// There are duplicates, re-alias them using positions
		return StreamUtil.ofIndexes(aliasedFields)
				.mapToObj(i -> reAlias(aliasedFields.get(i), i)).collect(Collectors.toUnmodifiableList());
	}

	/**
	 * Generates a new {@link AliasedField} with a new alias generated using its position.
	 *
	 * @param aliasedField The original aliased field
	 * @param position The position of the field in the original input list
	 * @return The aliased field with new alias
	 */
	private static AliasedField reAlias(final AliasedField aliasedField, final int position) {
		final String newAlias = aliasedField.getAlias() + "_" + position;
		return AliasedField.create(newAlias, aliasedField.getFieldPath());
	}

}
