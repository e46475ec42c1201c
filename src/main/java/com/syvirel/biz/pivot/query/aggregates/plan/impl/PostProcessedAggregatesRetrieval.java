/*
 * Evaluates one post-processed measure for one location and partition as a task in a
 * counted-completer execution plan. Prefetch requests are registered under prefetcher names before
 * evaluation, and their locations, filters and measures become the retrieval dependencies that
 * getMeasureDependencies reports. When the task completes, evaluate puts the task's filter into
 * the cube context and lets the post-processor compute through an AdvancedAggregatesRetriever that
 * is given this object. It then completes that retriever's writer to get the raw result. The
 * helper methods that fetch underlying results or create writers all go through the retriever
 * field, the execution plan and this task's partition.
 */
package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.fwk.IxdaRoException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.impl.ScopedAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;
import com.syvirel.biz.pivot.postprocessing.PostProcessorEvaluationException;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IMissedPrefetchBehavior;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.InefficientPrefetchException;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AdvancedAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

public class PostProcessedAggregatesRetrieval extends APostProcessedRetrieval implements IPostProcessedRetrieval {

	private static final long serialVersionUID = 1L;

	protected final ActivePivotAggregatesRetriever retriever;
	protected final IMissedPrefetchBehavior.Behavior missedPrefetchBehavior;
	/**
	 * Keyed by prefetcher name; each name may be registered only once through the single-name
	 * method.
	 */
	protected final Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequests  = new HashMap<>();

	public PostProcessedAggregatesRetrieval(CancellableCountedCompleter<?> parent, ExecutionPlan executionPlan, IScopeLocation location, int partition, IPostProcessedMeasure measure, IPostProcessor postProcessor, ActivePivotAggregatesRetriever retriever, IMissedPrefetchBehavior.Behavior missedPrefetchBehavior) {

		super(parent, executionPlan, location, partition, measure,postProcessor);
		this.retriever = retriever;
		this.missedPrefetchBehavior = missedPrefetchBehavior;
	}

	public void addPrefetchRequests(String prefetcherName, Collection<? extends IPrefetchRequest<?>> prefetchRequests) {
		
		// A second registration under the same name throws rather than replacing the earlier
		// requests. The message lists every prefetcher of the post-processor that carries that
		// name.
		if(this.prefetchRequests.containsKey(prefetcherName)) {
			throw new IllegalArgumentException("There are at least two prefetchers named " + prefetcherName + " for post-processor " + postProcessor.getName() + ": " + postProcessor.getPrefetchers().stream().filter(p -> Objects.equals(prefetcherName, p.getName())).collect(Collectors.toList()));
		}
		
		this.prefetchRequests.put(prefetcherName, prefetchRequests);
		
	}
	
	@Override
	public void addPrefetchRequests(Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequests) {
		// The bulk form expects that nothing was registered before. With assertions disabled,
		// putAll would overwrite any entries with matching names.
		assert this.prefetchRequests.isEmpty();
		this.prefetchRequests.putAll(prefetchRequests);
	}

	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Each prefetch request becomes an AggregatesRetrievalDefinition of its location, filter
		// and measures. Collecting into a set keeps definitions that are equal only once.
		return prefetchRequests.values()
				.stream()
				.flatMap(Collection::stream)
				.map(request -> new AggregatesRetrievalDefinition(
						request.getLocation(),
						request.getFilter(), 
						request.getMeasures()))
				.collect(Collectors.toSet());
	}
	
	public IInternalAggregatesRetrievalResult evaluate() throws IxdaRoException {
		// The fence taken here is released in the finally block, after the context has been
		// restored.
		final Object fence = acquireFence();
		// The snapshot kept here is handed back to restoreContext in the finally block, so the
		// context is restored even when compute fails.
		final IContextSnapshot oldContext = retriever.ensureContext();

		// The post-processor sees this task's filter through the cube context for the whole
		// compute call.
		CubeFilter.setInContext(retriever.getActivePivot().getContext(), getFilter());
		
		try {
			// This local shadows the retriever field only inside the try block; the finally block,
			// outside that scope, uses the field again.
			final AdvancedAggregatesRetriever retriever = new AdvancedAggregatesRetriever(this,executionPlan.getMeasuresProvider());
			
			getPostProcessor().compute(
					getLocation(),
					retriever);
		
			// Completing the writer yields the result that completeResult stores as the raw
			// result.
			final IInternalAggregatesRetrievalResult completedResult = retriever.getWriter().complete();
			
			return completedResult;
		} catch (Throwable t) {
			// Inefficient-prefetch and evaluation exceptions propagate unchanged. Anything else,
			// errors included, is wrapped with the measure name and location so the failing
			// evaluation can be identified.
			if(t instanceof InefficientPrefetchException || t instanceof PostProcessorEvaluationException) {
				throw t;
			} else {
				throw new PostProcessorEvaluationException(t, "An exception occurred during evaluation of post-processed measure {0} on location {1}", measure.getName(), location);
			}
		} finally {
			retriever.restoreContext(oldContext);
			releaseFence(fence);
		}
	}
	
	public Collection<? extends IPrefetchRequest<?>> getPrefetchRequests(String prefetcherName) {
		// Returns null for a name that was never registered.
		return prefetchRequests.get(prefetcherName);
	}

	public IMissedPrefetchBehavior.Behavior getMissedPrefetchBehavior() {
		return missedPrefetchBehavior;
	}

	public ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
		return executionPlan.createPostProcessedResultWriter(this, partition);
	}

	/**
	 * Passes the plan's measures provider and partitioning, and this task's partition, to the
	 * retriever along with the caller's missingMeasures list.
	 */
	public IAggregatesRetrievalResult getUnderlyingResult(IAggregatesRetrievalDescription retrievalDesc, List<IMeasureMember> missingMeasures) {
		return retriever.getResult(retrievalDesc.getLocation(), retrievalDesc.getMeasures(), retrievalDesc.getFilter(), executionPlan.getMeasuresProvider(), executionPlan.getPartitioning(), partition, missingMeasures);
	}

	public ScopedAggregatesRetrievalResult getUnderlyingResults(Collection<? extends IAggregatesRetrievalDescription> retrievalDescs, List<IAggregatesRetrievalDescription> missingRetrievals) {
		return retriever.getScopedResults(retrievalDescs, executionPlan.getMeasuresProvider(), executionPlan.getPartitioning(), partition, missingRetrievals);
	}

	/**
	 * Runs the given missing retrievals into the scoped result, on this task's partition with the
	 * plan's measures provider and partitioning.
	 */
	public void performMissingRetrievals(ScopedAggregatesRetrievalResult resultWithMissingRetrievals, List<IAggregatesRetrievalDescription> missingRetrievals) {
		retriever.performMissingRetrievals(resultWithMissingRetrievals, missingRetrievals, executionPlan.getMeasuresProvider(), executionPlan.getPartitioning(), partition);
	}

	@Override
	protected void completeResult(CountedCompleter<?> caller) throws Throwable {
		
		// The timer brackets only evaluate. If evaluate throws, stopElapsedTimer and setRawResult
		// are skipped and the throwable goes to the caller.
		startElapsedTimer();
		IInternalAggregatesRetrievalResult result = evaluate();
		stopElapsedTimer();
		setRawResult(result);
	}
	
}
