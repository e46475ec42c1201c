package com.selsaren.pivot.cube.provider.impl;

import com.selsaren.pivot.cube.provider.IGlobalAggregateProviderBase;
import com.selsaren.pivot.cube.provider.multi.impl.AggregateProviderCreationParts;

/**
 * Base Implementation of ActivePivot aggregate provider that aggregates both INSTANCE and GLOBAL measures.
 *
 */
public abstract class AGlobalAggregateProviderBase extends AAggregateProviderBase implements IGlobalAggregateProviderBase {

	/**
	 * Constructor
	 *
	 * @param parts the parts needed to build up an aggregate provider
	 */
	protected AGlobalAggregateProviderBase(AggregateProviderCreationParts parts) {
		// Every argument comes from the creation parts, and the properties are taken from the
		// definition; null properties become empty in the superclass.
		super(
				parts.getProviderCoordinate(),
				parts.getHierarchicalMapping(),
				parts.getHierarchies(),
				parts.getMeasureNames(),
				parts.getDefinition().getProperties(),
				parts.getContributionFilter(),
				parts.getActivePivotContext()
		);
	}
}
