package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.fwk.IxdaRoRuntimeException;
import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.logging.MessagesQueries;
import com.selsaren.pivot.cube.provider.multi.IPartialProvider;
import com.selsaren.pivot.cube.provider.multi.impl.PartialExpandLocation;
import com.selsaren.pool.ThreadPoolSelectors;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.impl.LocationUtil;
import com.syvirel.biz.pivot.query.aggregates.IAggregateRetrievalInfo;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ForkJoinTask;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Abstract aggregates retrieval.
 * This class holds the base structure for an aggregates retrieval sub-task.
 */
public abstract class AAggregatesRetrieval
		extends MultiCancellableCountedCompleter<IInternalAggregatesRetrievalResult> implements IAggregatesRetrieval{

	private static final long serialVersionUID = 51102L;
	private static final Logger LOGGER = MessagesQueries.getLogger(AAggregatesRetrieval.class);

	/** Partition id used when the datastore is not partitioned*/
	public static final int NO_PARTITION = -1;

	// ~~~ Work elements
	/** Target location of a sub-task */
	protected final IScopeLocation location;
	/** The {@link IExecutionPlan} to which is attached the retrieval */
	protected final IExecutionPlan executionPlan;
	/** The partition to which is attached the retrieval */
	protected final int partition;
	/** Start time in nanoseconds of the execution of the sub-task (if known) */
	protected long startTime;
	/** Elapsed time in nanoseconds of the execution of the sub-task (if known) */
	protected long elapsedTime;


	// ~~~ Default value for result size
	/** Neutral element for result size */
	protected static final int DEFAULT_RESULT_SIZE = -1;


	// ~~~ Result size
	/** Future resulting in the number of non-null tuples in the result of this Retrieval. */
	protected Future<Integer> resultSize = CompletableFuture.completedFuture(DEFAULT_RESULT_SIZE);


	/** Boolean used to distinguish executions that actually did some work in the retrieval. */
	protected volatile boolean hasDoneWork = true;


	// ~~~ Path of the sub-task : this is the root parent
	/** Root of the sub-task's parent hierarchy. May also be {@link #getParent} */
	protected final CancellableCountedCompleter<?> rootParent;


	/**
	 * Children of this sub-task that actually contribute to the result. Computed on demand by
	 * {@link #getContributingChildren()}.
	 */
	protected volatile Set<IAggregatesRetrieval> contributingChildren = null;


	/**
	 * Constructor.
	 *
	 * @param parent
	 *            The parent of this retrieval
	 * @param executionPlan
	 *            the plan this retrieval is attached to
	 * @param location
	 *            computed result location
	 * @param partition
	 *            the datastore partition to which is attached the retrieval
	 */
	protected AAggregatesRetrieval(final CancellableCountedCompleter<?> parent, final IExecutionPlan executionPlan, final IScopeLocation location, final int partition) {
		// The constructor is given the root of the retrieval tree, not the direct parent. The
		// direct parent is registered later by addParentRetrieval, which increments the pending
		// count.
		super(findRootParent(parent), ThreadPoolSelectors.QUERY_POOL);

		// findRootParent returns the argument itself when it is not a retrieval, so this is null
		// only when the parent is null.
		this.rootParent = findRootParent(parent);
		if (rootParent == null) {
			throw new IllegalStateException(this + " must have a root parent.");
		}
		// This runs before executionPlan, location, partition and children are assigned. An
		// override must not read those fields.
		addToRootParentChildrenList();
		this.executionPlan = executionPlan;
		this.location = location;
		this.partition = partition;

		// The children list is created before the parent link is made, so it is never null once
		// the parent can reach this retrieval.
		this.children = doCreateChildrenList();
		// A non-null root parent implies a non-null parent, because findRootParent returns either
		// the parent's root or the parent itself.
		assert parent != null: " If root parent is not null, parent cannot be null! " + this.rootParent;
		addParentRetrieval(parent);
	}

	/**
	 * Add to the {@link #getRootParent() root parent's} children list.
	 */
	protected void addToRootParentChildrenList() {
		CancellableCountedCompleterWithChildren.addChild(this.rootParent, this);
	}

	/**
	 * Get a empty result with the right metadata (MVD and dicos).
	 *
	 * @return a result
	 */
	protected IInternalAggregatesRetrievalResult getEmptyResult() {
		// Primitive retrievals need an empty result that carries their plan, location and
		// measures. All other retrievals share one empty instance.
		if (this.isPrimitiveRetrieval()) {
			return RetrievalResultHolder.createEmptyResult(this.executionPlan, this.getLocation(), this.getMeasures());
		}
		return (IInternalAggregatesRetrievalResult) RetrievalResultHolder.EMPTY_RESULT;
	}

	@Override
	public ICubeFilter getFilter() {
		return this.executionPlan == null ? CubeFilter.NO_FILTER : this.executionPlan.getFilter();
	}

	@Override
	protected final void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// Order matters. completeResult must store the result before computeResultSize reads it
		// through getResult, and children are discarded only after their results have been
		// consumed.
		super.onRegularCompletion(caller);
		this.completeResult(caller);
		this.computeResultSize();
		this.safelyDiscardChildren();
	}

	protected void computeResultSize() {
		// When sizes are not needed, resultSize keeps its completed future of DEFAULT_RESULT_SIZE
		// (-1).
		if (this.executionPlan.getRetriever().needsResultSizes()) {
			// Measure names are collected before the size task is submitted, so the task only
			// reads the result.
			final List<String> measuresAsString = this.getMeasures().stream()
					.map(IOlapElement::getName)
					.collect(Collectors.toList());

			final Callable<Integer> resultSizeTask = () -> IIterableAggregatesRetrievalResult.computeSize(
					this.getResult(),
					measuresAsString);

			// if possible, reuse the same thread
			if (this.inForkJoinPool()) {
				// Inside a fork-join pool the task is forked from the current worker; otherwise it
				// goes to the common QFS pool.
				this.resultSize = ForkJoinTask.adapt(resultSizeTask).fork();
			} else {
				this.resultSize = QFSPools.commonPool().submit(resultSizeTask);
			}
		}
	}

	/**
	 * Completes the execution of the retrieval, preparing the aggregate result.
	 *
	 * @param caller The completer that triggered the completion
	 */
	protected abstract void completeResult(final CountedCompleter<?> caller) throws Throwable;

	public int getPartition() {
		return this.partition;
	}

	/**
	 * Computes the root parent of this retrieval if it's
	 * self or one of the parents is an {@link IAggregatesRetrieval}.
	 *
	 * @param parent The parent of this retrieval
	 *
	 * @return The root parent
	 */
	public static CancellableCountedCompleter<?> findRootParent(final CancellableCountedCompleter<?> parent) {
		// One hop is enough, because a retrieval parent already holds its resolved root. A parent
		// that is not a retrieval, or that has no root, is the root itself.
		if (parent instanceof IAggregatesRetrieval) {
			final CancellableCountedCompleter<?> rootParent = ((IAggregatesRetrieval) parent).getRootParent();

			if (rootParent != null) {
				return rootParent;
			}
		}

		return parent;
	}

	/** @return The root parent of this retrieval tree */
	@Override
	public CancellableCountedCompleter<?> getRootParent() {
		return this.rootParent;
	}

	protected void startElapsedTimer() {
		// A startTime of 0 means "not started", so the timer can be started only once per
		// retrieval.
		if (this.startTime != 0) {
			throw new IllegalStateException("The elapsed timer can only be started once");
		}

		final long currentTime = System.nanoTime();
		// System.nanoTime may return 0. Using 1 keeps the "not started" sentinel unambiguous, at
		// the cost of 1 ns of error.
		this.startTime = currentTime != 0 ? currentTime : 1; // start time cannot be 0!
	}

	protected void stopElapsedTimer() {
		if (this.startTime == 0) {
			throw new IllegalStateException("The elapsed timer has not been started");
		}

		// Stopping does not reset startTime. A later stop overwrites elapsedTime, measured from
		// the same start.
		setElapsedTime(System.nanoTime() - this.startTime);
	}

	protected void setElapsedTime(final long elapsedTime) {
		this.elapsedTime = elapsedTime;
	}

	@Override
	public long getElapsedTime() {
		return elapsedTime;
	}

	@Override
	public long getStartTime() {
		return startTime;
	}

	/**
	 * The parent is registered first, which increments the pending count, before this retrieval
	 * becomes visible in the parent's children.
	 */
	@Override
	public void addParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// Add (increments the pending count)
		addParent(parent);

		// Add this as a children of the parent
		addAsParentChild(parent);
	}

	/**
	 * Discards the results of the children {@linkplain IRetrieval retrievals} of this
	 * {@link IAggregatesRetrieval} for the measures it depends on.
	 */
	@Override
	public void safelyDiscardChildren() {
		final Collection<IAggregatesRetrievalDescription> requestedMeasures = this.getMeasureDependencies();
		// Children
		StreamUtil.filter(this.children.stream(), IRetrieval.class)
				.forEach(c -> c.discardResult(requestedMeasures, true));
	}

	@Override
	public int getResultSize() {
		try {
			// Blocks until the asynchronous size task ends. Any failure is logged and reported as
			// -1, the same value as "never computed".
			return this.resultSize.get();
		} catch (final Exception e) {
			LOGGER.severe(() -> "Unexpected error during computation of the result size: " + e);
			return DEFAULT_RESULT_SIZE;
		}
	}

	/**
	 * In-flight attachment makes this a child of the parent first, then registers the parent.
	 */
	public void addInFlightParentRetrieval(final CancellableCountedCompleter<?> parent) {
		addAsParentChild(parent);
		addInFlightParent(parent);
	}

	@Override
	public void removeParentRetrieval(final CancellableCountedCompleter<?> parent) {
		// The exception is thrown after the parent has already been detached. It fires only when
		// the last parent goes while children remain.
		if (doRemoveParentRetrieval(parent) && !this.children.isEmpty()) {
			throw new IllegalStateException("It is not allowed to have a retrieval with children and without parents");
		}
	}

	protected boolean doRemoveParentRetrieval(final CancellableCountedCompleter<?> parent) {
		removeParent(parent);
		removeFromParentChildren(parent);
		// With no parent left, the retrieval is also detached from the root parent it joined in
		// the constructor.
		if (getNumberOfParents() == 0) {
			removeFromParentChildren(getRootParent());
			return true;
		}
		return false;
	}

	/**
	 * Removes this retrieval from a parent's child.
	 * @param parent The parent to remove the child for
	 */
	protected void removeFromParentChildren(final CancellableCountedCompleter<?> parent) {
		if (parent instanceof CancellableCountedCompleterWithChildren) {
			((CancellableCountedCompleterWithChildren<?>) parent).removeChild(this);
		} else {
			// A parent that does not track children only counts this retrieval in its pending
			// count, so that count is decremented instead, never below zero.
			safeDecrementPendingCountUnlessZero(parent);
		}
	}

	@Override
	public final boolean removeInFlightParent(CancellableCountedCompleter<?> completer) {
		// Final, so no subclass supports removing an in-flight parent.
		throw new UnsupportedOperationException("In-flight operations are not allowed on "+getClass().getSimpleName());
	}

	@Override
	public IScopeLocation getLocation() {
		return location;
	}

	@Override
	public boolean hasCompletedWork() {
		return hasResult();
	}

	@Override
	public void asyncExec() {
		fork();
	}

	@Override
	public boolean syncExec() {
		compute();
		return true;
	}

	@Override
	public IInternalAggregatesRetrievalResult getRawResult() {
		// Adapt the location
		final ILocation adaptedLocation = adaptLocationToGlobalProvider();

		// Get the result raw
		return this.executionPlan.readPartitionedResults(adaptedLocation, this.partition);
	}

	@Override
	public void discardResult(final Collection<IAggregatesRetrievalDescription> requestedMeasures, final boolean throwOnNullResult) {
		// Waits for the size task first, because that task reads the result being discarded here.
		try {
			// Wait for the result size computation to finish
			this.resultSize.get();
		} catch (final InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (final ExecutionException e) {
			throw new IxdaRoRuntimeException("An unexpected error happened during result size computation of " + this + ".", e);
		}

		// Adapt the location
		final ILocation adaptedLocation = adaptLocationToGlobalProvider();
		// Locations are compared by plan id, not equality, so a partial location adapted to the
		// global mapping matches its global form.
		final int adaptedLocationId = this.executionPlan.getLocationId(adaptedLocation);

		// Measures of this retrieval requested at the same location with the same filter
		final Collection<IMeasureMember> validMeasures = requestedMeasures
				.stream()
				.filter(retrievalEntry ->
						adaptedLocationId == this.executionPlan.getLocationId(retrievalEntry.getLocation()))
				.filter(retrievalEntry -> this.getFilter().equals(retrievalEntry.getFilter()))
				.flatMap(retrievalEntry -> retrievalEntry.getMeasures().stream())
				.filter(measure -> this.getMeasures().contains(measure))
				.distinct()
				.collect(Collectors.toList());

		final ExecutionPlan plan = (ExecutionPlan) getExecutionPlan();
		final AtomicReference<IInternalAggregatesRetrievalResult> result = plan.getResultHolder(adaptedLocation)
				.results[this.partition];
		// A null result means the retrieval has not computed yet. If allowed, only dependency
		// counts are decremented and nothing is discarded.
		if (null == result.get()) {
			if (throwOnNullResult) {
				// This means the retrieval has not finished its computation...
				throw new IllegalStateException("Can't discard the result of a non-computed retrieval.");
			}
			plan.decrementDependencyInHolder(validMeasures, adaptedLocation, this.getPartition());
		} else {
			plan.decrementDependencyInHolderAndDiscard(validMeasures, adaptedLocation, this.getPartition());
		}
	}

	/**
	 * Adapts the location of this retrieval to the global root.
	 *
	 * @return Global root hierarchical location
	 */
	protected ILocation adaptLocationToGlobalProvider(){
		final int [] globalToPartialMapping;
		// A reference comparison: the same mapping object means the location is already expressed
		// on the global provider.
		if (this.location.getHierarchicalMapping() == this.executionPlan.getHierarchicalMapping()) {
			return this.location;
		}
		// The partial provider whose delegate uses this location's mapping gives the conversion.
		// If none matches, orElseThrow throws NoSuchElementException.
		globalToPartialMapping = this.getExecutionPlan().getRetriever().getPartialProviders().keySet()
				.stream()
				.filter((provider -> provider.getDelegate().getHierarchicalMapping().equals(this.location.getHierarchicalMapping())))
				.map(IPartialProvider::getGlobalToPartialMapping)
				.findFirst()
				.orElseThrow();

		return new PartialExpandLocation(this.location, globalToPartialMapping);
	}

	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		return getRawResult();
	}

	@Override
	public boolean hasResult() {
		return ((ExecutionPlan) executionPlan).getResultHolder(adaptLocationToGlobalProvider()).results[this.partition].get() != null;
	}

	/**
	 * Identity equality with a field-based hash keeps the contract, since identical objects always
	 * hash alike. executionPlan must be non-null here.
	 */
	@Override
	public final int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((location == null) ? 0 : location.hashCode());
		result = prime * result + ((getMeasures() == null) ? 0 : getMeasures().hashCode());
		result = prime * result + partition;
		result = prime * result + ((executionPlan.getPartitioning() == null) ? 0 : executionPlan.getPartitioning().hashCode());
		return result;
	}

	@Override
	public final boolean equals(Object obj) {
		// Identity, so two retrievals with the same location, measures and partition stay distinct
		// in hash sets.
		return this == obj;
	}

	@Override
	public String toString() {
		final StringBuilder builder = new StringBuilder();
		builder.append(getClass().getSimpleName())
				.append(" [")
				.append("partitioning=")
				.append(executionPlan.printPartitioning())
				.append(", partitionId=")
				.append(partition)
				.append(", measures=")
				.append(getMeasures())
				.append(", location=");
		LocationUtil.printLocation(builder, getLocation(), getLocation().getHierarchicalMapping());
		builder.append(", filter=")
				.append(getFilter())
				.append("]");
		return builder.toString();
	}

	@Override
	public IAggregateRetrievalInfo buildRetrieval(int id, int filterId, long executionStartTime) {
		return AggregateRetrievalInfo.buildRetrievalInfo(this, id, filterId, executionStartTime);
	}

	@Override
	public void printExecutionDetails(StringBuilder sb, int indentation, long executionStartTime) {
		IAggregatesRetrieval[] siblings = executionPlan.getSiblings(this);
		if (siblings != null) {
			ExecutionGraphPrinter.printTimingDetails(siblings, sb,indentation,executionStartTime);
		}
	}

	/**
	 * -1 means the size was never computed or its computation failed. This call may block on the
	 * size task.
	 */
	@Override
	public boolean shouldBePrinted() {
		// some retrievals were used in the execution of a query, but did not actually perform any work.
		return this.hasDoneWork && this.getResultSize() != DEFAULT_RESULT_SIZE;
	}

	/**
	 * @return This retrieval children which are {@link AAggregatesRetrieval aggregates retrievals}.
	 */
	@Override
	public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
		return collectSubtaskRetrievals(this, this::handleNonRetrievalSubTask);
	}

		/**
		 * @return This retrieval children which are {@link IRetrieval retrievals} to display in the execution details.
		 */
	@Override
	public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
		// A HashSet over identity equality only drops repeated instances of the same child.
		final Set<IRetrieval> childrenRetrieval = new HashSet<>();
		for (CancellableCountedCompleter<?> subtask : this.children) {
			if (subtask instanceof IRetrieval) {
				childrenRetrieval.add((IRetrieval) subtask);
			}
		}

		return childrenRetrieval;
	}

	/**
	 * Handle the case where a non {@link IAggregatesRetrieval} children is found.
	 *
	 * @param subTask the non-{@link IAggregatesRetrieval} child
	 */
	protected void handleNonRetrievalSubTask(CancellableCountedCompleter<?> subTask) {
		LOGGER.warning("getSubtaskRetrievals() called on " + this + " which has a non " +
			AAggregatesRetrieval.class.getSimpleName() + " subtask :" + subTask);
	}

	/**
	 * Collects all {@link IAggregatesRetrieval}
	 * immediate recursive children of this {@code retrieval}.
	 * <p/>
	 * The non-{@link IAggregatesRetrieval} children tasks are handled by {@code nonRetrievalHandler}.
	 *
	 * @param retrieval The root {@link IAggregatesRetrieval} collect the tasks from.
	 * @param nonRetrievalHandler the method to handle the tasks that are not {@link IAggregatesRetrieval}s
	 * @return All the childrenTasks
	 */
	protected static Collection<AAggregatesRetrieval> collectSubtaskRetrievals(
			final CancellableCountedCompleterWithChildren<?> retrieval,
			final Consumer<CancellableCountedCompleter<?>> nonRetrievalHandler) {
		final Collection<CancellableCountedCompleter<?>> subTasks = retrieval.getChildren();
		// The capacity is an upper bound, since non-retrieval children are passed to the handler
		// instead.
		final Collection<AAggregatesRetrieval> result = new ArrayList<>(subTasks.size());
		for (final CancellableCountedCompleter<?> child : subTasks) {
			if (child instanceof AAggregatesRetrieval) {
				result.add((AAggregatesRetrieval) child);
			} else {
				nonRetrievalHandler.accept(child);
			}
		}
		return result;
	}

	@Override
	public IExecutionPlan getExecutionPlan() {
		return this.executionPlan;
	}

	@Override
	public Set<IAggregatesRetrieval> getContributingChildren() {
		Set<IAggregatesRetrieval> childrenRetrieval;
		// A lazy cache. Two threads may both compute it and the last write wins. The volatile
		// field publishes a fully built set.
		if ((childrenRetrieval = this.contributingChildren) == null) {
			final Set<IAggregatesRetrieval> subtaskRetrievals = collectContributingChildren(this);
			this.contributingChildren = subtaskRetrievals;
			childrenRetrieval = subtaskRetrievals;
		}

		return childrenRetrieval;
	}

	/**
	 * Collects all {@link IAggregatesRetrieval retrievals}
	 * recursive children of this {@code retrieval} which contribute to the result.
	 * <p/>
	 * Transitive relation: if A is child of B and C is child of A, then C is child of B.
	 *
	 * @param root The root of the sub-tree of subtasks to collect {@link IAggregatesRetrieval}s from
	 *
	 * @return All the descendants (recursive children) of {@linkplain #children}.
	 */
	protected static Set<IAggregatesRetrieval> collectContributingChildren(final IAggregatesRetrieval root) {
		final Collection<? extends IAggregatesRetrieval> subtaskRetrievals = root.getSubtaskRetrievals();
		final Set<IAggregatesRetrieval> childrenRetrieval = new HashSet<>();

		// Each child's own cached getContributingChildren is reused, so each subtree is walked
		// once. A cycle among children would recurse without end.
		for (final IAggregatesRetrieval subtask : subtaskRetrievals) {
			childrenRetrieval.add(subtask);
			final Set<IAggregatesRetrieval> contributingChildren = subtask.getContributingChildren();
			if (!contributingChildren.isEmpty()) {
				childrenRetrieval.addAll(contributingChildren);
			}
		}
		return childrenRetrieval;
	}
}
