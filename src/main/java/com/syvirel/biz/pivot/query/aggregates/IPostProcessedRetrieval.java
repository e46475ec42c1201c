package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.measures.IPostProcessedMeasure;
import com.syvirel.biz.pivot.postprocessing.IPostProcessor;
import com.syvirel.biz.pivot.postprocessing.IPrefetchRequest;

import java.util.Collection;
import java.util.Map;

/**
 * Common API implemented by post processors data retrievals
 */
public interface IPostProcessedRetrieval extends IAggregatesRetrieval {
	
	/**
	 * Post-processed retrievals are never primitive. This is the counterpart of
	 * IPrimitiveRetrieval returning true.
	 */
	@Override
	default boolean isPrimitiveRetrieval() {
		return false;
	}

	/**
	 * Narrows the element type so callers get post-processed measures without casting.
	 */
	@Override
	Collection<? extends IPostProcessedMeasure> getMeasures();

	/**
	 * Returns the first measure of the retrieval
	 * 
	 * @return the measure
	 */
	IPostProcessedMeasure getMeasure();
	
	/**
	 * Retrieves the {@link IPostProcessor}
	 * 
	 * @return the postprocessor
	 */
	IPostProcessor getPostProcessor();
	
	/**
	 * Adds the {@link IPrefetchRequest}s of the retrieved {@link IPostProcessor}(s) to the provided map arranged by plugin key
	 * 
	 * @param prefetchRequestsMap the initial field to fill before the retrieval is executed
	 */
	default void addPrefetchRequests(Map<String, Collection<? extends IPrefetchRequest<?>>> prefetchRequestsMap) {
		// DO NOTHING
	}
	
	/**
	 * Double dispatch: routes to visitPostProcessedRetrieval so visitors need no instanceof tests.
	 */
	@Override
	default void acceptVisitor(IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>  visitor, IGraphVisitor.IVisitorContext<IRetrieval> ctx) {
		visitor.visitPostProcessedRetrieval(this, ctx);
	}
}
