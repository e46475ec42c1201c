package com.ixdaro.desc.build.distributed;

/**
 * Entry point that moves a cube description build onto the query-cube path.
 */
public interface ICanStartBuildingQueryCube {

	/**
	 * Start building a query cube description.
	 * 
	 * @return A builder for {@code IQueryCubeDescription}.
	 */
	IQueryCubeDescriptionBuilder asQueryCube();
	
}
