package com.syvirel.biz.pivot.cube.hierarchy.axis.impl;

import com.ixdaro.util.function.TriFunction;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAggregationHierarchyCreationContext;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAnalysisAggregationProcedure;
import com.syvirel.biz.pivot.definitions.IAnalysisAggregationProcedureDescription;
import com.syvirel.fwk.types.impl.PluginValue;

import java.util.Collection;

/**
 * Default implementation of {@link IAnalysisAggregationProcedure.IFactory}.
 *
 * @param <C> The type parameter of the created procedures
 */
public class AnalysisAggregationProcedureFactory<C> extends PluginValue implements IAnalysisAggregationProcedure.IFactory<C> {

	/** The key of the plugin. */
	protected final String key;
	/** The function used to create procedures. */
	protected final TriFunction<IAnalysisAggregationProcedureDescription,
			Collection<? extends IHierarchy>,
			IAggregationHierarchyCreationContext,
			IAnalysisAggregationProcedure<C>> factory;

	
	/**
	 * Constructor.
	 * 
	 * @param key The key of the plugin
	 * @param factory The creation of the procedure
	 */
	public AnalysisAggregationProcedureFactory(String key, TriFunction<IAnalysisAggregationProcedureDescription,
			Collection<? extends IHierarchy>,
			IAggregationHierarchyCreationContext,
			IAnalysisAggregationProcedure<C>> factory) {
		this.key = key;
		this.factory = factory;
	}

	/** Creates a factory for procedures that handle exactly one hierarchy. */
	public static <C> AnalysisAggregationProcedureFactory<C> simple(String key, TriFunction<IAnalysisAggregationProcedureDescription,
			IHierarchy,
			IAggregationHierarchyCreationContext,
			IAnalysisAggregationProcedure<C>> factory) {
		// The wrapper checks the count before delegating, so the single-hierarchy function is only
		// ever called with exactly one hierarchy.
		return new AnalysisAggregationProcedureFactory<>(key, (d,infos,ctx) -> {
			if (infos.size() == 1) {
				return factory.apply(d, infos.iterator().next(), ctx);
			} else {
				// An empty collection and one with two or more hierarchies both fail here, and the
				// message names the offending description.
				throw new IllegalArgumentException("Procedure " + d + " must have one and only one handled hierarchy");
			}
		});
	}

	@Override
	public IAnalysisAggregationProcedure<C> create(
			IAnalysisAggregationProcedureDescription description,
			Collection<? extends IHierarchy> hierarchies,
			IAggregationHierarchyCreationContext creationContext) {
		// The function is applied unchanged, so any check on the hierarchy count comes only from
		// the function itself, as with simple.
		return this.factory.apply(description, hierarchies, creationContext);
	}

	@Override
	public String description() {
		return "Factory of "+IAnalysisAggregationProcedure.class.getSimpleName();
	}

	@Override
	public Object key() {
		return key;
	}
}
