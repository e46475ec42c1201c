package com.syvirel.biz.pivot.definitions;

import com.syvirel.fwk.IClone;

import java.util.List;

/**
 * Holds all the measures of a cube, split by kind: post-processed, aggregated, advanced aggregated
 * and native. It also holds the names of the default measures. Each setter replaces the whole list
 * or array of its kind. The imported items are IMeasureMemberDescription, so any kind of measure
 * can be imported.
 */
public interface IMeasuresDescription
		extends IClone<IMeasuresDescription>, IDescriptionWithImports<IMeasureMemberDescription> {

	/** @return Post processing measures. */
	public List<IPostProcessorDescription> getPostProcessorsDescription();

	/** @return Aggregated measures. */
	public List<IAggregatedMeasureDescription> getAggregatedMeasuresDescription();

	/** @return Advanced Aggregated measures. */
	public List<IAdvancedAggregatedMeasureDescription> getAdvancedAggregatedMeasuresDescription();

	/** @return Default measures. */
	public String[] getDefaultMeasures();

	/** @return The native measures. */
	public List<INativeMeasureDescription> getNativeMeasures();

	/**
	 * Set the list of {@code INativeMeasureDescription}.
	 *
	 * @param nativeMeasures
	 */
	void setNativeMeasures(List<INativeMeasureDescription> nativeMeasures);

	/**
	 * Set the post processors descriptions
	 *
	 * @param postProcessorsDescription
	 */
	public void setPostProcessorsDescription(List<IPostProcessorDescription> postProcessorsDescription);

	/**
	 * Set the Aggregated measure descriptions
	 *
	 * @param aggregatedMeasuresDescription
	 */
	public void setAggregatedMeasuresDescription(List<IAggregatedMeasureDescription> aggregatedMeasuresDescription);

	/**
	 * Set the Advanced Aggregate measure descriptions
	 *
	 * @param advancedAggregatedMeasuresDescription
	 */
	public void setAdvancedAggregatedMeasuresDescription(
			List<IAdvancedAggregatedMeasureDescription> advancedAggregatedMeasuresDescription);

	/**
	 * Set the default measures for this structure
	 *
	 * @param defaultMeasures
	 */
	public void setDefaultMeasures(String[] defaultMeasures);

}
