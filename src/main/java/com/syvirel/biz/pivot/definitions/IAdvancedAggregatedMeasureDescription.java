package com.syvirel.biz.pivot.definitions;

/**
 * <p>
 * This interface allows to describe an advanced aggregated measure.<br>
 * An advanced aggregated measure is an measure that have an aggregation fonction and that is built
 * from several database measures. For example, an advanced aggregated measure "Weighted Average Price" can
 * be built from the measures "Price" and "Quantity"
 * </p>
 * 
 */
public interface IAdvancedAggregatedMeasureDescription extends IBasicAggregatedMeasureDescription {

	/**
	 * Set the measure name.
	 * 
	 * @param name
	 *            the measure name.
	 * @return <code>this</code>
	 */
	@Override
	IAdvancedAggregatedMeasureDescription setName(String name);

	/**
	 * Set the field names (ie: the measure description).
	 * 
	 * @param fieldNames
	 *            the field names.
	 * @return <code>this</code>
	 */
	IAdvancedAggregatedMeasureDescription setFieldNames(String[] fieldNames);

	/**
	 * Get the field names. Thus, the measure description. The dependencies.
	 * 
	 * @return the field names.
	 */
	String[] getFieldNames();

	/**
	 * Set the preProcessed aggregation name.<br>
	 * The preProcessed aggregation is for example "VectorSUM" or "VectorMAX" or...
	 * 
	 * @param preProcessedAggregation
	 *            the preProcessed aggregation name.
	 * @return <code>this</code>.
	 */
	@Override
	IAdvancedAggregatedMeasureDescription setPreProcessedAggregation(String preProcessedAggregation);
}
