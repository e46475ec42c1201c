package com.syvirel.biz.pivot.context;

import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasuresProvider;

import java.util.Collection;

/**
 * Wrapper for the ActivePivot query context.
 *
 */
public interface IActivePivotContext extends IContext {

	/** Plugin key for the ActivePivot Context */
	String PLUGIN_KEY = "ActivePivot";

	/**
	 * Same as {@link #computeMeasureFilteredContext(Collection, IMeasuresProvider, Collection, IContextSnapshot)} applied on the current internal context.
	 * @param measuresFilter the measures filter
	 * @param measuresProvider the measures provider
	 * @param measureResolvers the underlying measure resolvers
	 * @return the context snapshot representing the context
	 */
	IContextSnapshot computeMeasureFilteredContext(
			Collection<String> measuresFilter,
			IMeasuresProvider measuresProvider,
			Collection<? extends IAnalysisAggregationProcedure<?>> measureResolvers
	);

	/**
	 * Compute the context where the measures filter has been applied on the provided context, filtering the context values using the given measure resolvers.
	 * @param measuresFilter the measures filter
	 * @param measuresProvider the measures provider
	 * @param measureResolvers the underlying measure resolvers
	 * @param context the context to filter, if any
	 * @return the context snapshot representing the context
	 */
	IContextSnapshot computeMeasureFilteredContext(
			Collection<String> measuresFilter,
			IMeasuresProvider measuresProvider,
			Collection<? extends IAnalysisAggregationProcedure<?>> measureResolvers,
			IContextSnapshot context
	);

}
