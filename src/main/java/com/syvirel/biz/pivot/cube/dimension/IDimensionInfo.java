package com.syvirel.biz.pivot.cube.dimension;

import com.syvirel.biz.pivot.cube.hierarchy.IOlapElement;

import java.io.Serializable;
import java.util.Set;

/**
 * Information describing a dimension.
 * 
 * 
 *
 */
public interface IDimensionInfo extends IOlapElement, Serializable {

    /**
     * @return the appearance order of the dimension
     */
    int getOrdinal();

    /**
     * @return the {@link Set} of group identifiers this {@link IDimension} belongs to.
     */
    Set<String> getGroups();

    /**
     * @return the {@link IDimension.DimensionType dimension type} of the related dimension.
     */
    IDimension.DimensionType getDimensionType();

    /**
     * @return the default visibility of the associated dimension.
     */
    boolean getDefaultVisibility();
}
