package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.definitions.IMeasureMemberDescription;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

import java.util.Collection;

/**
 * Source of measure members and their post-processors, looked up by name.
 */
public interface IMeasuresProvider {

	/**
	 * Get the measure described by its unique name. Should
	 * be used only on delegation cases.
	 * 
	 * @param uniqueName The name to read the measure
	 * @return The measure
	 */
	IMeasureMember getMeasure(String uniqueName);

	/**
	 * @return All measure's names.
	 */
	Collection<String> getAllMeasureNames();

	/**
	 * @param uniqueName The name to look for
	 * @return True if this provider contains a measure with this name or
	 * unique name
	 */
	boolean containsMeasure(String uniqueName);
	
	/**
	 * Get the post processor associated with
	 * the given measure
	 * 
	 * 
	 * @param measure The post-processed measure
	 * @return The post processor
	 * @throws IllegalArgumentException if no post processor
	 * is associated with this measure
	 */
	IPostProcessor getPostProcessor(
			IPostProcessedMeasure measure) throws NullPointerException, IllegalArgumentException;
	
	/**
	 * Get all the available post processor measures
	 * 
	 * @return The collection of all available post processor
	 * measures
	 */
	Collection<IPostProcessedMeasure> getAllPostProcessorsMeasures();

	/**
	 * These describe measures layered on top of the wrapped provider.
	 */
	Collection<IMeasureMemberDescription> getAdditionalMeasuresDescriptions();

	boolean isAdditionalMeasure(String measureName);

	/**
	 * Wrapping providers forward this call to the provider they wrap, so the result reaches past
	 * every layer.
	 */
	IMeasuresProvider getUnderlying();

	/**
	 * Returns a view that exposes only the given measure names.
	 */
	IMeasuresProvider restrict(Collection<String> availableMeasures);
}
