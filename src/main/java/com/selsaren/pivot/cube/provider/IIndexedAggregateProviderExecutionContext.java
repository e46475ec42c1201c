package com.selsaren.pivot.cube.provider;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.pool.IMixedWorkloadPool;

/**
 * Execution context whose processing is performed by a root task producing bitmaps.
 *
 */
public interface IIndexedAggregateProviderExecutionContext extends IAggregateProviderExecutionContext {

	/**
	 * Returns the root task in which subtasks can be added.
	 *
	 * @return root task in which subtasks can be added.
	 */
	MultiCancellableCountedCompleter<IBitmap[]> getTask();
	
	/**
	 * Sets execution to an asynchronous mode where subtasks
	 * can be added to the root task. The submission is performed
	 * using the given pool.
	 * 
	 * @param pool in which mixed task must be submitted
	 */
	void asyncExec(IMixedWorkloadPool pool);
	
	/**
	 * Retrieves the result of the execution of the current context.
	 *
	 * @return the result of execution
	 */
	default IBitmap[] getResult() {
		// This reads the root task's raw result without waiting for it. Call it only after the
		// task has completed, otherwise the result may not be filled in yet.
		return getTask().getRawResult();
	}

}
