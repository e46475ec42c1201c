package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.ixdaro.fwk.IxdaRoException;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;

/**
 * Interface for a post-processed measure, the name of this measure is actually its screen name
 * 
 *
 */
public interface IPostProcessedMeasure extends IMeasureMember {
	
	/**
	 * Prepare the initialization of this post-processor.
	 * </p>
	 * It must prepare the underlying postProcessor to be initialized
	 * with the {@link #init()} method
	 * 
	 * @param pp The post-processor to initialize
	 */
	void prepareInit(IPostProcessor pp);
	
	/**
	 * Explicitly init the post processor by calling {@link IPostProcessor#init(String, java.util.Map)}
	 * 
	 * @throws IxdaRoException
	 */
	void init() throws IxdaRoException;
	
	
	/**
	 * Builds a post-processor for this measure from the pivot and the measures provider held by
	 * the context.
	 */
	IPostProcessor createPostProcessor(IPostProcessorCreationContext context);

	
	/**
	 * @return The key of the post-processor type that is registered in the registry
	 */
	public String getPostProcessorType();
}
