package com.syvirel.biz.pivot.query.aggregates.plan.impl;

import com.ixdaro.util.impl.StreamUtil;
import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.selsaren.concurrent.cancellable.impl.MultiCancellableCountedCompleter;
import com.selsaren.pool.ThreadPoolSelectors;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IAggregatedMeasure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IExternalDatabaseRetrieval;
import com.syvirel.biz.pivot.query.aggregates.IRetrieval;
import com.syvirel.biz.pivot.query.aggregates.impl.ActivePivotAggregatesRetriever;

import java.util.Arrays;
import java.util.Collection;
import java.util.concurrent.CountedCompleter;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * Base structure for a retrieval from an external database.
 */
public abstract class AExternalDatabaseRetrieval extends MultiCancellableCountedCompleter<ADatabaseRetrievalResult> implements IExternalDatabaseRetrieval {

	/** Datastore partition to which this retrieval is attached */
	protected final int partition;
	/** The referencing Active Pivot Retriever */
	protected final ActivePivotAggregatesRetriever retriever;
	/** a reference to the partition retrievals, if there are any*/
	protected final AExternalDatabaseRetrieval [] retrievals;
	/** flag shared with the other retrievals telling whether they have been stopped */
	final AtomicBoolean stopped;
	/** flag shared with the other retrievals about the execution */
	protected final AtomicBoolean executionFlag;
	/** flag about the completion of this retrieval */
	protected final AtomicBoolean completionFlag = new AtomicBoolean(false);
	/** the result size*/
	protected int resultSize = -1;

	/**
	 * Constructor
	 *
	 * @param parent The parent of this retrieval
	 * @param partition the datastore partition to which is attached the retrieval
	 * @param retriever the active pivot aggregates retriever used to run and store the result of this retrieval
	 * @param retrievals the partition retrievals
	 * @param executionFlag flag shared with the other retrievals about the execution
	 * @param stoppedFlag flag shared with the other retrievals telling whether they have been stopped
	 */
	protected AExternalDatabaseRetrieval(CancellableCountedCompleter<?> parent, int partition, ActivePivotAggregatesRetriever retriever, AExternalDatabaseRetrieval[] retrievals, AtomicBoolean executionFlag, AtomicBoolean stoppedFlag) {
		// Like AAggregatesRetrieval, the task is attached to the root of the retrieval tree, not
		// to the direct parent.
		super(AAggregatesRetrieval.findRootParent(parent), ThreadPoolSelectors.QUERY_POOL);
		this.partition = partition;
		this.retriever = retriever;
		this.retrievals = retrievals;
		this.stopped = stoppedFlag;
		this.executionFlag = executionFlag;
	}

	@Override
	public ADatabaseRetrievalResult getRawResult() {
		// The result is not kept on this task. It is read from the retriever, keyed by request and
		// partition, where setRawResult writes it.
		return this.retriever.readPartitionedDatastoreResults(getRequest(), partition).get();
	}

	@Override
	protected void setRawResult(final ADatabaseRetrievalResult result) {
		// Store result
		this.retriever.writePartitionedExternalResults(getRequest(), this.partition, result);
	}

	@Override
	public int getResultSize() {
		// Stays -1 until computeResultSize runs while the retriever needs result sizes.
		return this.resultSize;
	}

	/**
	 * The parent is registered first, which increments the pending count, then this retrieval is
	 * added as its child.
	 */
	public void addParentRetrieval(CancellableCountedCompleter<?> parent) {
		// Add (increments the pending count)
		this.getParentsCompleter().addParent(parent);

		// Add this as a children of the parent
		addAsParentChild(parent);
	}

	@Override
	public void discardResult(final Collection<IAggregatesRetrievalDescription> requestedMeasures, final boolean throwOnNullResult) {
		// External Datastore Retrievals are not expected to support handling of null (different from EMPTY) results after completion
		assert throwOnNullResult : "External Datastore Retrievals are not expected to"
				+ "support handling of null (different from EMPTY) results after completion."
				+ "This is a blanket exception that should not be reached.";

		// The measure array is wrapped as a list only to use contains.
		final Collection<? extends IMeasureMember> measures = Arrays.asList(this.getMeasures());
		// Unlike the aggregates version, entries are not filtered by location or filter, and
		// duplicates are kept. A measure requested by two entries is passed twice.
		final Collection<? extends IMeasureMember> validMeasures = requestedMeasures
				.stream()
				.flatMap(retrievalEntry -> retrievalEntry.getMeasures().stream())
				.filter(measures::contains)
				.collect(Collectors.toList());

		this.retriever.safelyDiscardExternalResult(validMeasures, getRequest(), this.partition);
	}

	@Override
	protected final void onRegularCompletion(final CountedCompleter<?> caller) throws Throwable {
		// The result must be stored before computeResultSize reads it.
		completeResult(caller);
		computeResultSize();
		assert StreamUtil.filter(getChildren().stream(), IRetrieval.class).findAny().isEmpty()
				: "External retrievals are not supposed to have child retrievals";

	}

	protected void computeResultSize() {
		// Compute the result size if required
		if (this.retriever.needsResultSizes()) {
			final ADatabaseRetrievalResult externalResult = getRawResult();
			// A null or empty result counts as 0 points.
			this.resultSize = externalResult != null && !externalResult.isEmpty() ? externalResult.getStore().getPoints().size() : 0;
		}
	}

	/**
	 * Completes the execution of the retrieval, scheduling the execution of dependent tasks.
	 *
	 * @param caller The completer that triggered the completion
	 */
	protected abstract void completeResult(final CountedCompleter<?> caller) throws Throwable;

	/**
	 * Tries to complete this retrieval on success, otherwise completes all the partition retrievals
	 * exceptionally via {@link #completeExceptionally(Throwable)}.
	 */
	@Override
	protected void afterCompute(final Throwable throwable) {
		// On success, completion goes through tryComplete, which honours pending dependencies.
		if (throwable == null) {
			tryComplete();
		} else {
			// A failure in one partition fails every retrieval in the shared array, this one
			// included if present. Null slots are skipped.
			for (final IExternalDatabaseRetrieval partitionRetrieval : this.retrievals) {
				if (partitionRetrieval != null) {
					partitionRetrieval.completeExceptionally(throwable);
				}
			}
		}
	}

	public abstract IAggregatedMeasure<?, ?> [] getMeasures();
}
