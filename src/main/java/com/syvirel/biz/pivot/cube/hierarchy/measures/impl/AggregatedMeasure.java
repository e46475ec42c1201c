package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.selsaren.agg.IAggregationFunction;
import com.selsaren.agg.IGenericAggregationFunction;
import com.syvirel.fwk.Registry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Default implementation for the {@link IAggregatedMeasure} interface.
 * 
 */
public class AggregatedMeasure<I, A> extends AAggregatedMeasure<I, A> {

	/** serialVersionUID */
	private static final long serialVersionUID = 60000L;
	
	/** fields for native measures */
	public static final List<String> NATIVE_MEASURES_NAMES = Arrays.asList("contributors.COUNT", "update.TIMESTAMP");

	/** the default list of continuous query handler keys for this type of measures */
	private static final List<String> CONTINUOUS_QUERY_HANDLER_KEYS = Collections.singletonList("STORED_PRIMITIVE");

	/** The name of the aggregated field */
	protected final String fieldName;

	/**
	 * Creates an aggregated measure.
	 *
	 * @param fieldName the name of the measure's underlying aggregated field
	 * @param measureName the public name of the measure
	 * @param valueType the type of the measure
	 * @param aggregationFunctionKey the key of the aggregation function
	 *
	 * @see IMeasureMember#getName()
	 */
	public AggregatedMeasure(String fieldName, String measureName, int valueType, String aggregationFunctionKey) {
		// The key is resolved through the registered generic aggregation function plugin and cast,
		// so a key that resolves to a function that is not an IAggregationFunction fails here with
		// a ClassCastException. Folder, formatter and group stay null and the measure is visible.
		this(fieldName, measureName, valueType, (IAggregationFunction) Registry.getPlugin(IGenericAggregationFunction.class).valueOf(aggregationFunctionKey), null, null, null, true);
	}

	/**
	 * Creates an aggregated measure.
	 *
	 * @param fieldName the name of the aggregated field
	 * @param measureName the name of the measure
	 * @param valueType the type of the measure
	 * @param aggregationFunction the aggregation function
	 *
	 * @see IMeasureMember#getName()
	 */
	public AggregatedMeasure(String fieldName, String measureName, int valueType, IAggregationFunction aggregationFunction) {
		this(fieldName, measureName, valueType, aggregationFunction, null, null, null, true);
	}

	/**
	 * Creates an aggregated measure.
	 *
	 * @param fieldName the name of the aggregated field
	 * @param measureName the public name of the measure
	 * @param dataType the type of the measure
	 * @param aggregationFunction the aggregation function
	 * @param folder the folder for UIs
	 * @param formatter the default formatter
	 * @param measureGroup the group the measure belongs to : 1st level of folder
	 * @param visible the visibility of the measure to aggregate providers clients
	 *
	 * @see IMeasureMember#getName()
	 */
	public AggregatedMeasure(String fieldName, String measureName, int dataType, IAggregationFunction aggregationFunction, String folder, String formatter, String measureGroup, boolean visible) {
		// Every plain aggregated measure is given the same single "STORED_PRIMITIVE" continuous
		// query handler key list.
		super(measureName, dataType, aggregationFunction, folder, formatter, measureGroup, visible, CONTINUOUS_QUERY_HANDLER_KEYS);
		this.fieldName = fieldName;
	}

	@Override
	public AggregatedMeasure<I, A> clone() {

		// Rebuilt from the same field, name, type and function. Properties and level info are then
		// handed over as the very objects this measure holds.
		final AggregatedMeasure<I, A> clonedMeasure = new AggregatedMeasure<I, A>(this.getFieldName(), this.getName(), this.dataType, this.aggregationFunction, this.getFolder(), this.getDefaultFormatter(), this.getGroup(), this.isVisible());
		clonedMeasure.setProperties(this.getProperties());
		clonedMeasure.setLevelInfo(this.getLevelInfo());

		return clonedMeasure;

	}

	@Override
	public String getFieldName() {
		return this.fieldName;
	}
	
	@Override
	public String getAggregationOnField() {
		// The field name joined to the function key, e.g. field "pnl" with key "SUM" gives
		// "pnl.SUM"; the native names "contributors.COUNT" and "update.TIMESTAMP" have this form.
		return fieldName + "." + aggregationFunction.key();
	}
}
