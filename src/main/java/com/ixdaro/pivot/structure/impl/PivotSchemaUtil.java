package com.ixdaro.pivot.structure.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.internal.schema.DeprecatedDatabaseApi;
import com.syvirel.biz.pivot.definitions.IActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;
import com.syvirel.biz.pivot.definitions.IActivePivotSchemaDescription;
import com.syvirel.biz.pivot.definitions.IAggregateProviderDefinition;
import com.syvirel.biz.pivot.definitions.IAxisDimensionDescription;
import com.syvirel.biz.pivot.definitions.IAxisDimensionsDescription;
import com.syvirel.biz.pivot.definitions.IAxisLevelDescription;
import com.syvirel.biz.pivot.definitions.IHierarchyDescription;
import com.syvirel.biz.pivot.definitions.IPartialProviderDefinition;

import gnu.trove.map.TObjectIntMap;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Utility class for counting and querying aspects of schema's.
 *
 *
 */
public class PivotSchemaUtil {

	/**
	 * Count the bitmap aggregations on underlying store fields.
	 *
	 * @param schema the schema description to analyze
	 * @param numBitmapByDatabaseField a map to put the number of bitmap aggregations for each
	 *        database field
	 */
	public static void countBitmap(
			final IActivePivotSchemaDescription schema,
			final TObjectIntMap<String> numBitmapByDatabaseField) {

		// Get all fields
		final Map<String, String> fieldToExpression = new HashMap<>();

		// Only fields with an empty path, read directly rather than through a reference, are
		// mapped from alias to expression. putIfAbsent seeds them with 0 but keeps counts already
		// in the map, so one map can accumulate counts over several schemas.
		for (final AliasedField field : schema.getDatabaseSelection().getFields()) {
			final String expr = DeprecatedDatabaseApi.getExpression(field);

			if (field.getFieldPath().getPath().isEmpty()) { // only count direct fields
				fieldToExpression.put(field.getAlias(), expr);
				numBitmapByDatabaseField.putIfAbsent(expr, 0);
			}
		}

		// Counts the pivots whose global provider is BITMAP. Each such pivot adds one to every
		// direct field.
		int globalBitmapCount = 0;
		for (final IActivePivotInstanceDescription instance : schema.getActivePivotInstanceDescriptions()) {
			final IActivePivotDescription pivot = instance.getActivePivotDescription();
			final IAggregateProviderDefinition globalProvider = pivot.getAggregateProvider();
			final boolean isBitmap = globalProvider.getPluginKey().equals("BITMAP");

			if (isBitmap) {
				// Field is included in global provider (no restriction on partial provider)
				globalBitmapCount++;
			}

			// A null list of partial providers is allowed and means none.
			if (globalProvider.getPartialProviders() != null) {
				for (final IPartialProviderDefinition partial : globalProvider.getPartialProviders()) {
					if (partial.getPluginKey().equals("BITMAP")) {
						// BITMAP partial providers only count the fields their scope selects. They
						// are counted even when the global provider is also BITMAP.
						incrementExpressionCounter(fieldToExpression, numBitmapByDatabaseField, partial, pivot.getAxisDimensions());
					}
				}
			}
		}

		// Increment all numbers by the global number
		if (globalBitmapCount > 0) {
			// For example, two pivots with a BITMAP global provider, plus one BITMAP partial
			// provider covering a field, give that field 3 and every other direct field 2.
			for (final String expr : fieldToExpression.values()) {
				numBitmapByDatabaseField.adjustValue(expr, globalBitmapCount);
			}
		}
	}

	/**
	 * Increment the expression counts for all fields named in the partial provider's scope or all fields in
	 * the hierarchy if the include flag is set to true
	 *
	 * @param fieldToExpression the map of fields to expressions, that were taken from the
	 *        schema selection
	 * @param expressionCounter the map of database fields to count of possible bitmap slice columns.
	 * @param provider the partial provider definition
	 * @param dims the axis dimensions
	 */
	public static void incrementExpressionCounter(
			final Map<String, String> fieldToExpression,
			final TObjectIntMap<String> expressionCounter,
			final IPartialProviderDefinition provider,
			final IAxisDimensionsDescription dims) {
		assert provider.getPluginKey().equals("BITMAP");
		// Each expression is counted at most once per provider, even when several levels read the
		// same field.
		final Set<String> incrementedExpressions = new HashSet<>();

		final boolean include = provider.getIncludeHierarchies();
		final Map<String, Map<String, String>> scope = provider.getScope();

		// scan axis for Hierarchies
		for (final IAxisDimensionDescription di : dims.getValues()) {
			for (final IHierarchyDescription hier : di.getHierarchies()) {
				final List<IAxisLevelDescription> levels = hier.getLevels();

				final String hierarchy = hier.getName();

				// With no scope, every level of every hierarchy counts.
				if (scope == null) {
					// No scope, all levels are included
					for (final IAxisLevelDescription ald : levels) {
						increment(fieldToExpression, expressionCounter, incrementedExpressions, ald);
					}
				} else {
					String level;
					// a scope is defined, check whether this dimension/hierarchy is in the shared scope
					final Map<String, String> dimScope = scope.get(di.getName());

					// For example, with levels Year, Month, Day and no entry for the dimension:
					// when include is set nothing counts. Otherwise Year and Month count, because
					// the deepest level becomes the excluded boundary.
					if (dimScope == null) {
						// Not in scope: skipped when including hierarchies, otherwise use the deepest level
						if (include) {
							continue;
						} else {
							final int size = levels.size();
							// A hierarchy with no levels contributes nothing.
							if (size == 0) {
								continue;
							}
							level = levels.get(size - 1).getLevelName();
						}
					} else if (dimScope.containsKey(hierarchy)) {
						level = dimScope.get(hierarchy);
					} else {
						// Not in scope: skipped when including hierarchies, otherwise use the deepest level
						if (include) {
							continue;
						} else {
							final int size = levels.size();
							if (size == 0) {
								continue;
							}
							level = levels.get(size - 1).getLevelName();
						}
					}

					// For example, with levels Year, Month, Day and scope level Month, include
					// counts Year and Month and otherwise only Year counts. With include, a level
					// name not in the hierarchy makes every level count.
					if (include) {
						// an upper level included, add up to the defined level (included)
						for (final IAxisLevelDescription ald : levels) {
							increment(fieldToExpression, expressionCounter, incrementedExpressions, ald);
							if (ald.getLevelName().equals(level)) {
								break;
							}
						}
					} else {
						// add the levels above the defined level (excluded)
						for (final IAxisLevelDescription ald : levels) {
							// A null scope level counts nothing here.
							if ((level == null) || ald.getLevelName().equals(level)) {
								break;
							}
							increment(fieldToExpression, expressionCounter, incrementedExpressions, ald);
						}
					}
				}// end defined scope
			}// end for each hier
		}// end for each dim

		// Partial provider is not allowed to nest partial providers
		assert (provider.getPartialProviders() == null) || (provider.getPartialProviders().isEmpty());
	}

	/**
	 * Increment the counter using the Axis level description.
	 *
	 * @param fieldToExpression a map of levels to expressions.
	 * @param expressionCounter the map of database fields to count of possible bitmap slice columns.
	 * @param incrementedExpressions the set of expression already incremented.
	 * @param levelDescription the description of the level
	 */
	protected static void increment(
			final Map<String, String> fieldToExpression,
			final TObjectIntMap<String> expressionCounter,
			final Set<String> incrementedExpressions,
			final IAxisLevelDescription levelDescription) {
		final String schemaField = levelDescription.getSelectionField();
		final String baseStoreField = fieldToExpression.get(schemaField);

		// If it has already been incremented do not increment again
		if ((baseStoreField != null) && !incrementedExpressions.contains(baseStoreField)) {
			// Trove's increment only changes an existing mapping, so expressions must already be
			// seeded, as countBitmap does with 0.
			expressionCounter.increment(baseStoreField);
			incrementedExpressions.add(baseStoreField);
		}
	}

}
