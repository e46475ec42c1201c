package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.pool.ThreadPoolSelectors;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.Collection;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

/**
 * Base class for {@link IAggregatesRetrieval} retrievals that delegate to a parent {@link AAggregatesRetrieval}
 * and expose the result of the first child retrieval that completes them.
 *
 * <p>Once a child retrieval completes this retrieval, the completion is signaled to the parent
 * through a {@link ResultCompleter}.
 * </p>
 *
 * @param <ParentT> the parent type of this retrieval
 */
public abstract class ARangeSharingAggregatesRetrieval<ParentT extends AAggregatesRetrieval>
        extends MultiCancellableCountedCompleter<IInternalAggregatesRetrievalResult> implements IAggregatesRetrieval {

    private static final long serialVersionUID = 50800L;

    private static final Logger logger = Logger.getLogger(ARangeSharingAggregatesRetrieval.class.getName());

    /** This fields ensures {@link #onRegularCompletion(CountedCompleter)} completes only once */
    protected final AtomicBoolean completed = new AtomicBoolean(false);

    /** This {@link ResultCompleter} signals the completion of this retrieval to the parent */
    protected final transient ResultCompleter resultCompleter;

    /** The parent retrieval, to which most calls are delegated */
    protected final transient ParentT parent;

    /**
     * The child retrieval that completed this retrieval, whose result is returned by {@link #getFirstResult()}.
     */
    public AAggregatesRetrieval resultRetrieval;

    /**
     * Constructor.
     */
    protected ARangeSharingAggregatesRetrieval(ParentT parent) {
        // The interruptor is taken from the parent, and the work runs on the query pool like the
        // other retrievals of the plan.
        super(retrieveInterruptor(parent), ThreadPoolSelectors.QUERY_POOL);
        // Building the result completer adds one to the parent's pending count. The parent
        // therefore cannot complete until completeOnSuccess or completeOnError runs.
        this.resultCompleter = new ResultCompleter(parent);
        this.parent = parent;
    }

    @Override
    public CancellableCountedCompleter<?> getRootParent() {
        return parent.getRootParent();
    }

    @Override
    public IScopeLocation getLocation() {
        return parent.getLocation();
    }

    @Override
    public ICubeFilter getFilter() {
        return parent.getFilter();
    }

    @Override
    public Collection<? extends IMeasureMember> getMeasures() {
        return parent.getMeasures();
    }

    @Override
    public IExecutionPlan getExecutionPlan() {
        return parent.getExecutionPlan();
    }

    @Override
    public boolean hasResult() {
        return parent.hasResult();
    }

    @Override
    public IInternalAggregatesRetrievalResult getResult() {
        return parent.getResult();
    }

    @Override
    public long getStartTime() {
        return parent.startTime;
    }

    @Override
    public long getElapsedTime() {
        return parent.getElapsedTime();
    }

    /**
     * This retrieval always has a single parent : the parent given to its constructor.
     */
    @Override
    public void addParentRetrieval(CancellableCountedCompleter<?> parent) {
        // The identity comparison makes re-adding the constructor's parent a no-op. Any other
        // completer is rejected.
        if (this.parent != parent) {
            throw new UnsupportedOperationException("Dependency completer must have only one parent. Received: " + parent);
        }
    }

    /**
     * This retrieval always has a single parent : the parent given to its constructor.
     */
    @Override
    public void removeParentRetrieval(CancellableCountedCompleter<?> parent) {
        // Removal always throws, even for the constructor's parent.
        throw new UnsupportedOperationException("Dependency completer must have only one permanent parent. Received: " + parent);
    }

    @Override
    public void asyncExec() {
        // This task is never scheduled directly. Child completions drive it.
        throw new UnsupportedOperationException("Dependency completer does not need to be executed");
    }

    @Override
    public boolean syncExec() {
        throw new UnsupportedOperationException("Dependency completer does not need to be executed");
    }

    @Override
    public IAggregateRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
        return AggregateRetrievalInfo.buildRetrievalInfo(this, id, filterId, executionStartTime);
    }

    @Override
    public void printExecutionDetails(final StringBuilder sb,
        final int indentation,
        long executionStartTime) {

        // getSiblings may return null. In that case nothing is printed.
        IAggregatesRetrieval[] siblings = parent.getExecutionPlan().getSiblings(this);
        if (siblings != null) {
            ExecutionGraphPrinter.printTimingDetails(siblings, sb, indentation, executionStartTime);
        }
    }

    @Override
    public boolean shouldBePrinted() {
        return true;
    }

    @Override
    public Set<IAggregatesRetrieval> getContributingChildren() {
        return AAggregatesRetrieval.collectContributingChildren(this);
    }

    @Override
    public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
        return AAggregatesRetrieval.collectSubtaskRetrievals(this, this::handleNonRetrievalSubTask);
    }

    /**
     * An unexpected subtask is only logged. The collection of subtask retrievals goes on without
     * it.
     */
    protected void handleNonRetrievalSubTask(CancellableCountedCompleter<?> subTask) {
        logger.warning("getSubtaskRetrievals() called on " + this + " which has a non AAggregatesRetrieval subtask : " + subTask);
    }

    /**
     * Get the first result of this retrieval.
     */
    public IInternalAggregatesRetrievalResult getFirstResult() {
        // resultRetrieval is set by onRegularCompletion() before the result completer is completed
        AAggregatesRetrieval resultRetrieval = Objects.requireNonNull(this.resultRetrieval, "Underlying retrieval not available yet");

        // returns the result of the underlying chosen retrieval.
        return resultRetrieval.getRawResult();
    }

    /**
     * Adding a child leaves the pending count unchanged.
     */
    @Override
    protected void incrementCountAfterAddingChild() {
        // No need to increment the count ! We want to keep pending = childCount.
    }

    @Override
    protected void decrementCountAfterRemovingChild() {
        // No need to decrement the count ! We want to keep pending = childCount.
    }

    @Override
    protected void computeSafely() throws Throwable {
        // Does nothing but allows compute() to be executed
        // so that the completer's completion propagates
    }

    /**
     * Marks this retrieval as completed.
     * @return {@code true} for the first caller.
     */
    protected final boolean markCompletion() {
        // compareAndSet lets exactly one thread see true, even when several children complete at
        // the same moment.
        return completed.compareAndSet(false, true);
    }

    @Override
    protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
        // Only the first child to complete is kept. Later regular completions from other children
        // are ignored.
        if (markCompletion()) {
            // The caller is either a child retrieval or the single-parent completer of one
            final AAggregatesRetrieval retrieval;
            // A child registered through a single-parent wrapper completes this task through the
            // wrapper, so the wrapper is unwrapped to reach the retrieval.
            if (caller instanceof MultiCancellableCountedCompleter.SingleParentCompleter) {
                MultiCancellableCountedCompleter<?> childRetrieval = ((MultiCancellableCountedCompleter.SingleParentCompleter) caller).getMultiCompleter();
                if (childRetrieval instanceof AAggregatesRetrieval) {
                    retrieval = (AAggregatesRetrieval) childRetrieval;
                } else {
                    throw new IxdaRoRuntimeException("ARangeSharingAggregatesRetrieval is supposed to be completed by it's child aggregate retrieval. Completion caller's parent is " + childRetrieval);
                }
            } else if (caller instanceof AAggregatesRetrieval) {
                retrieval = (AAggregatesRetrieval) caller;
            } else {
                throw new IxdaRoRuntimeException("ARangeSharingAggregatesRetrieval is supposed to be completed by its child retrieval. Completion caller is " + caller);
            }

            // The order matters. resultRetrieval must be set before the completer fires. If the
            // two steps were swapped, the parent could call getFirstResult() and hit the null
            // check.
            this.resultRetrieval = retrieval;
            // Completes the result completer, which signals the completion to the parent
            this.resultCompleter.completeOnSuccess();
        }
    }

    /**
     * When a child retrieval of this task is completed exceptionally,
     * the error is forwarded to the result completer.
     *
     * @param ex the exception
     * @param caller the completer that failed
     * @return the result of the super implementation
     */
    @Override
    public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
        // The error goes to the result completer first, so the parent's pending unit is also
        // released on failure.
        this.resultCompleter.completeOnError(ex);
        return super.onExceptionalCompletion(ex, caller);
    }

    /**
     * This completer does no work of its own; completing it signals its parent.
     */
    protected static class ResultCompleter extends CancellableCountedCompleter<IInternalAggregatesRetrievalResult> {

        private static final long serialVersionUID = 60000L;

        /**
         * Constructor.
         *
         * @param parent the completer to signal on completion
         */
        public ResultCompleter(CancellableCountedCompleter<?> parent) {
            super(parent);
            // Each ResultCompleter holds exactly one pending unit on its parent. Its compute()
            // releases that unit. If compute() is never called, the parent waits forever.
            parent.addToPendingCount(1);
        }

        @Override
        protected void computeSafely() throws Throwable {
            // Does nothing.
            // Just need the parent not to wait for this task.
        }

        /** Completes this task, which signals its parent. */
        public void completeOnSuccess() {
            // Call compute to finish the completer
            this.compute();
        }

        /**
         * Marks this task as cancelled with the given error and completes it.
         *
         * <p>When this task completes, it also completes this retrieval's parent.</p>
         *
         * @param ex the error
         */
        public void completeOnError(Throwable ex) {
            // Cancel the task so the parents stop waiting
            this.cancel(ex);
            // compute() runs after cancel(ex), so the error is recorded before the completion
            // reaches the parent.
            this.compute();
        }
    }
}
