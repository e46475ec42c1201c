package com.syvirel.biz.pivot.cube.dimension;

import com.selsaren.multiversion.IVersion;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyVersion;

/**
 * Specific {@link IDimension} snapshot.
 * 
 * 
 *
 * @param <H> the type of {@link IHierarchyVersion hierarchy} contained in the dimension
 */
public interface IDimensionVersion<H extends IHierarchyVersion> extends IVersion, IDimension<H> {

}
