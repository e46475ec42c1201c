/*
 * Joins the shared cube-description building steps and the epoch-dimension start step, both typed
 * to the distributed instance description; the query cluster builder's end() returns this type.
 */
package com.ixdaro.desc.build.distributed;

import com.ixdaro.desc.build.ICanBuildCommonCubeDescription;
import com.ixdaro.desc.build.dimensions.ICanStartBuildingEpochDimension;
import com.syvirel.biz.pivot.distribution.IDistributedActivePivotInstanceDescription;

public interface ICanBuildQueryCubeDescription extends ICanBuildCommonCubeDescription<IDistributedActivePivotInstanceDescription>,
		ICanStartBuildingEpochDimension<IDistributedActivePivotInstanceDescription> {
}
