/*
 * Gives post-processor creation access to the pivot and its measures provider.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures;

import com.syvirel.biz.pivot.IActivePivot;

public interface IPostProcessorCreationContext {

	IActivePivot getPivot();
	
	IMeasuresProvider getMeasuresProvider();
}
