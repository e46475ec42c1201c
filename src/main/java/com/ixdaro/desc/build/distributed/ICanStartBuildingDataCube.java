package com.ixdaro.desc.build.distributed;

/**
 * Entry point that moves a cube description build onto the data-cube path.
 */
public interface ICanStartBuildingDataCube {

	/**
	 * Start building a data cube description.
	 * 
	 * @return A builder for {@code IDataCubeDescription}.
	 */
	IDataCubeDescriptionBuilder asDataCube();
}
