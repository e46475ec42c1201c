package com.ixdaro.activepivot.core.impl.private_.cube.provider.jit;

import com.selsaren.pivot.agg.IAggregatedElement;
import com.selsaren.pivot.agg.IMultiFieldAggregatedElement;
import com.selsaren.pivot.agg.impl.MultiFieldAggregatedElement;
import com.selsaren.pivot.agg.impl.SingleFieldAggregatedElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAdvancedAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IBasicAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import lombok.Data;
import lombok.Getter;

@Data
public class MeasureToAggregationConverter implements Function<IMeasureMember, IAggregatedElement> {

	@Getter
	private final Map<String, String> aliasToExpression;

	@Override
	public IAggregatedElement apply(final IMeasureMember measure) {
		// The native check is done by name before the type checks. A native measure must therefore
		// be an IBasicAggregatedMeasure, or the cast fails.
		if (isNativeMember(measure)) {
			return convertNativeMeasure((IBasicAggregatedMeasure<?, ?>) measure);
		} else if (measure instanceof IBasicAggregatedMeasure) {
			return convertMeasure((IBasicAggregatedMeasure<?, ?>) measure);
		} else if (measure instanceof IAdvancedAggregatedMeasure) {
			return convertMeasure((IAdvancedAggregatedMeasure<?>) measure);
		}
		// Only basic and advanced aggregated measures can be converted; any other type ends here.
		throw new UnsupportedOperationException("Cannot support measure " + measure + " of type " + measure.getClass().getName());
	}

	/**
	 * Returns whether a given measure member is native, meaning it is computed
	 * internally and not representing a user-defined aggregation over an actual alias.
	 * @param measureMember the measure member to check
	 * @return whether the member is native
	 */
	private boolean isNativeMember(final IMeasureMember measureMember) {
		final String measureName = measureMember.getName();
		return "contributors.COUNT".equals(measureName)
				|| "update.TIMESTAMP".equals(measureName);
	}

	/**
	 * Converts a native measure.
	 *
	 * <p>
	 *   Native measures have an associated expression which is passed on directly
	 *   to the provider builder to be used internally, without having to resolve
	 *   a corresponding field through the {@link #aliasToExpression mapping}
	 * </p>
	 *
	 * @param measure the measure to convert
	 * @return the aggregated element
	 */
	private IAggregatedElement convertNativeMeasure(final IBasicAggregatedMeasure<?, ?> measure) {
		// A native measure's field name is used as the expression itself and is not looked up in
		// aliasToExpression.
		final String fieldExpression = measure.getFieldName(); // preserve reference
		// Only "contributors" and "update" are accepted as native fields. Any other name fails
		// with an AssertionError.
		if (!isNativeField(fieldExpression)) {
			throw new AssertionError("Unknown field of native measure. Got "
					+ fieldExpression + " for " + measure);
		}
		return new SingleFieldAggregatedElement(
				measure.getName(),
				fieldExpression,
				measure.getDataType(),
				measure.getAggregationFunction()
		);
	}

	/**
	 * The {@code contributors} and {@code update} fields are reserved fields and cannot have a corresponding alias.
	 * @param fieldName the name of the field to check
	 * @return whether the field name passed as argument is one of the reserved fields
	 */
	private boolean isNativeField(final String fieldName) {
		return "contributors".equals(fieldName)
				|| "update".equals(fieldName);
	}

	/**
	 * Converts a measure simply by looking up its corresponding field.
	 * @param measure the measure to convert
	 * @return the aggregated element
	 */
	private IAggregatedElement convertMeasure(final IBasicAggregatedMeasure<?, ?> measure) {
		// The field name is treated as an alias and resolved through the map. Whatever the map
		// returns is passed on unchecked.
		final String fieldExpression = aliasToExpression.get(measure.getFieldName());
		return new SingleFieldAggregatedElement(
				measure.getName(),
				fieldExpression,
				measure.getDataType(),
				measure.getAggregationFunction()
		);
	}

	/**
	 * Converts a measure simply by looking up all its corresponding fields.
	 * @param measure the measure to convert
	 * @return the aggregated element
	 */
	private IAggregatedElement convertMeasure(final IAdvancedAggregatedMeasure<?> measure) {
		// Collectors.toUnmodifiableList rejects null elements, so every field name must map to a
		// non-null expression. The order of the field names is kept.
		final List<String> fieldExpressions = measure.getFieldNames().stream()
				.map(aliasToExpression::get)
				.collect(Collectors.toUnmodifiableList());
		return new MultiFieldAggregatedElement(
				measure.getName(),
				fieldExpressions,
				measure.getDataType(),
				((IMultiFieldAggregatedElement) measure).getAggregationFunction()
		);
	}

}
