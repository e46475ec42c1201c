package com.ixdaro.pivot.contribution.impl;

import com.ixdaro.activepivot.core.intf.internal.contribution.IDataContributor;
import com.syvirel.biz.pivot.IActivePivotSchema;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * Data contributor used for distributed cubes.
 * <p>
 * It contributes nothing by itself: starting completes immediately.
 *
 */
public class DistributedDataContributor implements IDataContributor {

	/**
	 * Default constructor.
	 */
	public DistributedDataContributor() {
		super();
	}

	@Override
	public CompletionStage<Void> start(boolean sendInitialView) {
		// There is nothing to attach to, so start completes at once with a null result. stop() and
		// setSchema() do nothing.
		return CompletableFuture.<Void>completedStage(null);
	}

	@Override
	public void stop() {
	}

	@Override
	public void setSchema(IActivePivotSchema schema) {
	}

}
