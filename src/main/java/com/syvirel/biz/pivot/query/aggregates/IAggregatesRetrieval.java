package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleter;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cellset.IIterableAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * A logical aggregates retrieval.
 */
public interface IAggregatesRetrieval extends IRetrieval, IScopedAggregatesRetrievalDescription {

	/**
	 * @return <code>true</code> if this retrieval is specified with location, measures and filter,
	 *  <code>false</code> otherwise.
	 */
	boolean isPrimitiveRetrieval();

	/**
	 * @return the recorded result or fail.
	 */
	IInternalAggregatesRetrievalResult getResult();

	/**
	 * Add the parent retrieval to notify when writing the result.
	 * Can be removed with {@link #removeParentRetrieval(CancellableCountedCompleter)}.
	 *
	 * @param parent the parent retrieval to add
	 */
	void addParentRetrieval(CancellableCountedCompleter<?> parent);

	/**
	 * Reverses addParentRetrieval; that parent is no longer notified when the result is written.
	 */
	void removeParentRetrieval(CancellableCountedCompleter<?> parentRetrieval);

	/**
	 * Parents currently registered for notification.
	 */
	List<CancellableCountedCompleter<?>> getParents();

	/**
	 * Run the retrieval asynchronously.
	 * The result is stored in this instance, parent are notified.
	 */
	void asyncExec();

	/**
	 * Run the retrieval synchronously.
	 * The result is stored in this instance, parent are notified.
	 */
	boolean syncExec();

	/**
	 * Complete this task with the provided result.
	 * If the result is already set do nothing.
	 */
	void complete(IInternalAggregatesRetrievalResult result);

	/**
	 * Complete this task exceptionally.
	 */
	void cancel(Throwable cause);

	/**
	 * Tells whether a result is recorded; complete ignores any later result.
	 */
	boolean hasResult();

	@Override
	IAggregateRetrievalInfo buildRetrieval(int retrievalId, int filterId, long timeToCompute);

	IExecutionPlan getExecutionPlan();

	CancellableCountedCompleter<?> getRootParent();

	Set<IAggregatesRetrieval> getContributingChildren();

	Collection<? extends IAggregatesRetrieval> getSubtaskRetrievals();

	/**
	 * Printing walks the same subtasks used for execution.
	 */
	@Override
	default Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint(){
		return getSubtaskRetrievals();
	}

	/**
	 * This retrieval prints itself.
	 */
	@Override
	default IAggregatesRetrieval getRetrievalToPrint(){
		return this;
	}

	void safelyDiscardChildren();

	Set<IAggregatesRetrievalDescription> getMeasureDependencies();

	/**
	 * Calls getResult, so it fails when no result is recorded.
	 */
	@Override
	default int getResultSize() {
		// computeSize takes measure names, not members: measures "a" and "b" give ["a", "b"].
		final List<String> measuresAsString =
			getMeasures().stream().map(IOlapElement::getName).collect(Collectors.toList());
		return IIterableAggregatesRetrievalResult.computeSize(getResult(), measuresAsString);
	}
}
