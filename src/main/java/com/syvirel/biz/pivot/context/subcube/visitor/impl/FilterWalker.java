package com.syvirel.biz.pivot.context.subcube.visitor.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.impl.CubeFilter;
import com.syvirel.biz.pivot.context.subcube.visitor.IFilterVisitor;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchy;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.List;

/**
 * A Walker over a {@link ICubeFilter}.
 */
public class FilterWalker<T> {

    /** The walker performing the traversal */
    protected final SubCubeWalker<T> subCubeWalker;

    /**
     * Constructor.
     *
     * @param visitor to call
     * @param hierarchies list in Cube order
     * @param mapping the hierarchical mapping
     */
    public FilterWalker(IFilterVisitor<T> visitor, List<? extends IHierarchy> hierarchies, IHierarchicalMapping mapping) {
        // Hierarchies must be in cube order, aligned with the mapping.
        this.subCubeWalker = new SubCubeWalker<>(visitor, hierarchies, mapping);
    }

    /**
     * Traverse a {@link ICubeFilter}.
     *
     * @param filter to walk
     * @return the result of the walk
     */
    public T walkFilter(ICubeFilter filter) {
        // The filter is unwrapped to its sub-cube properties, and the sub-cube walker drives the
        // visitor.
        return subCubeWalker.walkSubCube(CubeFilter.getUnderlyingSubCube(filter));
    }
}
