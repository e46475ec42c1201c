package com.ixdaro.desc.build;

import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

import java.util.List;
import java.util.function.Function;

/**
 * Builder creating a cube (either local, simple distributed, or multi-version distributed).
 */
public interface ICanStartBuildingCube<ParentBuilderT> extends ICanStartBuildingDistributedCube<ParentBuilderT> {

	/**
	 * @param cubeName         name of the cube
	 * @param cubeConfigurator configuration of the cube using {@link ICubeDescriptionBuilder the provided cube
	 *                         builder}
	 * @return the current background builder
	 */
	ParentBuilderT withCube(String cubeName,
			Function<ICubeDescriptionBuilder.INamedCubeDescriptionBuilder, ICanBuildCubeDescription<IActivePivotInstanceDescription>> cubeConfigurator);

	/** Adds a manually defined {@link IActivePivotInstanceDescription cube description}. */
	ParentBuilderT withCube(IActivePivotInstanceDescription cube);

	/** Adds a manually defined list of {@link IActivePivotInstanceDescription cube description}. */
	ParentBuilderT withCubes(List<? extends IActivePivotInstanceDescription> cubes);
}
