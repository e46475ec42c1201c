package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.ixdaro.database.api.query.AliasedField;
import com.ixdaro.database.api.schema.FieldPath;
import com.selsaren.condition.ICondition;
import com.selsaren.condition.impl.BaseConditions;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/**
 * Compiler used to visit ActivePivot filters and create equivalent Database
 * filters.
 */
public class DatabaseConditionCompiler implements IFilterVisitor<ICondition> {

	protected final List<FieldPath> fieldPathPerCoordinate;

	protected final boolean ignoreAnalysisHierarchies;

	public DatabaseConditionCompiler(
			final AliasedField[] selectionFieldPerCoordinate,
			final boolean ignoreAnalysisHierarchies) {
		// Null fields stay null in the list. This keeps the list index equal to the coordinate
		// index that equals and in look up.
		this(Stream.of(selectionFieldPerCoordinate)
				.map(field -> null == field ? null : field.getFieldPath())
				.collect(Collectors.toList()),
				ignoreAnalysisHierarchies);
	}

	@Override
	public ICondition alwaysFalse() {
		return BaseConditions.FALSE;
	}

	@Override
	public ICondition alwaysTrue() {
		return BaseConditions.TRUE;
	}

	@Override
	public ICondition equals(final int mappingCoord, final Object value) {
		// A null value removes the restriction on this coordinate (TRUE). It does not match rows
		// whose value is null.
		if (value == null) {
			// null filter, do not visit
			return alwaysTrue();
		}

		return BaseConditions.equal(fieldPathPerCoordinate.get(mappingCoord), value);
	}

	@Override
	public ICondition in(final int mappingCoord, final Iterator<Object> valuesIt) {
		// Collect the filtered values, removing duplicates
		// If there is a null in the filter, do not visit
		final Set<Object> values = new HashSet<>();

		while (valuesIt.hasNext()) {
			final Object next = valuesIt.next();
			// One null anywhere turns the whole filter into TRUE, even after other values were
			// collected. For example, {a, null, b} gives no restriction.
			if (next == null) {
				return alwaysTrue();
			} else {
				values.add(next);
			}
		}

		if (values.isEmpty()) {
			// The filter is empty, do not visit
			return alwaysTrue();
		} else if (values.size() == 1) {
			// there is exactly one value in the filter, perform
			// equals
			return equals(mappingCoord, values.iterator().next());
		} else {
			return BaseConditions.in(fieldPathPerCoordinate.get(mappingCoord), values);
		}
	}

	@Override
	public ICondition and(ICondition v1, ICondition v2) {
		return BaseConditions.and(v1, v2);
	}

	@Override
	public ICondition and(List<ICondition> values) {
		// Any FALSE in the list makes the whole AND FALSE, so no condition is built. The
		// two-argument and() does not do this and passes FALSE straight through.
		if (values.contains(alwaysFalse())) {
			return alwaysFalse();
		} else {
			return BaseConditions.and(values);
		}
	}

	@Override
	public ICondition or(ICondition v1, ICondition v2) {
		return BaseConditions.or(v1, v2);
	}

	@Override
	public ICondition or(List<ICondition> values) {
		// Any TRUE in the list makes the whole OR TRUE. The two-argument or() does not
		// short-circuit.
		if (values.contains(alwaysTrue())) {
			return alwaysTrue();
		} else {
			return BaseConditions.or(values);
		}
	}

	@Override
	public ICondition not(final ICondition value) {
		return BaseConditions.not(value);
	}

	@Override
	public boolean shouldIgnoreAnalysisLevels() {
		return this.ignoreAnalysisHierarchies;
	}

	public DatabaseConditionCompiler(
			final List<FieldPath> fieldPathPerCoordinate,
			final boolean ignoreAnalysisHierarchies) {
		this.fieldPathPerCoordinate = fieldPathPerCoordinate;
		this.ignoreAnalysisHierarchies = ignoreAnalysisHierarchies;
	}
}
