package com.ixdaro.desc.build;

import com.ixdaro.desc.build.dimensions.ICanStartBuildingDimensions;
import com.ixdaro.desc.build.distributed.ICanStartBuildingQueryCube;

/**
 * Entry builder for a cube definition.
 */
public interface ICubeDescriptionBuilder {

	/**
	 * Allows to build a cube that has the passed name.
	 */
	INamedCubeDescriptionBuilder withName(final String name);

	/**
	 * Contains methods to define various elements of a named cube definition.
	 */
	interface INamedCubeDescriptionBuilder extends
			ICanStartBuildingMeasures,
			ICanStartBuildingDimensions,
			ICanStartBuildingQueryCube {
	}

}
