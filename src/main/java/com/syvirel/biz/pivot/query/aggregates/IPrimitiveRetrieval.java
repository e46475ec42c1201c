package com.syvirel.biz.pivot.query.aggregates;

import com.selsaren.pool.IMixedWorkloadPool;
import com.syvirel.biz.pivot.cellset.IInternalAggregatesRetrievalResult;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureMember;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Collection;

/**
 * Common API implemented by base datastore retrievals
 *
 */
public interface IPrimitiveRetrieval extends IAggregatesRetrieval {
	
	/**
	 * Primitive retrievals always report true. IPostProcessedRetrieval fixes the opposite value.
	 */
	@Override
	default boolean isPrimitiveRetrieval() {
		return true;
	}

	/**
	 * Add this set of measures to the current measures retrieved by this retriever. All the descriptions will be recomputed before the execution.
	 *
	 * @param additionalMeasuresToCompute the new measures to add
	 * @return true if at least one measure was not already in the retrieval
	 */
	boolean addMeasures(Collection<? extends IMeasureMember> additionalMeasuresToCompute);
	 
	/**
	 * Clear all measures to compute and reset the retrieval
	 */
	void clearMeasures();

	/**
	 * Get the full aggregates data aggregated from the whole hierarchies (no level, no levels)
	 * The aggregates must follow the active ordinals of the reference
	 * retrieval.
	 *
	 * @return the aggregates
	 */
	IInternalAggregatesRetrievalResult getFullResult();

	/**
	 * Retrieval of the dic, etc.
	 *
	 * @return the dictionaries holder
	 */
	IHierarchicalMapping getHierarchicalMapping();

	/**
	 * Try to complete the underlying retrieval with the retrieved aggregates.
	 *
	 * @param aggregates the aggregates
	 */
	void tryComplete(IInternalAggregatesRetrievalResult aggregates);
	
	/**
	 * @return the {@link IMixedWorkloadPool} associated to this primitive retrieval
	 */
	IMixedWorkloadPool getMixedWorkloadPool();
	
	/**
	 * Double dispatch: routes to visitPrimitiveRetrieval, which matches the context type taken by
	 * IRetrieval.acceptVisitor.
	 */
	@Override
	default void acceptVisitor(IRetrievalGraphVisitor<IGraphVisitor.IVisitorContext<IRetrieval>>  visitor, IGraphVisitor.IVisitorContext<IRetrieval> ctx) {
		visitor.visitPrimitiveRetrieval(this, ctx);
	}
}
