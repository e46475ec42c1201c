package com.syvirel.biz.pivot.definitions;

/**
 * <p>
 * This interface allows to describe an aggregated measure and a calculated measure.
 * It provides the setters and also the getters to retrieve the information related to a measure, an aggregation function and the field name event for the calculated measure.
 * An aggregated measure is a measure that have an aggregation function. For example, on an ADD fonction, the aggregated measure "Sales" can be aggregated on "HierarchyCountry/CountryUK".
 * A calculated measure is a measure that need several aggregated measures in entry.
 * </p>
 * 
 */
public interface IAggregatedMeasureDescription extends IBasicAggregatedMeasureDescription {
	
	/**
	 * Set the measure name.
	 * 
	 * @param name
	 *            the measure name.
	 * @return <code>this</code>
	 */
	@Override
	IAggregatedMeasureDescription setName(String name);

	/**
	 * Set the preProcessed aggregation name.<br>
	 * The preProcessed aggregation is for example "VectorSUM" or "VectorMAX" or...
	 * 
	 * @param preProcessedAggregation
	 *            the preProcessed aggregation name.
	 * @return <code>this</code>
	 */
	@Override
	IAggregatedMeasureDescription setPreProcessedAggregation(String preProcessedAggregation);

	/**
	 * Set the field name (ie: the measure description).
	 * 
	 * @param fieldName
	 *            the field name.
	 * @return <code>this</code>
	 */
	IAggregatedMeasureDescription setFieldName(String fieldName);

	/**
	 * Get the field name. Thus, the measure description.
	 * 
	 * @return the field name.
	 */
	String getFieldName();
}
