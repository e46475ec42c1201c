package com.syvirel.biz.pivot.query.aggregates.impl;

import com.ixdaro.properties.PropertyRegistry;
import com.ixdaro.properties.impl.IxdaRoProperty;
import com.selsaren.column.IColumn;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.util.impl.QfsConcurrency;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.plan.impl.ExecutionPlan;

import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Consume the given primitive columns.
 * <p>
 * It groups primitive retrievals per mixed workload pool and per location to consume.
 * <p>
 * The tasks involved are:
 * <ul>
 * <li> {@link PrimitiveRetrievalsPerPoolTask} which consumes all primitive retrievals associated to a given mixed workload pool.
 * <li> {@link PrimitiveRetrievalsPerPoolPerLocationTask} which consumes all primitive retrievals located at the given column's location that are associated to a given mixed workload pool.
 * </ul>
 */
public class PrimitiveRetrievalsPerPoolTask extends CancellableCountedCompleterWithChildren<Void> {

	private static final long serialVersionUID = 1L;

	/** The task pool to which the retrieval tasks are submitted when feasible */
	protected IMixedWorkloadPool taskPool;
	
	/** Tasks to perform */
	protected PrimitiveRetrievalsPerPoolPerLocationTask[] subtasks;

	/**
	 * Constructor. 
	 * 
	 * @param completer
	 * 		The completer lying above this task
	 * @param executionPlan
	 * 		An execution plan
	 * @param primitiveColumn
	 * 		Column of primitive retrievals to execute
	 * @param aggregationColumn
	 * 		Column of aggregation retrievals to execute
	 * @param pool
	 * 		The task pool to which the tasks are submitted
	 */
	public PrimitiveRetrievalsPerPoolTask(
			CancellableCountedCompleter<?> completer,
			ExecutionPlan executionPlan,
			IColumn<IPrimitiveRetrieval[]> primitiveColumn,
			IColumn<IPrimitiveRetrieval[]> aggregationColumn,
			IMixedWorkloadPool pool) {
		super(completer);

		//Add parent before adding own children
		CancellableCountedCompleterWithChildren.addChild(completer, this);
		this.taskPool = pool;

		// For continuous retrievals, unless the full fork property is set,
		// retrievals are executed inline instead of being forked.
		boolean fullFork = !executionPlan.getRetriever().isContinuous
				|| PropertyRegistry.getBoolean(IxdaRoProperty.PRIMITIVE_FULL_FORK_PROPERTY, false);

		// Create a task for each location. Each tasks executes the primitive retrievals 
		// for its location.
		int maxLocations = Math.max(primitiveColumn.getCapacity(), aggregationColumn.getCapacity());
		// One slot per row, up to the larger column capacity. For capacities 3 and 5 there are 5
		// slots, and rows 3 and 4 read only the aggregation column. Rows with nothing in either
		// column stay null, so every loop over subtasks skips null entries.
		subtasks = new PrimitiveRetrievalsPerPoolPerLocationTask[maxLocations];
		for (int r = 0; r < maxLocations; ++r) {
			IPrimitiveRetrieval[] primitiveRetrievals = r < primitiveColumn.getCapacity() ? primitiveColumn.read(r) : null;
			IPrimitiveRetrieval[] aggregationRetrievals = r < aggregationColumn.getCapacity() ? aggregationColumn.read(r) : null;
			if (primitiveRetrievals != null || aggregationRetrievals != null) {
				// Primitive retrievals come first, then aggregation retrievals. For 2 and 3
				// retrievals the array has length 5, and the aggregation retrievals start at index
				// 2.
				IPrimitiveRetrieval[] retrievals = new IPrimitiveRetrieval[(primitiveRetrievals != null ? primitiveRetrievals.length : 0) + (aggregationRetrievals != null ? aggregationRetrievals.length : 0)];
				int i = 0;
				if (primitiveRetrievals != null) {
					System.arraycopy(primitiveRetrievals, 0, retrievals, 0, primitiveRetrievals.length);
					i = primitiveRetrievals.length;
				}
				if (aggregationRetrievals != null) {
					System.arraycopy(aggregationRetrievals, 0, retrievals, i, aggregationRetrievals.length);
				}
				// The subtask constructor registers itself as a child of this task.
				PrimitiveRetrievalsPerPoolPerLocationTask subtask = new PrimitiveRetrievalsPerPoolPerLocationTask(this, pool, retrievals, fullFork);
				subtasks[r] = subtask;
			}
		}
	}

	/**
	 * Submit this task to the query pool of {@link #taskPool}.
	 * If the call is made from the query or transaction pool of {@link #taskPool}, this task is forked.
	 */
	public void asyncExec() {
		// Check if we are running inside a fork join pool
		final ForkJoinPool currentPool = ForkJoinTask.getPool();
		
		// If we are already running on one of the task pool's pools, directly fork it.
		// Else submit it to the query pool.
		if(currentPool == this.taskPool.getQueryPool() || currentPool == this.taskPool.getTransactionPool()) {
			// Forking is used only from a worker of one of these two pools. Forking from any other
			// thread would place the task in the common pool, so it is submitted to the query pool
			// instead.
			fork();
		} else {
			this.taskPool.getQueryPool().submit(this);
		}
	}

	@Override
	protected void computeSafely() throws Throwable {
		QfsConcurrency.smartForkAll(this.subtasks);
	}

	@Override
	protected void onCancelledComputation(Throwable t) {
		// On cancellation, each remaining subtask is run synchronously on the current thread.
		for (int i = 0; i < this.subtasks.length; i++) {
			if (this.subtasks[i] != null)
				this.subtasks[i].compute();
		}
	}

	@Override
	public boolean hasCompletedWork() {
		// When not yet done, this reports completion only once every non-null subtask has
		// completed. A task whose slots are all null counts as completed.
		if (isDone()) {
			return true;
		}
		for (PrimitiveRetrievalsPerPoolPerLocationTask subTask : this.subtasks) {
			if (subTask != null && !subTask.hasCompletedWork())
				return false;
		}
		return true;
	}

	@Override
	public String toString() {
		return getClass().getSimpleName() +
				"{poolId = " + this.taskPool.getPoolId() +
				", tasks count = " + this.subtasks.length +
				"}";
	}

	/**
	 * Task executing primitive retrievals located at a given location for a given mixed workload pool.
	 */
	public static class PrimitiveRetrievalsPerPoolPerLocationTask extends CancellableCountedCompleterWithChildren<Void> {

		/** For serialization. */
		private static final long serialVersionUID = 1L;

		/** The mixed workload pool the retrievals belong to */
		protected IMixedWorkloadPool pool;
		/** Primitive retrievals to consume, located at the same location */
		protected IPrimitiveRetrieval[] retrievals;
		/** Should retrievals be forked or executed inline */
		protected boolean forkRetrievals;
		protected boolean hasCompletedWork;
		
		public PrimitiveRetrievalsPerPoolPerLocationTask(
				PrimitiveRetrievalsPerPoolTask completer,
				IMixedWorkloadPool pool,
				IPrimitiveRetrieval[] retrievals,
				boolean forkRetrievals) {

			super(completer);
			// Forces completer to wait on this task's completion before returning from its join()
			completer.addChild(this);

			this.pool = pool;
			this.retrievals = retrievals;
			this.forkRetrievals = forkRetrievals;
		}
		
		@Override
		protected void computeSafely() throws Throwable {

			for (IPrimitiveRetrieval retrieval : retrievals) {
				// Pools are compared by identity. Retrievals bound to another pool are skipped
				// here.
				if (retrieval.getMixedWorkloadPool() == pool) {
					executeRetrieval(retrieval);
				}
			}

			// Set only after every matching retrieval was executed or launched. It is never set
			// when the loop throws.
			hasCompletedWork = true;
		}

		/**
		 * Execute the retrieval.
		 * If {@link #forkRetrievals} is true, retrieval is forked, otherwise it is executed inline.
		 * 
		 * @param retrieval
		 * 		Retrieval to execute.
		 */
		protected void executeRetrieval(IPrimitiveRetrieval retrieval) {

			if (this.forkRetrievals) {
				retrieval.asyncExec();
			}
			else {
				retrieval.syncExec();
			}
		}

		@Override
		protected void onCancelledComputation(Throwable t) {

			// This runs matching retrievals inline whatever forkRetrievals says, and it does not
			// set hasCompletedWork.
			for (int i = 0; i < this.retrievals.length; i++) {
				if (this.retrievals[i].getMixedWorkloadPool() == pool) {
					this.retrievals[i].syncExec();
				}
			}
		}

		@Override
		public boolean hasCompletedWork() {

			return isDone() || hasCompletedWork;
		}
		
		@Override
		public String toString() {
			StringBuilder b = new StringBuilder();
			
			b.append(getClass().getSimpleName());
			b.append(" pool id = ").append(pool.getPoolId());
			// Requires at least one retrieval. All retrievals of a subtask come from the same row.
			b.append(", location = ").append(retrievals[0].getLocation());
			
			return b.toString();
		}

	}
}
