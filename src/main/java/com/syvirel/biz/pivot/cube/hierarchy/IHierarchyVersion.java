package com.syvirel.biz.pivot.cube.hierarchy;

import com.selsaren.monitoring.memory.IMemoryMonitored;
import com.selsaren.multiversion.IVersion;

/**
 * Version of an {@link IHierarchy}.
 *
 */
public interface IHierarchyVersion extends IHierarchy, IVersion, IMemoryMonitored {
}
