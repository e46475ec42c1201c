package com.selsaren.store.selection.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.plan.IPartitionTransactionContent;
import com.selsaren.plan.ITransactionContent;
import com.selsaren.store.selection.IAsyncCompositeSelectionListener;
import com.selsaren.store.selection.ICompositeSelection;
import com.selsaren.store.selection.ITransactionPublishingScheduler;
import com.selsaren.util.impl.QfsConcurrency;

import gnu.trove.list.TIntList;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.ForkJoinTask;

/**
 * Abstract implementation useful to develop implementations of {@link ITransactionPublishingScheduler}. This class
 * will take care of registering all the notifications of a given {@link ITransactionContent} to the given
 * listeners.
 */
public abstract class ATransactionPublishingScheduler implements ITransactionPublishingScheduler {

	@Override
	public ITransactionPublishingScheduler spawnForNewSchemaSelection(ICompositeSelection newSelections) {
		// The same scheduler serves any new schema selection, so it must not hold per-selection
		// state.
		return this;
	}

	@Override
	public CountedCompleter<Void> createTransactionPublisher(
			CountedCompleter<?> parent,
			ITransactionContent content,
			Collection<? extends IAsyncCompositeSelectionListener> listeners) {
		// The plan is computed once, when the publisher is created, not when it runs.
		final Collection<TIntList> plan = scheduleFetching(content);
		return new TransactionPublisher(parent, plan, content, listeners);
	}

	/**
	 * Builds a fetching plan for the given {@link ITransactionContent}s represented here by
	 * {@link IPartitionTransactionContent}s and is responsible for deciding the granularity of the parallelism
	 * of the data fetching between selections.
	 * <p>
	 * Each element of the returned {@link Collection} represents a list of {@link IPartitionTransactionContent}s
	 * identified by given partition ids. It will mean that all these partitions should be read by the same
	 * thread.
	 * <p>
	 * The returned plan shall not miss any partition id returned by the method
	 * {@link ITransactionContent#getConcernedPartitions()}
	 *
	 * @param content a {@link ITransactionContent} to fetch data from.
	 * @return the partition plan
	 */
	protected abstract Collection<TIntList> scheduleFetching(ITransactionContent content);


	/**
	 * Recursive fork task that will create a {@link PartitionsFetchingTask} for every partition group in
	 * {@link #fetchingPlan}.
	 */
	protected static class TransactionPublisher extends CancellableCountedCompleter<Void>{

		private static final long serialVersionUID = 1L;
		protected final Collection<TIntList> fetchingPlan;
		protected final ITransactionContent content;
		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;

		/**
		 * Constructor
		 *
		 * @param parent the parent task
		 * @param fetchingPlan the partial description of the data fetching to do per initial transaction
		 * @param content the initial transaction
		 * @param listeners the listeners for the transaction to notify
		 */
		public TransactionPublisher(
				CountedCompleter<?> parent,
				Collection<TIntList> fetchingPlan,
				ITransactionContent content,
				final Collection<? extends IAsyncCompositeSelectionListener> listeners) {
			super(parent);
			this.fetchingPlan = fetchingPlan;
			this.content = content;
			this.listeners = listeners;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// Each group of partition ids in the plan becomes one task, and the partitions in a
			// group are published sequentially by it.
			final List<PartitionsFetchingTask> tasks = new ArrayList<>(fetchingPlan.size());
			for(final TIntList partitionFetchingPlan : fetchingPlan){
				tasks.add(new PartitionsFetchingTask(this, listeners, partitionFetchingPlan, content));
			}
			// One pending unit per group is added before any fork, so the publisher cannot
			// complete while groups are still being forked.
			addToPendingCount(fetchingPlan.size());
			QfsConcurrency.smartForkAll(tasks);
		}
	}

	/**
	 * Represents a fork task to read data of a group of partitions identified by their id. All {@link IPartitionTransactionContent}s
	 * identified this way will then be sequentially read.
	 * <p>
	 * Note: Some {@link IPartitionTransactionContent}s might belong to different thread pools; each one is then
	 * published in its own pool.
	 */
	protected static class PartitionsFetchingTask extends CancellableCountedCompleter<Void>{
		private static final long serialVersionUID = 1L;

		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;
		protected final TIntList partitionFetchingPlan;
		protected final ITransactionContent content;

		/**
		 * Constructor
		 *
		 * @param parent the parent task
		 * @param listeners the listeners for the transaction to notify
		 * @param partitionFetchingPlan the ids of the partitions which data should be fetched by this task
		 * @param content the initial transaction
		 */
		public PartitionsFetchingTask(
				CountedCompleter<?> parent,
				final Collection<? extends IAsyncCompositeSelectionListener> listeners,
				TIntList partitionFetchingPlan,
				final ITransactionContent content) {
			super(parent);
			this.listeners = listeners;
			this.partitionFetchingPlan = partitionFetchingPlan;
			this.content = content;
		}

		@Override
		protected void computeSafely() throws Throwable {
			// An empty group has nothing to publish.
			if(partitionFetchingPlan.isEmpty()){
				return;
			}
			final List<IPartitionTransactionContent> partitions = new ArrayList<>();
			for(int i = 0, end = partitionFetchingPlan.size(); i < end; i++){
				final int partitionId = partitionFetchingPlan.get(i);
				final IPartitionTransactionContent partitionContent = this.content.getPartitionContent(partitionId);
				// Partition ids with no content in this transaction are skipped.
				if(partitionContent != null){
					partitions.add(partitionContent);
				}
			}
			if(partitions.isEmpty()){
				return;
			}
			// The completers form a linked chain. Each link starts only after the previous one
			// completes normally, so a failing link stops the rest of the group.
			final IPartitionTransactionContent initialPartitionContent = partitions.get(0);
			final PublishCompleter rootCompleter = new PublishCompleter(this, initialPartitionContent, listeners);
			PublishCompleter previousCompleter = rootCompleter;
			for(int i=1, end = partitions.size(); i < end; i++){
				final IPartitionTransactionContent partitionContent = partitions.get(i);
				final PublishCompleter newCompleter = new PublishCompleter(this, partitionContent, listeners);
				previousCompleter.setNext(newCompleter);
				previousCompleter = newCompleter;
			}
			// Only the head is started here. Each later link is started from its predecessor's
			// completion.
			rootCompleter.perform();
		}
	}

	/**
	 * Represents a task that will asynchronously notify registered listeners of the content of a
	 * given {@link IPartitionTransactionContent}. Note: {@link #partitionContent} cannot be null.
	 */
	protected static class PublishCompleter extends CancellableCountedCompleter<Void> {

		private static final long serialVersionUID = 1L;
		protected final ForkJoinPool partitionPool;
		protected final IPartitionTransactionContent partitionContent;
		protected final Collection<? extends IAsyncCompositeSelectionListener> listeners;

		protected PublishCompleter next;

		/**
		 * Constructor
		 *
		 * @param parent the parent task
		 * @param partitionContent the transaction content to publish
		 * @param listeners the listeners to notify
		 */
		public PublishCompleter(CountedCompleter<?> parent, IPartitionTransactionContent partitionContent, Collection<? extends IAsyncCompositeSelectionListener> listeners) {
			super(parent);
			this.partitionContent = partitionContent;
			// The target pool is resolved once at construction and compared by identity in
			// perform.
			this.partitionPool = partitionContent.getPartitionPool().getTransactionPool();
			this.listeners = listeners;
		}

		@Override
		protected void computeSafely() throws Throwable {
			this.partitionContent.publishToListeners(listeners, this);
		}

		/**
		 * Add the next completer to the chain in order to ensure sequential execution
		 * @param next the next task in the chain
		 */
		public void setNext(PublishCompleter next) {
			this.next = next;
		}

		/**
		 * Perform the task to publish content of the associated {@link IPartitionTransactionContent partition content}
		 */
		public void perform() {
			// The pending unit goes to the shared parent before running or submitting. The parent
			// then waits for every link of the chain.
			getCompleter().addToPendingCount(1);
			final ForkJoinPool currentPool = ForkJoinTask.getPool();

			// Check in which pool this completer should run
			if (currentPool == partitionPool) {
				// Already in the right pool, just run the task
				compute();
			} else {
				// Not the right thread pool, we need to move this action
				partitionPool.submit(this);
			}
		}

		@Override
		protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
			// This runs as part of this link's completion, before the parent's count for it is
			// released. The next link therefore registers with the parent first, and the parent
			// cannot complete between links.
			super.onRegularCompletion(caller);
			if (next != null) {
				next.perform();
			}
		}
	}
}
