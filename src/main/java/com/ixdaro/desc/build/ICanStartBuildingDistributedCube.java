package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.definitions.IDistributedActivePivotDescription;
import com.syvirel.biz.pivot.definitions.IQueryClusterDefinition;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

import java.util.Properties;
import java.util.function.Function;

/**
 * Builder creating a distributed cube (either simple distributed, or multi-version distributed).
 */
public interface ICanStartBuildingDistributedCube<ParentBuilderT>  {


	/** Add a distributed cube */
	ParentBuilderT withDistributedCube(String cubeName,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>> cubeConfigurator);

	/** Add a distributed cube */
	ParentBuilderT withDistributedCube(IDistributedActivePivotInstanceDescription cubeDescription);

	/**
	 * Add a distributed cube directly with its contributors.
	 *
	 * @param cubeName         cube name
	 * @param queryCluster     query cluster configuration
	 * @param activePivot      active pivot configuration
	 * @param distributionMode distribution properties
	 */
	ParentBuilderT withDistributedCube(String cubeName,
			IQueryClusterDefinition queryCluster,
			IDistributedActivePivotDescription activePivot,
			Properties distributionMode);
}
