package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.memory.impl.ActiveCollector;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Collections;

/**
 * Abstract implementation of {@link IPostProcessedRetrieval} that already
 * contains all the operations that do not depend on how sub-children are merged.
 *
 */
public abstract class APostProcessedRetrieval extends AAggregatesRetrieval implements IPostProcessedRetrieval {
	private static final long serialVersionUID = 1L;

	/** The measure we are retrieving */
	protected final IPostProcessedMeasure measure;

	/** The post processor computing the measure */
	protected final IPostProcessor postProcessor;

	/**
	 * Constructor.
	 *
	 * @param measure the post-processed measure to retrieve
	 * @param postProcessor the post-processor
	 */
	protected APostProcessedRetrieval(CancellableCountedCompleter<?> parent, IExecutionPlan executionPlan, IScopeLocation location, int partition, IPostProcessedMeasure measure, IPostProcessor postProcessor) {
		super(parent,executionPlan,location,partition);
		this.measure = measure;
		this.postProcessor = postProcessor;
	}

	@Override
	public final void asyncExec() {
		// Each call consumes one pending dependency. Only the call that finds the count already at
		// zero forks, so the task runs once, after every dependency has signalled.
		if ( this.decrementPendingCountUnlessZero()== 0) {
			this.fork();
		}
	}

	/**
	 * Running the task does no work of its own; the method is final so subclasses cannot add any.
	 */
	@Override
	protected final void computeSafely() { }

	@Override
	public Collection<? extends IPostProcessedMeasure> getMeasures() {
		return Collections.singleton(measure);
	}

	@Override
	public IPostProcessedMeasure getMeasure() {
		return measure;
	}

	@Override
	public IPostProcessor getPostProcessor() {
		return postProcessor;
	}

	/**
	 * Every fence obtained here must be handed back through releaseFence, in a finally block as
	 * completeResult does.
	 */
	protected Object acquireFence() {
		return ActiveCollector.acquireFastFence();
	}

	protected void releaseFence(Object fence) {
		ActiveCollector.releaseFastFence(fence);
	}
}
