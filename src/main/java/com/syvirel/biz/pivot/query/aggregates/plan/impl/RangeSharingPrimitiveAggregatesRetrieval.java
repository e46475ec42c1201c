package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.selsaren.pool.IMixedWorkloadPool;
import com.selsaren.pool.impl.QFSPools;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExecutionPlan;
import com.syvirel.biz.pivot.query.aggregates.IPrimitiveRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IScopeLocation;
import com.syvirel.biz.pivot.query.aggregates.impl.AggregatesRetrievalDefinition;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Set;
import java.util.concurrent.CountedCompleter;
import java.util.stream.Collectors;

/**
 * Primitive measures retrieval dependent on a retrieval carrying all required measures.
 * <p>
 * The {@link PrimitiveDependencyCompleter} waits for its child {@link IPrimitiveRetrieval}s. Once it completes,
 * this retrieval reduces the result of the first child to its own location and measures (see
 * {@link #completeResult(CountedCompleter)}).
 */
public class RangeSharingPrimitiveAggregatesRetrieval extends APrimitiveAggregatesRetrieval {

	private static final long serialVersionUID = 1L;

	/** Hierarchical mapping used for retrievals. */
	protected final IHierarchicalMapping hierarchicalMapping;

	/** Dependencies' completer */
	protected final PrimitiveDependencyCompleter dependencyCompleter;

	/**
	 * Constructor
	 *
	 * @param parent
	 *            the parent completer
	 * @param location
	 *            the location of this retrieval
	 * @param executionPlan
	 *            the execution plan
	 * @param partition
	 *            the partition in which the retrieval takes place
	 * @param measures
	 *            the measures to retrieve
	 * @param hierarchicalMapping
	 *            the underlying hierarchical mapping
	 */
	public RangeSharingPrimitiveAggregatesRetrieval(final CancellableCountedCompleter<?> parent,
			final IScopeLocation location,
			final IExecutionPlan executionPlan,
			final int partition,
			final Collection<? extends IMeasureMember> measures,
			final IHierarchicalMapping hierarchicalMapping) {
		// The completer is built with this retrieval as its parent, so its addMeasures,
		// clearMeasures, getFullResult, getHierarchicalMapping and pool lookups all delegate back
		// here.
		super(parent, executionPlan, location, partition);
		this.hierarchicalMapping = hierarchicalMapping;
		this.dependencyCompleter = new PrimitiveDependencyCompleter(this);
		// The measure set is fixed from here on: addMeasures only accepts subsets of it and
		// clearMeasures always throws.
		this.measures.addAll(measures);
	}

	@Override
	public IMixedWorkloadPool getMixedWorkloadPool() {
		// Pool 0 is used whatever the partition, and the dependency completer uses the same pool
		// through delegation.
		return QFSPools.getMixedWorkloadPool(0);
	}

	@Override
	public Collection<? extends IMeasureMember> getMeasures() {
		return this.measures;
	}

	@Override
	public boolean addMeasures(final Collection<? extends IMeasureMember> measures) {
		// Only the measures given at creation time can be retrieved.
		if (!this.measures.containsAll(measures)) {
			throw new UnsupportedOperationException(
					"A range sharing primitive retrieval can only retrieve the measures it was based on at creation time.");
		}
		// Nothing new is ever added, so this returns false even for an empty or fully contained
		// collection.
		return false;
	}

	@Override
	public void clearMeasures() {
		throw new UnsupportedOperationException(
				"A range sharing primitive retrieval can only retrieve the measures it was based on at creation time.");
	}

	/**
	 * @return the raw result restricted to the measures of this retrieval, or null if there is no raw result
	 */
	@Override
	public IInternalAggregatesRetrievalResult getResult() {
		final IInternalAggregatesRetrievalResult rawResult = this.getRawResult();
		// The raw result keeps whatever reduce produced, and this view is narrowed again to this
		// retrieval's measures; getFullResult returns it unchanged.
		return rawResult != null ? rawResult.restrictToMeasures(this.getMeasures()) : null;
	}

	/**
	 * @return the raw result
	 */
	@Override
	public IInternalAggregatesRetrievalResult getFullResult() {
		return this.getRawResult();
	}

	@Override
	public IHierarchicalMapping getHierarchicalMapping() {
		return this.hierarchicalMapping;
	}

	/** The computation is empty */
	@Override
	protected void computeSafely() throws Throwable {
		// NOP
	}

	@Override
	public void tryComplete(final IInternalAggregatesRetrievalResult result) {
		// The result is set only in completeResult, once the dependency completer has finished.
		throw new UnsupportedOperationException(
				"Range sharing retrievals are completed when their first child completes.");
	}

	/** Sets as raw result a reduction of the first child's result */
	@Override
	protected void completeResult(final CountedCompleter<?> caller) throws Throwable {

		final IInternalAggregatesRetrievalResult childResult =
				this.dependencyCompleter.getFirstResult();

		// Resume the timer now that the dependency has completed.
		this.startElapsedTimer();

		// A null or empty child result gives an empty result for this location, because reduce
		// would call reducePrimitiveMeasures on it.
		if (childResult == null || childResult.isEmpty()) {
			final IInternalAggregatesRetrievalResult emptyResult = this.getEmptyResult();
			this.setRawResult(emptyResult);
		} else {
			this.setRawResult(this.reduce(childResult));
		}
	}

	/**
	 * Each primitive child's location is paired with this retrieval's measures and the plan
	 * filter, and the set merges equal descriptions. Children that are not IPrimitiveRetrieval are
	 * ignored.
	 */
	@Override
	public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
		// Range-sharing retrievals only rely on their dependency completer.
		return StreamUtil.filter(this.dependencyCompleter.getChildren().stream(), IPrimitiveRetrieval.class)
				.map(childRetrieval -> new AggregatesRetrievalDefinition(childRetrieval.getLocation(),
						this.executionPlan.getFilter(),
						this.measures))
				.collect(Collectors.toSet());
	}

	@Override
	public void safelyDiscardChildren() {
		// Discard the measures from the primitive dependencies
		// instead of the parent.
		final Collection<IAggregatesRetrievalDescription> requestedMeasures = this.getMeasureDependencies();
		// The discard goes to every IRetrieval child, with throwOnNullResult false so that a child
		// without a result does not throw.
		StreamUtil.filter(this.dependencyCompleter.getChildren().stream(), IRetrieval.class)
				.forEach(c -> c.discardResult(requestedMeasures, false));
	}

	/**
	 * Reduces the given result to the location and measures of this retrieval.
	 *
	 * @param coveringLocationResult
	 *            The result from the child {@link IPrimitiveRetrieval}
	 * @return The result after reduction.
	 */
	protected IInternalAggregatesRetrievalResult reduce(
			final IInternalAggregatesRetrievalResult coveringLocationResult) {
		// The child result covers a wider location and may hold more measures, so it is cut down
		// to this location and measure set.
		return coveringLocationResult.reducePrimitiveMeasures(this.location, this.getMeasures());
	}

	@Override
	public Collection<CancellableCountedCompleterWithChildren<?>> getActiveChildren() {
		final Collection<CancellableCountedCompleterWithChildren<?>> underlyingChildren = super.getActiveChildren();
		final Collection<CancellableCountedCompleterWithChildren<?>> dependencyChildren =
				this.dependencyCompleter.getActiveChildren();
		// When either side is empty, the other collection is returned as is, without a copy.
		if (underlyingChildren.isEmpty()) {
			return dependencyChildren;
		}
		if (dependencyChildren.isEmpty()) {
			return underlyingChildren;
		}
		final Collection<CancellableCountedCompleterWithChildren<?>> children = new ArrayList<>(underlyingChildren);
		children.addAll(dependencyChildren);
		return children;
	}

	@Override
	public Collection<AAggregatesRetrieval> getSubtaskRetrievals() {
		// This adds to the collection returned by super, so that collection must accept additions.
		final Collection<AAggregatesRetrieval> subtaskRetrievals = super.getSubtaskRetrievals();
		subtaskRetrievals.addAll(this.dependencyCompleter.getSubtaskRetrievals());
		return subtaskRetrievals;
	}

	@Override
	public Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
		return this.getSubtaskRetrievals();
	}

	@Override
	public void asyncExec() {
		// With no children, hasOnlyNoOps is also true, so the completer is forked here.
		this.compute();

		// Fork the dependency completer when all its children are no-op retrievals.
		if (this.dependencyCompleter.hasOnlyNoOps()) {
			this.dependencyCompleter.fork();
		}
	}

	@Override
	public boolean syncExec() {
		// The dependency completer runs on the calling thread only when every child is a no-op,
		// and this method always returns true.
		this.compute();

		// Run the dependency completer synchronously when all its children are no-op retrievals.
		if (this.dependencyCompleter.hasOnlyNoOps()) {
			this.dependencyCompleter.compute();
		}

		return true;
	}

	/**
	 * The class responsible for waiting for the completion of all the children and setting as raw result for its parent the result of
	 * the first child.
	 */
	protected static class PrimitiveDependencyCompleter
			extends
			ARangeSharingAggregatesRetrieval<RangeSharingPrimitiveAggregatesRetrieval>
			implements
			IPrimitiveRetrieval {

		/**
		 * Constructor
		 *
		 * @param parent the range sharing retrieval depending on this completer
		 */
		public PrimitiveDependencyCompleter(RangeSharingPrimitiveAggregatesRetrieval parent) {
			super(parent);
		}

		/**
		 * @return true iff all the child retrievals are NoOpPrimitiveAggregatesRetrieval.
		 */
		public boolean hasOnlyNoOps() {
			// An empty child list counts as all no-ops.
			for (final CancellableCountedCompleter<?> child : this.children) {
				if (!(child instanceof NoOpPrimitiveAggregatesRetrieval)) {
					return false;
				}
			}
			return true;
		}

		/**
		 * The first child only is used to set the result.
		 */
		@Override
		protected void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
			// If the completer completes itself, the first child is passed up as the caller, so
			// the result always comes from children.get(0). This requires at least one child in
			// that case.
			if (caller == this) {
				super.onRegularCompletion(this.children.get(0));
			} else {
				super.onRegularCompletion(caller);
			}
		}

		@Override
		public boolean addMeasures(Collection<? extends IMeasureMember> measures) {
			// Measure changes go to the parent, so the parent's rule that only its creation-time
			// measures are accepted applies here too.
			return this.parent.addMeasures(measures);
		}

		@Override
		public void clearMeasures() {
			this.parent.clearMeasures();
		}

		@Override
		public IInternalAggregatesRetrievalResult getFullResult() {
			return this.parent.getFullResult();
		}

		@Override
		public IHierarchicalMapping getHierarchicalMapping() {
			return this.parent.getHierarchicalMapping();
		}

		@Override
		public void tryComplete(IInternalAggregatesRetrievalResult result) {
			throw new UnsupportedOperationException();
		}

		@Override
		public IMixedWorkloadPool getMixedWorkloadPool() {
			return this.parent.getMixedWorkloadPool();
		}

		/**
		 * This operation and the ones below belong to the parent retrieval, and calling them on
		 * the completer always throws.
		 */
		@Override
		public void safelyDiscardChildren() {
			throw new IllegalStateException(
					"Discarding dependencies should not be called on the dependency completer.");
		}

		@Override
		public Set<IAggregatesRetrievalDescription> getMeasureDependencies() {
			throw new IllegalStateException(
					"Fetching dependencies should not be called on the dependency completer.");
		}

		@Override
		public int getResultSize() {
			throw new IllegalStateException(
					"Fetching the result size should not be called on the dependency completer");
		}

		@Override
		public void discardResult(final Collection<IAggregatesRetrievalDescription> requestedMeasures,
				final boolean throwOnNullResult) {
			throw new IllegalStateException("This method should not be called on the dependency completer");
		}
	}
}
