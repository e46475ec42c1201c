package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountedCompleter;

/**
 * Abstract implementation of {@link IPrimitiveRetrieval} that already
 * contains all the operations that depend on how sub-children are merged. Subclasses
 * only need to contain the merge operation.
 *
 */
public abstract class APrimitiveRetrievalMerger extends APrimitiveAggregatesRetrieval implements IRetrievalMerger {
	private static final long serialVersionUID = 1L;

	/**
	 * Mapping for which the sub tasks were created
	 */
	protected final IHierarchicalMapping mapping;

	/**
	 * Execution plan of a subcube, important for notably knowing how the holder were managed in this execution plan.
	 */
	protected final ExecutionPlan subPlan;

	/**
	 * Flag to indicate whether this retrieval is used or not.
	 */
	protected boolean isUsed = false;

	/**
	 * @param parent - the parent task.
	 * @param executionPlan - The execution plan that started the retrieval.
	 * @param location - The retrieval location.
	 * @param partition - The retrieval partition.
	 */
	protected APrimitiveRetrievalMerger(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, ExecutionPlan subPlan, IHierarchicalMapping mapping) {
		super(parent,executionPlan,location,partition);
		this.subPlan = subPlan;
		this.mapping = mapping;
	}

	@Override
	public void asyncExec() {
		// Only the call that finds the pending count already at zero forks, so the merge runs
		// once, after all dependencies.
		if ( this.decrementPendingCountUnlessZero()== 0) {
			this.fork();
		}
	}

	@Override
	protected void computeSafely() { }

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return mapping;
	}

	@Override
	public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
		// Measures are pushed down to every merged subtask. The |= keeps evaluating each one
		// rather than stopping at the first change, and the result is true if any set changed.
		boolean changed = super.addMeasures(measures);

		Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
		for(AAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
			if(subtaskRetr!=null && shouldBeMerged(subtaskRetr)) {
				// This cast relies on shouldBeMerged accepting primitive retrievals only.
				changed |= ((IPrimitiveRetrieval)subtaskRetr).addMeasures(measures);
			}
		}

		return changed;
	}

	@Override
	public void clearMeasures() {
		// Clearing cascades to merged subtasks, so they stay in step with this merger.
		super.clearMeasures();

		Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();
		for(AAggregatesRetrieval subtaskRetr : subtaskRetrievals) {
			if(subtaskRetr!=null && shouldBeMerged(subtaskRetr)) {
				((IPrimitiveRetrieval)subtaskRetr).clearMeasures();
			}
		}
	}

	@Override
	public Collection<AAggregatesRetrieval> getSubtaskRetrievalsToPrint() {
		// All merged subtasks are removed, and one is re-added at the end. The first real
		// retrieval is preferred over the first NoOp one.
		Collection<AAggregatesRetrieval> subtaskRetrievals = getSubtaskRetrievals();

		Iterator<AAggregatesRetrieval> it = subtaskRetrievals.iterator();
		AAggregatesRetrieval firstRealMergedRetrieval = null;
		AAggregatesRetrieval firstNoOpMergedRetrieval = null;

		while(it.hasNext()) {
			AAggregatesRetrieval retr = it.next();
			if(retr!=null && shouldBeMerged(retr)) {
				it.remove();

				if(retr instanceof NoOpPrimitiveAggregatesRetrieval) {
					if(firstNoOpMergedRetrieval == null) {
						firstNoOpMergedRetrieval = retr;
					}
				} else if(firstRealMergedRetrieval == null) {
					firstRealMergedRetrieval = retr;
				}
			}
		}

		if(firstRealMergedRetrieval!=null) {
			subtaskRetrievals.add(firstRealMergedRetrieval);
		} else if(firstNoOpMergedRetrieval!=null) {
			subtaskRetrievals.add(firstNoOpMergedRetrieval);
		}

		return subtaskRetrievals;
	}

	@Override
	public AAggregatesRetrieval getRetrievalToPrint() {
		if (isUsed) {
			return this;
		}
		// An unused merger defers to the first sibling PrimitiveResultsMerger flagged as used.
		final IAggregatesRetrieval[] siblings = executionPlan.getSiblings(this);

		for (IAggregatesRetrieval retrieval: siblings) {
			if(retrieval instanceof PrimitiveResultsMerger && ((PrimitiveResultsMerger) retrieval).isUsed) {
				return (AAggregatesRetrieval)retrieval;
			}
		}
		return this;
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		return Collections.singleton((IAggregatesRetrievalDescription) new AggregatesRetrievalDefinition(location, executionPlan.getFilter(), measures));
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		// Children's elapsed time is folded into this merger, and no children are reported.
		if(contributingChildren == null){
			final Set<IAggregatesRetrieval> children = super.getContributingChildren();

			long childrenElapsedTime = 0l;
			for (IAggregatesRetrieval child : children) {
				childrenElapsedTime += child.getElapsedTime();
			}
			elapsedTime += childrenElapsedTime;
		}
		return Collections.emptySet();
	}

	@Override
	public void setSharedResultBetweenPlans() {
		// Every non-null subtask with a non-null result counts here, whatever shouldBeMerged says,
		// and exactly one is expected. Holders for all measures are merged, and that subtask's
		// result becomes this retrieval's result.
		List<AAggregatesRetrieval> resultsToMerge = getMergedRetrievalsWithNonNullResults();

		assert resultsToMerge.size() == 1;

		ExecutionPlan.mergeHolder(measures, this.getLocation(), (ExecutionPlan) this.getExecutionPlan(), this.getPartition(), this.subPlan, resultsToMerge.get(0).partition);
		this.setRawResult(resultsToMerge.get(0).getResult());
	}

	/**
	 * Get the subplan's retrievals to be merged and contributing non-null results.
	 * @return list containing the subplan's retrieval if the result was non null, empty list else.
	 */
	protected List<AAggregatesRetrieval> getMergedRetrievalsWithNonNullResults() {

		Collection<AAggregatesRetrieval> retrievals = getSubtaskRetrievals();
		List<AAggregatesRetrieval> resultsToMerge = new ArrayList<>();
		for (AAggregatesRetrieval ret : retrievals) {
			if (ret == null) {
				continue;
			}
			IInternalAggregatesRetrievalResult result = ret.getResult();
			if (result != null) {
				resultsToMerge.add(ret);
			}
		}
		return resultsToMerge;
	}

	/**
	 * Execution plan retrieval merger for pivot measures.
	 *
	 * @see PrimitiveResultsMerger
	 *
	 */
	static class PrimitiveResultsMerger extends APrimitiveRetrievalMerger {
		/**
		 * @param parent - the parent task.
		 * @param executionPlan - The execution plan that started the retrieval.
		 * @param location - The retrieval location.
		 * @param partition - The retrieval partition.
		 */
		public PrimitiveResultsMerger(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, ExecutionPlan subPlan, IHierarchicalMapping mapping) {
			super(parent,executionPlan, location, partition, subPlan, mapping);
		}

		@Override
		public boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			// Every subtask must be primitive and in this merger's scope. All of them are merged.
			assert (retrieval instanceof IPrimitiveRetrieval) && retrieval.getLocation().getScope().equals(location.getScope());
			return true;
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			// There is no matching stop here. setRawResult stops the timer when it gets a non-null
			// result.
			startElapsedTimer();

			// With no measures, a null result makes setRawResult write the empty result and zero
			// the elapsed time.
			if(getMeasures().isEmpty()){
				setRawResult(null);
				return;
			}
			// Recover results of sub-tasks.
			Collection<AAggregatesRetrieval> retrievals = getSubtaskRetrievals();

			// Sub-tasks results are sorted following their partition in order to properly be merged.
			IInternalAggregatesRetrievalResult[] resultsByPartitionNum = new IInternalAggregatesRetrievalResult[subPlan.getMaxNumPartitions()];

			// Get sub plan's retrieval merged with the merger retrieval
			for (AAggregatesRetrieval retr : retrievals) {

				// Each partition must lie in [0, subPlan.getMaxNumPartitions()). A later subtask
				// with the same partition overwrites an earlier one. Results are cut down to this
				// merger's measures.
				if(retr!=null && shouldBeMerged(retr)) {

					final IInternalAggregatesRetrievalResult partResult = retr.getResult();
					if(partResult!=null) {
						final IInternalAggregatesRetrievalResult restrictedResult = partResult.restrictToMeasures(getMeasures());
						resultsByPartitionNum[retr.getPartition()] = restrictedResult;
					}
				}
			}

			// Compacting keeps partition order: results at slots 2 and 0 become the list [slot 0,
			// slot 2].
			List<IInternalAggregatesRetrievalResult> resultsToMerge = new ArrayList<>(resultsByPartitionNum.length);
			for (IInternalAggregatesRetrievalResult result : resultsByPartitionNum) {
				if (result != null) {
					resultsToMerge.add(result);
				}
			}
			int numResults = resultsToMerge.size();

			if (numResults == 0) {
				setRawResult(getEmptyResult());
			} else if (numResults == 1) {
				// A single result is shared with the sub plan instead of going through a merge.
				setSharedResultBetweenPlans();
			} else {
				// Two or more results are merged by the sub plan, in partition order.
				IInternalAggregatesRetrievalResult result = subPlan.mergePrimitiveResults(resultsToMerge);
				setRawResult(result);
			}
		}
	}

	/**
	 * Execution plan retrieval merger for pivot measures that used to have a corresponding partition
	 * hence contributed to the post-processor but do not anymore in the final cube result.
	 */
	static class NoCorrespondingPartitionPrimitiveResultsMerger extends PrimitiveResultsMerger {
		private static final long serialVersionUID = 506L;
		public NoCorrespondingPartitionPrimitiveResultsMerger(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, Collection<? extends IMeasureMember> measures, int partition, ExecutionPlan subPlan, IHierarchicalMapping mapping) {
			super(parent, executionPlan, location, partition, subPlan, mapping);
			// Measures are given up front, since no subtask is merged to supply them.
			this.measures.addAll(measures);
		}

		@Override
		public boolean shouldBeMerged(AAggregatesRetrieval retrieval) {
			return false; // ignore all retrievals since there is no corresponding partition.
		}

		@Override
		protected void completeResult(CountedCompleter<?> caller) throws Throwable {
			// Null or empty subtask results are accepted and no result is set. Any non-empty
			// result means data has no partition to go to, and is reported as an error.
			for (AAggregatesRetrieval retr : getSubtaskRetrievals()) {
				if (retr != null) {
					final IInternalAggregatesRetrievalResult partResult = retr.getResult();
					if (partResult != null && !partResult.isEmpty()) { // there's result for the sub-task to merge
						// we're in trouble: there are results to merge, but the corresponding partition we're supposed to contribute to is not
						// in the final cube result.
						throw new IllegalStateException(String.format("A partial primitive retrieval %s could not be merged because its corresponding partition (computed as %s) was not found in the parent execution plan %s.", retr, partition, subPlan));
					}
				}
			}
		}
	}
}
