package com.syvirel.biz.pivot.query.aggregates;

/**
 * Binds the node type to IRetrieval and the visitor type to the generic-context form, so that the
 * signature of IRetrieval.acceptVisitor lines up.
 */
public interface IRetrievalGraphVisitor<C extends IGraphVisitor.IVisitorContext<IRetrieval>> extends IGraphVisitor<IRetrieval, C, IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>> { // NOSONAR

	/**
	 * Visit a primitive retrieval
	 *
	 * @param retrieval the retrieval
	 * @param ctx       the context
	 */
	void visitPrimitiveRetrieval(IPrimitiveRetrieval retrieval, C ctx);

	/**
	 * Visit a postprocessed retrieval
	 *
	 * @param retrieval the retrieval
	 * @param ctx       the context
	 */
	void visitPostProcessedRetrieval(IPostProcessedRetrieval retrieval, C ctx);

	/**
	 * Visit an external database retrieval
	 *
	 * @param retrieval the retrieval
	 * @param ctx       the context
	 */
	void visitExternalDatabaseRetrieval(IExternalDatabaseRetrieval retrieval, C ctx);

}
