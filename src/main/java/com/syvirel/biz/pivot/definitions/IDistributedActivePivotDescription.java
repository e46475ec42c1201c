package com.syvirel.biz.pivot.definitions;

import com.ixdaro.copper.ICopperContext;

import java.util.Collection;
import java.util.Collections;
import java.util.function.Consumer;

/**
 * <p>
 * This interface allows to describe a distributed {@link IActivePivot}.
 * <p>
 * Many methods are unsupported and return <code>null</code> because they have no sense in a distributed context.
 * </p>
 * 
 */
public interface IDistributedActivePivotDescription extends IActivePivotDescription {

	/**
	 * Narrows the return type so a clone stays a distributed description.
	 */
	@Override
	IDistributedActivePivotDescription clone();
	
	// ======================= Unsupported methods =======================
	
	@Override
	default IAxisDimensionsDescription getAxisDimensions() {
		return null;
	}
	
	/**
	 * These setters ignore their argument, so the matching getters still return null after a set.
	 */
	@Override
	default void setAxisDimensions(IAxisDimensionsDescription axisDimensions) { 
		// do nothing
	}
	
	@Override
	default Boolean isAutoFactlessHierarchies() {
		return null;
	}

	@Override
	default void setAutoFactlessHierarchies(Boolean enable) {
		// do nothing
	}
	
	@Override
	default IAggregateProviderDefinition getAggregateProvider() {
		return null;
	}
	
	@Override
	default void setAggregateProvider(IAggregateProviderDefinition aggregatorStorageDefinition) {
		//do nothing
	}
	
	@Override
	default Collection<IAnalysisAggregationProcedureDescription> getAggregationProcedures() {
		// An empty list rather than null, so callers can iterate without a null check.
		return Collections.emptyList();
	}

	@Override
	default IActivePivotDescription setAggregationProcedures(Collection<IAnalysisAggregationProcedureDescription> procedures) {
		// Unlike the other unsupported setters, this one throws instead of silently ignoring the
		// call, even for an empty collection.
		throw new UnsupportedOperationException("Cannot set aggregation procedures on a distributed ActivePivot");
	}
	
	@Override
	default Consumer<ICopperContext> getCopperCalculations() {
		return null;
	}
	
	@Override
	default void setCopperCalculations(Consumer<ICopperContext> calculations) {
		//do nothing
	}
}
