/*
 * Stage after a level: folder, default and hide settings return this same stage, while the chain
 * can also open another level, hierarchy or dimension, or finish the cube description.
 */
package com.ixdaro.desc.build.dimensions;

import com.ixdaro.desc.build.ICanBuildCubeDescription;
import com.ixdaro.desc.build.ICanHaveFolder;
import com.ixdaro.desc.build.ICanHide;
import com.syvirel.biz.pivot.definitions.IActivePivotInstanceDescription;

public interface ICanBuildHierarchyBuilder
    extends ICanHaveFolder<ICanBuildHierarchyBuilder>,
        ICanBeDefaultHierarchy<ICanBuildHierarchyBuilder>,
        ICanHide<ICanBuildHierarchyBuilder>,
        ICanStartBuildingDimensions,
        ICanStartBuildingHierarchy,
        ICanStartBuildingLevel,
        ICanBuildCubeDescription<IActivePivotInstanceDescription> {}
