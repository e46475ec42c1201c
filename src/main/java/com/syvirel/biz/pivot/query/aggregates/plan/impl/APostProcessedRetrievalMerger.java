package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.util.impl.QfsLists;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.PointListRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPartitionedPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Abstract implementation of {@link IPostProcessedRetrieval} that already
 * contains all the operations that depend on how sub-children are merged. Subclasses
 * only need to contain the merge operation.
 *
 */
public abstract class APostProcessedRetrievalMerger extends APostProcessedRetrieval implements IRetrievalMerger {
	private static final long serialVersionUID = 1L;

	/**
	 * Execution plan of a subcube, important for notably knowing how the holder was managed in this execution plan.
	 */
	protected final ExecutionPlan subPlan;
	/**
	 * Flag for indicating if the {@link #getRetrievalToPrint()} method should print this retrieval
	 * or not
	 */
	protected boolean isUsed = false;
	/**
	 * Constructor.
	 *
	 * @param measure the post-processed measure to retrieve
	 * @param postProcessor the post-processor
	 */
	protected APostProcessedRetrievalMerger(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, ExecutionPlan subPlan, IPostProcessedMeasure measure, IPostProcessor postProcessor) {
		super(parent,executionPlan,location,partition,measure,postProcessor);
		this.subPlan = subPlan;
	}

	@Override
	public Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
		Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();

		// Keeps the first subtask that shouldBeMerged accepts and removes the later ones through
		// the iterator. Null entries and unmerged subtasks stay.
		Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator();
		boolean hasRealMergedRetrieval = false;

		while(it.hasNext()) {
			AAggregatesRetrieval retr = it.next();
			if(retr!=null && shouldBeMerged(retr)) {
				if(!hasRealMergedRetrieval ) {
					hasRealMergedRetrieval = true;
				} else {
					it.remove();
				}
			}
		}

		return subtaskRetrievals;
	}

	@Override
	public AAggregatesRetrieval getRetrievalToPrint() {
		// An unused merger defers to the first sibling PostProcessedResultsMerger flagged as used.
		// Otherwise it prints itself.
		if (isUsed) {
			return this;
		}
		final IAggregatesRetrieval[] siblings = executionPlan.getSiblings(this);

		for (IAggregatesRetrieval retrieval: siblings) {
			if(retrieval instanceof PostProcessedResultsMerger && ((PostProcessedResultsMerger) retrieval).isUsed) {
				return (AAggregatesRetrieval)retrieval;
			}
		}
		return this;
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Depends on the same measure at the same location, under the plan's filter.
		return Collections.singleton((IAggregatesRetrievalDescription) new AggregatesRetrievalDefinition(location, executionPlan.getFilter(), measure));
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// Runs only while contributingChildren is null, so children's time is added once. For
		// example, children taking 3 and 5 raise elapsedTime by 8 on the first call only.
		// Returning an empty set keeps the children from being reported on their own.
		if(contributingChildren == null){
			final Set<IAggregatesRetrieval> children = super.getContributingChildren();

			long childrenElapsedTime = 0l;
			for (IAggregatesRetrieval child : children) {
				childrenElapsedTime += child.getElapsedTime();
			}
			elapsedTime += childrenElapsedTime;
			contributingChildren = children;
		}
		return Collections.emptySet();
	}

	@Override
	public void setSharedResultBetweenPlans() {
		// Needs exactly one subtask with values for the measure. Its holder at that subtask's
		// partition in subPlan is merged into this plan's partition.
		List<AAggregatesRetrieval> taskWithResults = getMergedRetrievalsWithNonNullResults();

		//Only one subtask to merge in the case of sharing the result
		assert taskWithResults.size() == 1;
		AAggregatesRetrieval subRet = taskWithResults.get(0);

		ExecutionPlan.mergeHolder(Collections.singleton(measure), location, (ExecutionPlan) executionPlan, partition, subPlan, subRet.partition);
	}

	/**
	 * Get the subplan's retrievals to be merged and contributing non-null results.
	 * @return list containing the subplan's retrieval if the result was non null for the retrieved measure, empty list else.
	 */
	protected List<AAggregatesRetrieval> getMergedRetrievalsWithNonNullResults(){
		Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();

		// Sorting by partition makes the kept results follow partition order. A subtask counts
		// only if it is merged, its result is non-null, and it has values for the measure's name.
		List<AAggregatesRetrieval> sortedRetrievals = QfsLists.asList(subtaskRetrievals);
		sortedRetrievals.sort(Comparator.comparingInt(AAggregatesRetrieval::getPartition));

		List<AAggregatesRetrieval> taskWithResults = new ArrayList<>();
		for (AAggregatesRetrieval retr : sortedRetrievals) {
			if(retr != null && shouldBeMerged(retr)) {
				final IAggregatesRetrievalResult partResult = retr.getResult();
				if(partResult!=null && partResult.hasValuesForMeasure(measure.getName())) {
					taskWithResults.add(retr);
				}
			}
		}
		return taskWithResults;
	}

	/**
	 * Execution plan retrieval merger for post-processed measures.
	 * 
	 * @see PostProcessedResultsMerger
	 * 
	 */
	static class PostProcessedResultsMerger extends APostProcessedRetrievalMerger {
		public PostProcessedResultsMerger(CancellableCountedCompleter<?> parent, IScopeLocation location, ExecutionPlan executionPlan, int partition, ExecutionPlan subPlan, IPostProcessedMeasure measure, IPostProcessor postProcessor) {
			super(parent,executionPlan,location, partition, subPlan, measure, postProcessor);
		}

		@Override
		public boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			// Post-processed subtasks must share this merger's scope and measure. Any other kind
			// of subtask is never merged.
			assert !(retrieval instanceof IPostProcessedRetrieval)
						|| (retrieval.getLocation().getScope().equals(location.getScope()) &&
								((IPostProcessedRetrieval)retrieval).getMeasure().equals(getMeasure()));
			return retrieval instanceof IPostProcessedRetrieval;
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			// The fence is taken for the whole merge. It is released in finally, after the timer
			// stops, even if the reduce throws.
			Object fence = acquireFence();
			try {
				startElapsedTimer();

				ICompletablePostProcessedRetrievalResultWriter writer = executionPlan.createPostProcessedResultWriter(this, partition);

				// Recover results of sub-tasks.
				Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();

				List<AAggregatesRetrieval> sortedRetrievals = QfsLists.asList(subtaskRetrievals);
				sortedRetrievals.sort(Comparator.comparingInt(AAggregatesRetrieval::getPartition));

				List<IAggregatesRetrievalResult> taskWithResults = new ArrayList<>();
				for (AAggregatesRetrieval retr : sortedRetrievals) {
					if(retr != null && shouldBeMerged(retr)) {
						final IAggregatesRetrievalResult partResult = retr.getResult();
						if(partResult!=null && partResult.hasValuesForMeasure(measure.getName())) {
							taskWithResults.add(partResult);
						}
					}
				}
				int numPartialResults = taskWithResults.size();

				// With a single partial result there is no reduce. The result is handed to the
				// writer as it is, and the measure's holder is then shared with the sub plan.
				if (numPartialResults == 1) {
					// Sharing by reference the partial result and the holder
					writer.contribute(taskWithResults.get(0));
					writer.complete();
					setSharedResultBetweenPlans();
				} else if (numPartialResults > 1) {
					// Cast the post processor
					IPartitionedPostProcessor pp = (IPartitionedPostProcessor)postProcessor;

					// Execute post processor to write results in writer
					pp.reduce(location, taskWithResults, writer);

					// Store final result in the retrieval
					setRawResult(writer.complete());
				}
				// No partial result: make sure the result still has a column for the measure
				else if (numPartialResults == 0) {
					// With no partial result the raw result is expected to be a
					// PointListRetrievalResult. The measure column is added only when absent, so a
					// column is never added twice.
					PointListRetrievalResult result = (PointListRetrievalResult) getRawResult();
					if (!result.getMeasures().contains(measure.getName())) {
						result.addAdditionalMeasure(measure, result.createResultColumn(measure));
					}
				}

			} finally {
				stopElapsedTimer();
				releaseFence(fence);
			}
		}

		protected IInternalActivePivotAggreggatesRetriever getRetriever() {
			return executionPlan.getRetriever();
		}
	}

	/**
	 * Execution plan retrieval merger for post-processed measures that used to have a corresponding partition
	 * hence contributed to the post-processor but do not anymore in the final cube result.
	 */
	static class NoCorrespondingPartitionPostProcessedResultsMerger extends PostProcessedResultsMerger {
		private static final long serialVersionUID = 506L;
		public NoCorrespondingPartitionPostProcessedResultsMerger(
				CancellableCountedCompleter<?> parent,
				IScopeLocation location,
				ExecutionPlan executionPlan,
				int partition,
				ExecutionPlan subPlan,
				IPostProcessedMeasure measure,
				IPostProcessor postProcessor) {
			super(parent, location, executionPlan, partition, subPlan, measure, postProcessor);
		}

		@Override
		public boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			// Because nothing is merged, the shared and reduce paths are never taken.
			return false; // ignore all retrievals since there is no corresponding partition.
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			// Null or empty subtask results are accepted and nothing is written. Any non-empty
			// result means data has no partition to go to, and is reported as an error.
			for (AAggregatesRetrieval retr : getSubtaskRetrievals()) {
				if (retr != null) {
					final IInternalAggregatesRetrievalResult partResult = retr.getResult();
					if (partResult != null && !partResult.isEmpty()) { // there's result for the sub-task to merge
						// we're in trouble: there are results to merge, but the corresponding partition we're supposed to contribute to is not
						// in the final cube result.
						throw new IllegalStateException(String.format("A partial post-processed retrieval %s could not be merged because its corresponding partition (computed as %s) was not found in the parent execution plan  %s.", retr, partition, subPlan));
					}
				}
			}
		}
	}
}
