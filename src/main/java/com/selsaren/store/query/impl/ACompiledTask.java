package com.selsaren.store.query.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.pool.ThreadPoolSelectors;
import com.selsaren.store.IStorePartitionView;
import com.selsaren.store.query.plan.ICompiledIncomingReferenceOperation;
import com.selsaren.store.query.plan.ICompiledOwnReferenceOperation;
import com.selsaren.store.query.plan.ICompiledPartitionContentOperation;
import com.selsaren.store.query.plan.IMatchingRowsHolder;
import com.selsaren.store.query.plan.ITreeStoreNode;
import com.selsaren.store.ref.IConcreteReference;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;

/**
 * Implementation of {@link CountedCompleter} for each compiled queries for the store query pool.
 */
@SuppressWarnings("PMD.CheckResultSet")
public abstract class ACompiledTask extends MultiCancellableCountedCompleter<Void> {
	/**
	 * Tasks form a completion tree: the real work runs in execute() once this task's pending count
	 * reaches zero, not in computeSafely().
	 */
	private static final long serialVersionUID = 1L;

	protected final IStorePartitionView partition;

	protected final ITreeStoreNode node;

	protected final IMatchingRowsHolder holder;

	protected ACompiledTask(
			IStorePartitionView partition,
			ITreeStoreNode node,
			IMatchingRowsHolder holder,
			CancellableCountedCompleter<Void> completer) {
		// Admitted on the query pool; the partition's mixed workload pool is only recorded below
		// as the preferred pool for completion.
		super(completer, ThreadPoolSelectors.QUERY_POOL);
		// We set the completion pool at the scheduling pool admission, note that this does not mean that
		// this completion pool will be the one use for completion scheduling.
		preferredCompletionPoolId = partition.getMixedWorkloadPool().getPoolId();
		this.partition = partition;
		this.node = node;
		this.holder = holder;
	}

	/** No default computation is implemented. */
	@Override
	protected void computeSafely() throws Throwable {
		// Nothing to do
	}

	/**
	 * Calls the parent handling first, then execute(), so a task's work starts only after the
	 * completers it waits on have finished.
	 */
	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		super.onRegularCompletion(caller);
		execute();
	}

	/**
	 * Results are keyed by node and this task's own partition id, so readers of the holder must
	 * use the same pair.
	 */
	protected void setMatchingRows(IBitmap rows) {
		final int partitionId = partition.getPartitionId();
		this.holder.setMatchingRows(node, partitionId, rows);
	}

	/**
	 * Runs the compiled operation and must end by storing its bitmap through setMatchingRows.
	 */
	public abstract void execute();

	/**
	 * Submits the task to the partition.
	 */
	public void submit() {
		// The partition decides where and when the task runs; this method does not run it.
		this.partition.submitTask(this);
	}

	public static class CompiledPartitionSearchTask extends ACompiledTask {
		private static final long serialVersionUID = 1L;

		/** Compiled operations to execute. */
		protected final Collection<ICompiledPartitionContentOperation> operations;
		/** Parameters for operations execution. */
		protected final Object[] parameters;

		/**
		 * Constructor.
		 *
		 * @param partition the partition relative to the computed task
		 * @param node the node to compute
		 * @param holder result holder to complete with task result
		 * @param operations the compiled operations to run in the task
		 * @param parameters the parameters of the query
		 * @param completer continuation completer
		 */
		public CompiledPartitionSearchTask(
				IStorePartitionView partition,
				ITreeStoreNode node,
				IMatchingRowsHolder holder,
				Collection<ICompiledPartitionContentOperation> operations,
				final Object[] parameters,
				CancellableCountedCompleter<Void> completer) {
			super(partition, node, holder, completer);
			this.operations = operations;
			this.parameters = parameters;
		}

		@Override
		public void execute() {
			// With no operations, the holder's current bitmap would be stored back unchanged.
			assert !operations.isEmpty();

			// Starts from the rows already recorded for this node and partition, and each
			// operation narrows them in turn.
			IBitmap filter = holder.getMatchingRows(node, partition.getPartitionId());

			for (ICompiledPartitionContentOperation operation : operations) {
				filter = operation.search(partition, filter, parameters);
				// An empty bitmap stops the loop; the remaining operations are skipped and the
				// empty bitmap is stored.
				if (filter.isEmpty()) {
					break;
				}
				// Cancellation is checked between operations, so an interrupted query stops before
				// the next search.
				CancellationUtils.checkCurrentInterruption();
			}

			setMatchingRows(filter);
		}

		@Override
		public String toString() {
			return "Scan " + this.partition;
		}
	}

	public static class CompiledOwnReferenceTask extends ACompiledTask {
		private static final long serialVersionUID = 1L;

		/** The target partition. */
		protected final IStorePartitionView targetPartition;
		/** The compiled operation used in the task. */
		protected final ICompiledOwnReferenceOperation operation;

		/**
		 * Constructor.
		 * @param ownerPartition the owner partition
		 * @param targetPartition the concrete target of the query
		 * @param node the node to compute
		 * @param holder result holder to complete with task result
		 * @param operation the compiled own reference operation that compute the task
		 * @param completer continuation completer
		 */
		public CompiledOwnReferenceTask(final IStorePartitionView ownerPartition,
										final IStorePartitionView targetPartition,
										ITreeStoreNode node,
										IMatchingRowsHolder holder,
										ICompiledOwnReferenceOperation operation,
										CancellableCountedCompleter<Void> completer) {
			// The task is keyed on the owner partition, so its result is stored under the owner's
			// partition id, not the target's.
			super(ownerPartition, node, holder, completer);
			this.targetPartition = targetPartition;
			this.operation = operation;
		}

		@Override
		public void execute() {
			final IBitmap result = this.operation.proceed(this.partition, this.targetPartition, this.holder);
			setMatchingRows(result);
		}

		@Override
		public String toString() {
			return "Target-to-Owner: via ref " + this.partition.getConcreteReference(this.operation.getReferenceId()).getMetadata().getName() + " --> " + this.partition;
		}

	}

	public static class CompiledIncomingReferenceTask extends ACompiledTask {
		private static final long serialVersionUID = 1L;

		/** Involved owner tables. */
		protected final List<IStorePartitionView> ownerPartitions;
		/** Involved references. */
		protected final List<IConcreteReference> references;
		/** The compiled operation used in the task. */
		protected final ICompiledIncomingReferenceOperation operation;

		/**
		 * Constructor.
		 * @param partition the concrete target of the query
		 * @param ownerPartitions the involved owner tables.
		 * @param references involved references
		 * @param node the node to compute
		 * @param operation the compiled incoming reference operation that compute the task
		 * @param completer continuation completer
		 */
		public CompiledIncomingReferenceTask(IStorePartitionView partition,
				List<IStorePartitionView> ownerPartitions,
				List<IConcreteReference> references,
				ITreeStoreNode node,
				IMatchingRowsHolder holder,
				ICompiledIncomingReferenceOperation operation,
				CancellableCountedCompleter<Void> completer) {
			super(partition, node, holder, completer);
			this.ownerPartitions = ownerPartitions;
			this.references = references;
			this.operation = operation;
		}

		@Override
		public void execute() {
			final IBitmap result = this.operation.proceed(this.partition, this.ownerPartitions, this.references, this.holder);
			setMatchingRows(result);
		}

		@Override
		public String toString() {
			final StringBuilder sb = new StringBuilder();
			// Only the first reference name is shown; an empty list would make next() throw
			// NoSuchElementException.
			sb.append("Owner-to-Target: via ref ").append(this.references.iterator().next().getMetadata().getName());
			for (final IConcreteReference ref : this.references) {
				sb.append(System.lineSeparator()).append("                           ").append(ref.getMetadata().getOwnerStoreName()).append(" --> ").append(this.partition);
			}
			return sb.toString();
		}
	}

}
