package com.syvirel.biz.pivot.cube;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.pivot.cube.provider.IAggregateProviderHolderVersion;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;

import java.io.Serializable;
import java.util.List;

/**
 * <p>
 * A Cube is composed of various {@link IDimension Dimensions}, each having its own
 * {@link IHierarchy Hierarchies}.
 * <p>
 * In addition, a Cube contains an {@link IAggregateProviderHolderVersion}, used to load actual
 * content values from a measures storage.
 * <p>
 * Finally, a Cube can be {@link Serializable serialized}.
 * 
 */
public interface ICube extends Serializable, IMemoryMonitored {

	/**
	 * @return the registered {@link IDimension dimensions}.
	 */
	List<? extends IDimension<? extends IHierarchy>> getDimensions();

	/**
	 * @return the registered {@link IHierarchy hierarchies}.
	 */
	List<? extends IHierarchy> getHierarchies();

	/**
	 * @return the {@link IAggregateProviderHolderVersion} used to feed cell values.
	 */
	IAggregateProviderHolderVersion getAggregateProviderHolder();
}
