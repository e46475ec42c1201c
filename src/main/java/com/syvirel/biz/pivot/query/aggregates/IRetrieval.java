package com.syvirel.biz.pivot.query.aggregates;

import java.util.Collection;

/**
 * Common API implemented by datastore retrievals
 */
public interface IRetrieval extends IGraphVisitor.IVisitableNode<IRetrieval, IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>> {
	
	/**
	 * Discard result.
	 *
	 * @param namesOfMembersToDiscard the label of the members that should be discarded, or null to discard all.
	 * @param discardForAllVolatileMeasures whether to discard the result for all volatile measures
	 */
	void discardResult(Collection<IAggregatesRetrievalDescription> namesOfMembersToDiscard, boolean discardForAllVolatileMeasures);
	
	/**
	 * @return the {@link System#nanoTime()} when the retrieval was started
	 */
	long getStartTime();
	
	/**
	 * @return the time (as reported by {@link System#nanoTime()}) taken to complete the retrieval.
	 */
	long getElapsedTime();

	/**
	 * Detailed printing of the execution of the retrieval along with stats over its dependencies execution. The
	 * stats includes the execution timing as well as the sizes of the retrieval (reported by {@link IRetrievalInfo}).
	 *
	 * @param sb the string builder to add this execution to. All the details are appended to this object
	 * @param indent the number of spaces used for the indentation
	 * @param originTimestamp the {@link System#nanoTime()} corresponding to the start of the query evaluation (used
	 * 		  in order to compute relative timings of retrievals)
	 */
	void printExecutionDetails(StringBuilder sb, int indent, long originTimestamp);

	/**
	 * @param retrievalId the id of this retrieval (used to link them in the report)
	 * @param indentation the number of spaces used for the indentation of the information
	 * @param originTimestamp the {@link System#nanoTime()} corresponding to the start of the query evaluation. Used with {@link #getStartTime()} in
	 * 		  order to compute relative timings for retrievals
	 * @return the information about this retrieval including its timings. This might include the information about the dependencies, if
	 * 		  the {@link IDagRetrieval first state} of the retrieval is returned
	 */
	IRetrievalInfo buildRetrieval(int retrievalId, int indentation, long originTimestamp);

	/**
	 * Gets the retrieval to print when {@link #printExecutionDetails(StringBuilder, int, long)} is called.
	 *
	 * @return the retrieval to print
	 */
	default IRetrieval getRetrievalToPrint() {
		// By default a retrieval prints itself. Implementations may return another retrieval to
		// stand in its place when printing.
		return this;
	}
	
	/**
	 * @return the retrievals that will be printed at child level of the builder in case of a
	 * retrieval decomposed into multiple subtasks, or anything else that may raise the
	 * need to merge several patterns into one with {@link ProcessingListener#mergePattern}.
	 */
	Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint();
	
	/**
	 * @return the number of cells returned by the retrieval
	 */
	int getResultSize();
	
	/**
	 * @return true if this retrieval should be printed in a {@link IQueryPlan query plan}
	 */
	boolean shouldBePrinted();

	/**
	 * Completes this retrieval with the error.
	 *
	 * @param error the error
	 */
	void completeExceptionally(Throwable error);
}
