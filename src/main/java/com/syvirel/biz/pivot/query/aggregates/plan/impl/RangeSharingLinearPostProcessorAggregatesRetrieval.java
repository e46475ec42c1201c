package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.cellset.ICompletablePostProcessedRetrievalResultWriter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.ILinearPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPostProcessedRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Specialized {@link APostProcessedRetrieval} for post processors whose operation is linear. We call
 * <code>PP(L,o,P)</code> the application of the post processor <code>o</code> on the postProcessed measure
 * <code>P</code> at the location <code>L</code>.
 * <p>
 * If <code>o</code> is linear, that is verifies <code>o(a) + o(b) = o(a + b)</code>, the result at <code>L</code> can be
 * obtained by reducing the result of the covering dependency retrievals:
 *
 * <pre>
 * PP(L,o,P) = o(P(L)) = o(SUM(P(L extend at [a,b])))
 * </pre>
 * <p>
 * The dependencies of this retrieval are held by its {@link PostProcessorDependencyCompleter}.
 */
public class RangeSharingLinearPostProcessorAggregatesRetrieval extends APostProcessedRetrieval {

    private static final long serialVersionUID = 50800L;

    /* Reference to the retriever */
    protected final ActivePivotAggregatesRetriever retriever;

    /**
     * Transient completer holding the dependencies of this retrieval. Its children are merged into
     * {@link #getActiveChildren()} and {@link #getSubtaskRetrievals()}.
     */
    protected final transient PostProcessorDependencyCompleter dependencyCompleter;


    /**
     * @param parent The parent completer.
     * @param executionPlan The execution plan.
     * @param partitionId The partition id.
     * @param location The location of the retrieval.
     * @param measure The post-processed measure.
     * @param postProcessor The linear post processor.
     * @param retriever The retriever of this retrieval.
     */
    public RangeSharingLinearPostProcessorAggregatesRetrieval(final CancellableCountedCompleter<?> parent,
            final IExecutionPlan executionPlan, final int partitionId, final IScopeLocation location,
            final IPostProcessedMeasure measure, final ILinearPostProcessor postProcessor,
            final ActivePivotAggregatesRetriever retriever) {

        // The superclass takes location before partitionId, the reverse of this constructor's
        // parameter order.
        super(parent, executionPlan, location, partitionId, measure, postProcessor);

        this.retriever = retriever;
        // Built last, with this retrieval as its parent. Its getters delegate back here, so
        // measure and post processor always match.
        this.dependencyCompleter = new PostProcessorDependencyCompleter(this);
    }

    /**
     * Returns the active children of this retrieval merged with the ones of the dependency completer.
     */
    @Override
    public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
        // When one side is empty the other collection is returned itself, not a copy, so callers
        // must not modify the result.
        final Collection<CancellableCountedCompleterWithChildren<?>> underlyingChildren = super.getActiveChildren();
        final Collection<CancellableCountedCompleterWithChildren<?>> dependencyChildren =
                dependencyCompleter.getActiveChildren();

        // If one of them is empty, the other one is returned as is
        if (underlyingChildren.isEmpty()) {
            return dependencyChildren;
        }
        if (dependencyChildren.isEmpty()) {
            return underlyingChildren;
        }

        // Else the both collections are not empty and they have to be merged
        final Collection<CancellableCountedCompleterWithChildren<?>> children = new ArrayList<>(underlyingChildren);
        children.addAll(dependencyChildren);
        return children;
    }

    /**
     * Returns the dependencies which contribute to this completer's result.
     * 
     * @return The children which contribute to this completer's result.
     */
    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
        // The dependencyCompleter is the only child contributing to this retrieval's result
        return Collections.singleton(this.dependencyCompleter);
    }

    /**
     * Returns the subtask retrievals of this retrieval together with the ones of the dependency completer.
     */
    @Override
    public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
        // Adds to the collection returned by the superclass, so that collection must be
        // modifiable.
        final Collection<AAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
        subtaskRetrievals.addAll(dependencyCompleter.getSubtaskRetrievals());
        return subtaskRetrievals;
    }

    @Override
    public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
        // The printed subtasks therefore include the dependency completer's retrievals.
        return getSubtaskRetrievals();
    }

    /**
     * Each post-processed child of the dependency completer yields one description at the child's
     * location, using the plan filter and this retrieval's measure. Other children are skipped.
     */
    @Override
    public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
        // Filter children retrieval and get measure dependency descriptions
        return StreamUtil.filter(dependencyCompleter.getChildren().stream(), IPostProcessedRetrieval.class)
                .map(childRetrieval -> new AggregatesRetrievalDefinition(childRetrieval.getLocation(),
                        executionPlan.getFilter(),
                        measure))
                .collect(Collectors.toSet());
    }

    @Override
    protected IInternalAggregatesRetrievalResult getEmptyResult() {
        return RetrievalResultHolder.createEmptyResult(executionPlan,
                getLocation(),
                getMeasures());
    }

    protected ICompletablePostProcessedRetrievalResultWriter createPostProcessedResultWriter() {
        return executionPlan.createPostProcessedResultWriter(this, partition);
    }

    /**
     * Collect the result of the underlying completer and apply a reduce operation on it taking into account the post
     * processing of this retrieval.
     * 
     * @param caller The caller of the current completer's post action.
     * 
     * @throws Throwable if the {@link #reduce(IInternalAggregatesRetrievalResult)} or any other operation throws one.
     */
    @Override
    protected void completeResult(CountedCompleter<?> caller) throws Throwable {
        // A null or empty child result both lead to the empty result below.
        final IInternalAggregatesRetrievalResult childResult = dependencyCompleter.getFirstResult();
        // Hold the fence for the whole completion
        final Object fence = acquireFence();
        try {
            startElapsedTimer();

            // When there is no child result, no writer is created and nothing is contributed, but
            // the raw result is still set so readers never see it unset.
            if (childResult != null && !childResult.isEmpty()) {
                final IInternalAggregatesRetrievalResult reducedResult = reduce(childResult);

                // The raw result is set before the writer receives it.
                setRawResult(reducedResult);

                stopElapsedTimer();

                // Create the post-processed result writer and contribute the reduced result
                final ICompletablePostProcessedRetrievalResultWriter resultWriter = createPostProcessedResultWriter();
                // contribute must precede complete, because the writer is closed after complete.
                resultWriter.contribute(reducedResult);
                resultWriter.complete();
            } else {
                // no result, set empty result
                setRawResult(getEmptyResult());
            }
        } finally {
            stopElapsedTimer();
            releaseFence(fence);
        }
    }

    /**
     * Only the measures listed by getMeasureDependencies are discarded on the dependency
     * completer's children. Passing false means a child without a result does not throw.
     */
    @Override
    public void safelyDiscardChildren() {
        // Discard the results of the dependency completer's children for the measures this retrieval depends on
        final Collection<IAggregatesRetrievalDescription> requestedMeasures = getMeasureDependencies();

        StreamUtil.filter(dependencyCompleter.getChildren().stream(), IRetrieval.class)
                .forEach(c -> c.discardResult(requestedMeasures, false));
    }

    /**
     * Take the raw result of the covering retrievals and returns the resulting retrieval result.
     * 
     * @param coveringLocationResult The result of the covering location.
     * @return The retrieval result.
     */
    protected IInternalAggregatesRetrievalResult reduce(
            final IInternalAggregatesRetrievalResult coveringLocationResult) {
        // The constructor only accepts an ILinearPostProcessor, so this cast matches what was
        // passed in. Linearity is what allows summing the covering results before applying the
        // post processor.
        final IInternalAggregatesRetrievalResult retrievalResult =
                coveringLocationResult.reduceLinearPostProcessedMeasure(this.location,
                        this.measure,
                        (ILinearPostProcessor) this.postProcessor);

        return retrievalResult;
    }

    /**
     * Completes the dependencies needed by a {@link RangeSharingLinearPostProcessorAggregatesRetrieval}.
     * <p>
     * This completer delegates its read operations to the {@link RangeSharingLinearPostProcessorAggregatesRetrieval}
     * it completes and forbids discarding, reading dependencies and result size.
     */
    protected static class PostProcessorDependencyCompleter
            extends ARangeSharingAggregatesRetrieval<RangeSharingLinearPostProcessorAggregatesRetrieval>
            implements IPostProcessedRetrieval {

        private static final long serialVersionUID = 50800L;

        /**
         * @param parent The parent {@link RangeSharingLinearPostProcessorAggregatesRetrieval} completed by this
         *        completer.
         */
        public PostProcessorDependencyCompleter(final RangeSharingLinearPostProcessorAggregatesRetrieval parent) {
            // The superclass keeps the parent, which the delegating getters below read.
            super(parent);
        }

        @Override
        public Collection<? extends IPostProcessedMeasure> getMeasures() {
            return parent.getMeasures();
        }

        @Override
        public IPostProcessedMeasure getMeasure() {
            return parent.getMeasure();
        }

        @Override
        public IPostProcessor getPostProcessor() {
            return parent.getPostProcessor();
        }

        /**
         * Forbidden: this completer is only a link between its parent and the dependencies.
         */
        @Override
        public void safelyDiscardChildren() {
            // The parent's safelyDiscardChildren reaches this completer's children directly, so
            // this path is not needed.
            throw new IllegalStateException(
                    "Discarding dependencies should not be called on the dependency completer.");
        }

        @Override
        public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
            // The parent computes measure dependencies from this completer's children itself.
            throw new IllegalStateException(
                    "Fetching dependencies should not be called on the dependency completer.");
        }

        /**
         * Forbidden on the dependency completer.
         */
        @Override
        public int getResultSize() {
            throw new IllegalStateException(
                    "Fetching the result size should not be called on the dependency completer");
        }

        /**
         * Forbidden on the dependency completer.
         */
        @Override
        public void discardResult(final Collection<IAggregatesRetrievalDescription> requestedMeasures,
                boolean throwOnNullResult) {
            throw new IllegalStateException("This method should not be called on the dependency completer");
        }
    }

}
