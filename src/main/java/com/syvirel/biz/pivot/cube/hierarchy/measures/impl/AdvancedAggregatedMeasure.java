package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.ixdaro.agg.IUserDefinedAggregateFunction;
import com.selsaren.store.Types;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAdvancedAggregatedMeasure;

import java.util.Collections;
import java.util.List;

public class AdvancedAggregatedMeasure<A> extends AMeasureMember implements IAdvancedAggregatedMeasure<A> {

	/** Serial Version UID  */
	private static final long serialVersionUID = 60000L;
	
	/**
	 * A shared immutable list, so every instance reports the same single handler key.
	 */
	private static final List<String> CONTINUOUS_QUERY_HANDLER_KEYS = Collections.singletonList("STORED_PRIMITIVE");
	/**
	 * Field names the measure is applied to
	 */
	protected final String[] fieldNames;

	protected final IUserDefinedAggregateFunction aggregationFunction;
	
	/**
	 * @param name Measure's name (maps to alias in Cube.described by a Schema)
	 * @param dataType The type of data used for a measure member
	 * @param aggFun Aggregation Function to be used
	 */
	public AdvancedAggregatedMeasure(
			final String[] fieldNames,
			String name,
			int dataType, 
			final IUserDefinedAggregateFunction aggFun) {
		// Defaults: no folder, formatter or group, and the measure is visible.
		this(fieldNames, name, dataType, aggFun, null, null, null,true);
	}
	
	public AdvancedAggregatedMeasure(
			final String[] fieldNames,
			String name,
			final int dataType,
			final IUserDefinedAggregateFunction function,
			String folder,
			String formatter,
			String measureGroup,
			boolean visible) {
		super(name, dataType, folder, formatter, measureGroup, visible, CONTINUOUS_QUERY_HANDLER_KEYS);
		// Same dictionary check as single-field measures. It runs after the name has been
		// validated.
		if (Types.isDictionary(dataType)) {
			throw new IllegalStateException("Measures cannot aggregate dictionary codes: " + name);
		}
		this.fieldNames = fieldNames;
		this.aggregationFunction = function;
	}

	@Override
	public List<String> getFieldNames() {
		// List.of copies the array into an immutable list. It throws NullPointerException if the
		// array or any field name is null.
		return List.of(this.fieldNames);
	}

	@Override
	public String getAggregationOnField() {
		// Always null, because this measure reads several fields. Use getFieldNames instead.
		return null;
	}

	@Override
	public IUserDefinedAggregateFunction getAggregationFunction() {
		return this.aggregationFunction;
	}
}
