package com.syvirel.biz.pivot.query.impl;

import com.ixdaro.database.api.query.AliasedField;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.selsaren.store.selection.ISelection;
import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.ILevel;
import com.syvirel.biz.pivot.query.ILocationInterpreter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

/**
 * Default implementation of a {@link ILocationInterpreter}.
 *
 */
public class DefaultLocationInterpreter implements ILocationInterpreter {

	/** The underlying cube view */
	protected final ISelection underlyingView;

	/** Global list of book keeping properties */
	protected final Properties properties;

	/**
	 * Constructor
	 *
	 * @param underlyingView The underlying cube view
	 * @param properties Global list of book keeping properties
	 */
	public DefaultLocationInterpreter(ISelection underlyingView, Properties properties) {
		super();
		this.underlyingView = underlyingView;
		this.properties = properties;
	}

	@Override
	public ICondition buildCondition(final IActivePivot cube,
			final Collection<ILocation> locations,
			final Collection<String> measures) {
		// Create one filter condition per location
		final ArrayList<ICondition> allLocationConditions = new ArrayList<>();
		for(final ILocation location: locations) {
			final List<ICondition> ops = locationConditions(cube.getHierarchies(), location);

			// The null check allows overrides of locationConditions to return null; the default
			// one here always returns a list.
			if(ops != null && !ops.isEmpty()) {
				if(ops.size()==1) {
					// Avoids building a AND with a single predicate.
					allLocationConditions.add(ops.get(0));
				} else {
					// Per location the level conditions are ANDed, and the locations are ORed
					// below, e.g. two locations with two levels each give OR(AND(a,b), AND(c,d)).
					allLocationConditions.add(BaseConditions.and(ops));
				}
			}
		}

		// Null means no filter, including when locations is empty or no level could be in the
		// provider; callers must accept null.
		if(allLocationConditions.isEmpty()) {
			// No filters
			return null;
		} else if(allLocationConditions.size()==1) {
			// Single filter condition, that's the one returned.
			return allLocationConditions.get(0);
		} else {
			// Multiple filter conditions (logical OR of all filter conditions)
			return BaseConditions.or(allLocationConditions);
		}
	}

	/**
	 * Creates the filter operands on a given {@link ILocation}.
	 *
	 * @param hierarchies the hierarchies of the cube the location belongs to
	 * @param location The current location
	 * @return The filter operands.
	 */
	protected List<ICondition> locationConditions(List<? extends IHierarchy> hierarchies, final ILocation location) {

		final Map<String, AliasedField> fieldsByAlias = this.underlyingView.getFieldsByAlias();

		// Create restrictions on each dimension
		final List<ICondition> operands = new ArrayList<>();

		// Location hierarchy d maps to cube hierarchy d + 1. Operands come out from the last
		// hierarchy and deepest level backwards.
		for(int d = location.getHierarchyCount()-1; d >= 0; --d) {
			final List<? extends ILevel> levels = hierarchies.get(d + 1).getLevels();
			// Create restrictions on each level
			for(int l = location.getLevelDepth(d) -1; l >= 0; --l) {
				final ILevel level = levels.get(l);
				// Add a restriction for this
				if(level.getLevelInfo().getClassificationType().canBeInProvider()) {
					final Object value = location.getCoordinate(d, l);
					// Fails with a NullPointerException naming the level when it has no selection
					// field.
					final String selectionFieldName = Objects.requireNonNull(level.getLevelInfo().getSelectionField(),
							() -> "Level " + level.getLevelInfo().getIdentifier() + " does not have an underlying selection field");
					final AliasedField selectionField = fieldsByAlias.get(selectionFieldName);

					ICondition cond;
					// A null coordinate adds TRUE, which does not restrict that level.
					if(value == null) {
						cond = BaseConditions.TRUE;
					} else if(value instanceof Collection<?>) {
						// IN condition
						cond = BaseConditions.in(selectionField.getFieldPath(), (Collection<?>) value);
					} else {
						// Simple equals to attribute
						cond = BaseConditions.equal(selectionField.getFieldPath(), value);
					}
					operands.add(cond);
				}
			}
		}

		return operands;
	}
}
