package com.selsaren.multiversion.squash;

import com.syvirel.biz.pivot.cube.ICubeVersion;

/**
 * A squashable version of a cube.
 */
public interface ISquashableCubeVersion extends ICubeVersion, ISquashableVersion<ISquashableCubeVersion> {

	/**
	 * @return the version of the aggregate provider holder of the cube
	 */
	ISquashableAggregateProviderHolderVersion getAggregateProviderHolder();

}
