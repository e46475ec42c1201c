package com.syvirel.biz.pivot.query.aggregates.impl;

import com.selsaren.concurrent.cancellable.impl.CancellableCountedCompleterWithChildren;
import com.syvirel.biz.pivot.context.IContextSnapshot;
import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;
import com.syvirel.biz.pivot.query.aggregates.IInternalActivePivotAggreggatesRetriever;

import java.util.Collection;
import java.util.concurrent.CountedCompleter;

/**
 * Support class for {@link CountedCompleter} in charge of retrieving aggregates.
 *
 * <p>
 * Note that if the list of {@link IAggregatesRetrievalDescription} is empty or null the all task will be completed once
 * created.
 *
 * <p>
 * This abstract class uses the generic {@link #completeExceptionallyIfNeeded(Throwable, CountedCompleter)} method to not
 * be that returned by {@link #getException()}. Derived class must make sure that if they override
 * {@link #onExceptionalCompletion(Throwable, CountedCompleter)} method to use the above method <b>or</b> call this one
 * via <code>super.onExceptionalCompletion(ex, caller)</code>. The same applies for the {@link #doExec()} method: one
 * must call {@link #interruptor#checkInterruption()} from time to time to make sure to treat cancellation requests.
 *
 * <p>
 * Also note that one must take care to verify that the execution is not cancelled before using the result of
 * {@link #getRawResult()} as it can throw an error.
 *
 *
 * @param <T>
 *            type of the result produced by this task
 */
public abstract class ARetrieveAggregatesAction<T> extends CancellableCountedCompleterWithChildren<T> {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/** The {@link IInternalActivePivotAggreggatesRetriever} to use */
	protected final IInternalActivePivotAggreggatesRetriever aggRetriever;

	/** Evaluated locations */
	protected final Collection<? extends IAggregatesRetrievalDescription> retrievals;

	/** The current result */
	protected T result;

	/**
	 * Constructs a new instance.
	 *
	 * @param completer
	 *            completer
	 * @param aggRetriever
	 *            retrieved aggregates
	 * @param retrievals
	 *            The {@link IAggregatesRetrievalDescription}s to retrieve this task will be responsible to retrieve.
	 *            Can be <code>null</code>, in which case the task will be completed right away.
	 */
	protected ARetrieveAggregatesAction(CountedCompleter<?> completer, IInternalActivePivotAggreggatesRetriever aggRetriever,
			Collection<? extends IAggregatesRetrievalDescription> retrievals) {
		super(completer);
		this.aggRetriever = aggRetriever;
		this.retrievals = retrievals;
	}

	@Override
	protected void computeSafely() throws Throwable {
		// Null or empty retrievals return before the context is touched, so no prefetch or plan
		// runs.
		if (retrievals == null || retrievals.isEmpty()) {
			// Nothing to hang on here
			return;
		}

		final IInternalActivePivotAggreggatesRetriever aggRetriever = this.aggRetriever;

		// copy the current context to run the plan within
		final IContextSnapshot previousContext = aggRetriever.ensureContext();
		try {
			// Prefetch comes first: executeAllPlanned then attaches the planned work to this task
			// as pending completers.
			aggRetriever.prefetch(aggRetriever.getMeasuresProvider(), retrievals);

			// fill the pending list of completers within the query plan
			aggRetriever.executeAllPlanned(this);
		} finally {
			// Restored even when prefetch or planning throws, so the thread never keeps this
			// query's context.
			aggRetriever.restoreContext(previousContext);
		}
	}

	@Override
	public void describe(StringBuilder sb, int indent) {
		indent(sb, indent).append("Adding full query plan to the list of pending completers").append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
		aggRetriever.appendCurrentPlan(sb, indent, true);
		indent(sb, indent).append(NEWLINE);
		indent(sb, indent).append("========================================================").append(NEWLINE);
	}

	@Override
	public T getRawResult() {
		// Throws if the task was cancelled, so a cancelled task never hands out a partial or stale
		// result.
		interruptor.checkInterruption();
		return result;
	}

	@Override
	protected void onRegularCompletion(CountedCompleter<?> caller) throws Throwable {
		// The result is captured only in this callback, after the planned completers attached to
		// this task have finished.
		super.onRegularCompletion(caller);
		// capture result
		result = computeResult(aggRetriever);
		// Marks this task complete so joins and getRawResult see the result just stored.
		quietlyComplete();
	}

	@Override
	public boolean onExceptionalCompletion(Throwable ex, CountedCompleter<?> caller) {
		// Any override must keep going through completeExceptionallyIfNeeded, as the class
		// contract above requires.
		return completeExceptionallyIfNeeded(ex, caller);
	}

	/**
	 * Compute the result at the end of retrieval.
	 *
	 * @param aggRetriever
	 *            the {@link IInternalActivePivotAggreggatesRetriever}
	 * @return the resulting aggregates, or null if the aggregates retrieval has failed.
	 */
	protected abstract T computeResult(final IInternalActivePivotAggreggatesRetriever aggRetriever);

	@Override
	public String toString() {
		return new StringBuilder(getClass().getSimpleName()).append(" [").append("retrievals=").append(retrievals)
				.append("]").toString();
	}

}
