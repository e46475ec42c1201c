package com.ixdaro.pivot.private_.source.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.ISelectionMappingBuilder;
import com.ixdaro.copper.HierarchyIdentifier;
import com.ixdaro.copper.HierarchySchemaCoordinate;
import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.ixdaro.database.internal.view.StreamingViewId;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Base implementation of {@link ISelectionMappingBuilder}, providing the helpers shared by its
 * implementations.
 */
public abstract class ASelectionMappingBuilder implements ISelectionMappingBuilder {

	/**
	 * The logger is shared by all subclasses of this builder.
	 */
	protected static final Logger logger = Logger.getLogger(ASelectionMappingBuilder.class.getName());

	/** {@code true} if {@link #build()} has been called, {@code false} otherwise. */
	protected boolean built = false;

	/** Map pivot names to the view id of their fact stream. */
	protected final Map<String, StreamingViewId> pivotFactViews = new HashMap<>();

	/** An hierarchy identifier allowing to store additional data along with the cube names. */
	public static final HierarchyIdentifier PIVOT_IDENTIFIER = new HierarchyIdentifier("__pivot__",
		"__pivot__");

	/**
	 * @param pivotName The name of the pivot to create the schema coordinate for.
	 * @return The coordinate of the schema associated to the pivot name.
	 */
	public static HierarchySchemaCoordinate createPivotCoordinate(final String pivotName) {
		// Cube-level data is stored under the reserved __pivot__ identifier, so it can use the
		// same maps keyed by HierarchySchemaCoordinate as real hierarchies.
		return new HierarchySchemaCoordinate(pivotName, PIVOT_IDENTIFIER);
	}

	/**
	 * @param hierarchy A coordinate.
	 * @return {@code true} if the given coordinate is a pivot coordinate, {@code false} otherwise.
	 */
	protected boolean isPivotCoordinate(final HierarchySchemaCoordinate hierarchy) {
		// Only the identifier is compared, so a pivot coordinate of any pivot name matches.
		return hierarchy.getIdentifier().equals(PIVOT_IDENTIFIER);
	}

	/**
	 * Throws an {@link IllegalStateException} iff {@code built} field is set to {@code true}.
	 */
	protected void ensureNotBuilt() {
		// Builders call this before mutating, so the builder cannot be changed after build().
		if (this.built) {
			throw new IllegalStateException("The builder has already been built.");
		}
	}

	/**
	 * Converts a <code>FieldPath -> Aliases</code> map into a list of corresponding
	 * {@link AliasedField}s.
	 *
	 * @param namesByExpression The <code>FieldPath -> Aliases</code> map
	 * @return The list of corresponding {@link AliasedField}s
	 */
	protected static List<AliasedField> toSelectionFields(final Map<FieldPath, Set<String>> namesByExpression) {
		// Each alias gives one AliasedField, so a field with aliases {a, b} yields two entries and
		// a field with an empty alias set yields none. The order follows map iteration.
		final List<AliasedField> result = new ArrayList<>();
		for (final Map.Entry<FieldPath, Set<String>> entry : namesByExpression.entrySet()) {
			final Set<String> aliases = entry.getValue();
			aliases
				.forEach(alias -> {
					final FieldPath fieldPath = entry.getKey();

					result.add(AliasedField.create(alias, fieldPath));
				});
		}
		return result;
	}

	/**
	 * Converts the filters map passed in argument into a {@link ICondition}.
	 *
	 * @param filters The map of filtered {@link AliasedField aliased fields} to their filter value.
	 * @return The {@link ICondition} combining all the filters.
	 */
	protected ICondition convertFiltersToCondition(final Map<AliasedField, Object> filters) {
		// No filters gives TRUE, so nothing is filtered out. Otherwise each entry gives one
		// inOrEqual condition on its field path, and all of them are ANDed.
		return filters.isEmpty() ? BaseConditions.TRUE :
			BaseConditions.and(filters
				.entrySet()
				.stream()
				.map(e -> BaseConditions.inOrEqual(e.getKey().getFieldPath(), e.getValue()))
				.collect(Collectors.toList()));
	}

}
