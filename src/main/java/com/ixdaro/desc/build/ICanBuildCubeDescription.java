package com.ixdaro.desc.build;

import com.ixdaro.desc.build.dimensions.ICanHaveFactFilter;
import com.ixdaro.desc.build.distributed.ICanStartBuildingDataCube;

/**
 * The full local-cube step. Distributed cube configurators stop at ICanBuildCommonCubeDescription,
 * so fact filters, data cubes and aggregate providers are only offered here.
 */
public interface ICanBuildCubeDescription<DescriptionT>
		extends
		ICanBuildCommonCubeDescription<DescriptionT>,
		ICanStartBuildingDataCube,
		ICanHaveFactFilter,
		ICanStartBuildingAggregateProvider<DescriptionT> {

	/**
	 * Disable the generation of a fact table and its associated auto-generated hierarchies,dimensions, ...etc
	 *
	 * @return this builder
	 */
	ICanBuildCubeDescription<DescriptionT> withoutAutoFactlessHierarchies();
}
