package com.syvirel.biz.pivot.postprocessing;

import com.syvirel.biz.pivot.query.aggregates.IAggregatesRetrievalDescription;

/**
 * Interface for requesting a prefetch.
 *
 * @param <CONTEXT>
 *          Context of the prefetch request.
 */
public interface IPrefetchRequest<CONTEXT> extends IAggregatesRetrievalDescription {

	/**
	 * @return Context of the prefetch request.
	 */
	CONTEXT getContext();
}
