package com.selsaren.desc.impl;

import com.selsaren.desc.IOptimizationDescription;
import com.selsaren.util.impl.QfsToStringBuilder;

import java.util.Collections;
import java.util.List;

/**
 * Equality is by optimization type and by field list, in order.
 */
public class OptimizationDescription implements IOptimizationDescription {
	/** Optimized fields */
	protected final List<String>		fieldsNames;
	/** Type of optimization */
	protected final Optimization		optimizationType;

	/**
	 * Constructs an optimization for a single field.
	 *
	 * @param fieldName Name of field to optimize.
	 * @param optimizationType Type of optimization.
	 *
	 */
	public OptimizationDescription(String fieldName, Optimization optimizationType) {
		// The single-field list is immutable.
		this(Collections.singletonList(fieldName), optimizationType);
	}

	/**
	 * Constructs an optimization for multiple fields.
	 *
	 * @param fieldsNames List of names of fields to optimize.
	 * @param optimizationType Type of optimization.
	 *
	 */
	public OptimizationDescription(List<String> fieldsNames, Optimization optimizationType) {
		// The list is kept by reference, so later changes by the caller alter equals and hashCode.
		this.fieldsNames = fieldsNames;
		this.optimizationType = optimizationType;
	}

	@Override
	public List<String> getFieldsNames() {
		return fieldsNames;
	}

	@Override
	public Optimization getType() {
		return optimizationType;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null || getClass() != o.getClass())
			return false;
		OptimizationDescription that = (OptimizationDescription) o;
		if (optimizationType != that.optimizationType)
			return false;
		// List equality is order-sensitive: fields [a, b] and [b, a] give different descriptions.
		if (!fieldsNames.equals(that.fieldsNames))
			return false;
		return true;
	}

	@Override
	public int hashCode() {
		int result = fieldsNames.hashCode();
		result = 31 * result + optimizationType.hashCode();
		return result;
	}

	@Override
	public String toString() {
		return QfsToStringBuilder
				.describe(this)
				.append("optimizationType", optimizationType)
				.append("fieldsNames", fieldsNames)
				.toString();
	}
}
