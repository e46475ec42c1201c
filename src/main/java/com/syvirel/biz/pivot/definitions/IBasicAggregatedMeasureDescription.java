package com.syvirel.biz.pivot.definitions;

/**
 * <p>
 * This interface allows to describe an aggregated measure.<br>
 * All description must implement this interface, it must have all the information needed to
 * create a {@link IMeasure} aggregated.
 * The methods provided are the getters and setters that can retrieve the information related to a
 * the name of measure and the aggregation function used to aggregate it in the leaves of the cube
 * </p>
 * 
 */
public interface IBasicAggregatedMeasureDescription extends IMeasureMemberDescription, IPropertiesDefinition {

	/**
	 * @return the measure name.
	 */
	@Override
	String getName();

	/**
	 * Set the measure name.
	 * 
	 * @param name
	 *            the measure name.
	 * @return <code>this</code>
	 */
	@Override
	IBasicAggregatedMeasureDescription setName(String name);

	/**
	 * Set the preProcessed aggregation name.<br>
	 * The preProcessed aggregation is for example "VectorSUM" or "VectorMAX" or...
	 * 
	 * @param preProcessedAggregation
	 *            the preProcessed aggregation name.
	 * @return <code>this</code>
	 */
	IBasicAggregatedMeasureDescription setPreProcessedAggregation(String preProcessedAggregation);

	/**
	 * @return the preProcessed name of the aggregation applied to this measure when it is created.
	 */
	String getPreProcessedAggregation();
}
