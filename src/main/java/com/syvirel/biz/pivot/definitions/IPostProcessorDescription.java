package com.syvirel.biz.pivot.definitions;

/**
 * Definition of any post-processing measure should implement this interface.
 *
 */
public interface IPostProcessorDescription extends IMeasureMemberDescription, IPluginDefinition {

	/**
	 * Returns a comma-separated list representing the path of underlying measures used by the
	 * post-processing measure.
	 *
	 * @return underlying measures description.
	 */
	String getUnderlyingMeasures();

	/**
	 * Returns a comma-separated list of continuous query handlers attached to this post-processing
	 * measure.
	 *
	 * @return continuous query handlers description.
	 */
	String getContinuousQueryHandlers();

	/**
	 * Sets the expression representing the path of underlying measures used by the post-processing
	 * measure. For instance, the parameter for a revenue post-processor could be "[Measures].[PnL]".
	 *
	 * @param underlyingMeasures comma-separated list of underlying measures.
	 */
	void setUnderlyingMeasures(String underlyingMeasures);

	/**
	 * Sets the continuous query handlers attached to this post-processing measure.
	 *
	 * @param continuousQueryHandlers continuous query handlers description.
	 */
	void setContinuousQueryHandlers(String continuousQueryHandlers);

	/** {@inheritDoc} */
	@Override
	IPostProcessorDescription clone();

}
