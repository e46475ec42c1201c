/*
 * Holds the pivot and measures provider that post-processor factories receive on creation; both
 * are fixed at construction and returned exactly as given.
 */
package com.syvirel.biz.pivot.cube.hierarchy.measures.impl;

import com.syvirel.biz.pivot.IActivePivot;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessorCreationContext;

public class PostProcessorCreationContext implements IPostProcessorCreationContext {

	protected final IActivePivot pivot;
	protected final IMeasuresProvider measuresProvider;

	/**
	 * No null checks are made; either argument may be null and is then returned as null.
	 */
	public PostProcessorCreationContext(final IActivePivot pivot, final IMeasuresProvider measuresProvider) {
		this.pivot = pivot;
		this.measuresProvider = measuresProvider;
	}

	@Override
	public IActivePivot getPivot() {
		return pivot;
	}

	@Override
	public IMeasuresProvider getMeasuresProvider() {
		return measuresProvider;
	}

}
