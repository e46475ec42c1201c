package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

public interface IWriteableMeasuresProvider extends IMeasuresProvider {

	/**
	 * The additional measures provider rejects a name that either layer already holds, throwing
	 * IllegalArgumentException.
	 */
	void addMeasure(IMeasureMember measure);

	/**
	 * Add a post processor without initializing it. The post processor must be for
	 * an additional measure.
	 *
	 * @param measure The additional measure for which a PP should be added
	 * @param postProcessor The post processor to add
	 * @throws IllegalArgumentException If the measure is not an additional measure or a post processor
	 * for this measure already exist
	 */
	void addPostProcessor(IPostProcessedMeasure measure, IPostProcessor postProcessor);
}
