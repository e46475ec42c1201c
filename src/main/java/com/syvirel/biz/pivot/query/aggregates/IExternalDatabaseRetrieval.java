package com.syvirel.biz.pivot.query.aggregates;

import com.syvirel.biz.pivot.cube.hierarchy.axis.DatabasePrefetchRequest;

import java.util.Collection;
import java.util.Collections;

/**
 * Logical external database retrieval, that consists in a call to an external database.
 */
public interface IExternalDatabaseRetrieval extends IRetrieval {

	DatabasePrefetchRequest getRequest();

	IDatabaseRetrievalResult getRawResult();

	/**
	 * Narrows the return type to external retrieval info.
	 */
	@Override
	IExternalRetrievalInfo buildRetrieval(int retrievalId, int filterId, long timeToCompute);

	@Override
	default IExternalDatabaseRetrieval getRetrievalToPrint(){
		return this;
	}

	/*
	The external database retrieval does not have child retrievals
	 */
	@Override
	default Collection<? extends IRetrieval> getSubtaskRetrievalsToPrint() {
		return Collections.emptyList();
	}

	/**
	 * Dispatches to visitExternalDatabaseRetrieval; like the empty subtask list, this makes the
	 * retrieval a leaf.
	 */
	@Override
	default void acceptVisitor(final IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>> visitor,
							   final IGraphVisitor.IVisitorContext<IRetrieval> context) {
		visitor.visitExternalDatabaseRetrieval(this, context);
	}
}
