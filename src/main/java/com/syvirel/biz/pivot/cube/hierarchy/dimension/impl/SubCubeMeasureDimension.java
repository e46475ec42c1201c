/*
 * Wraps a base measure dimension for use inside a sub-cube. Construction wraps each base hierarchy
 * in a SubCubeMeasureHierarchy bound to the shared context. Name, ordinal, info and properties
 * still come from the base dimension through the parent class, and the first wrapped hierarchy
 * serves as the default.
 */
package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.measures.IMeasureHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.measures.impl.SubCubeMeasureHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * Sub-cube measure dimension
 *
 */
public class SubCubeMeasureDimension extends ASubCubeDimension<IMeasureHierarchy> {

    /** Serial UID */
	private static final long serialVersionUID = 2868398313524067241L;
	
	/** List of sub cube measure hierarchies */
	protected List<IMeasureHierarchy> subcubeHierarchies;
	
	public SubCubeMeasureDimension(IContext context, IDimension<? extends IMeasureHierarchy> element) {
		super(context, element);
		// The parent constructor has already set context, so every wrapped hierarchy gets the same
		// context as this dimension.
		this.subcubeHierarchies = createSubCubeHierarchies(element);
	}

	@Override
	public List<IMeasureHierarchy> getHierarchies() {
		return subcubeHierarchies;
	}

	@Override
	public IMeasureHierarchy getDefaultHierarchy() {
		// An empty hierarchy list makes this get(0) throw IndexOutOfBoundsException.
		return subcubeHierarchies.get(0);
	}

	/**
	 * Create sub cube measure hierarchies
	 * 
	 * @param element base {@link IDimension}
	 * @return subcube measure hierarchies
	 */
	protected List<IMeasureHierarchy> createSubCubeHierarchies(IDimension<? extends IMeasureHierarchy> element) {
		List<IMeasureHierarchy> subCubes = new ArrayList<>();
		// Wrapping keeps the base iteration order, so index 0 corresponds to the base dimension's
		// first hierarchy.
		for(IMeasureHierarchy hierarchy : element.getHierarchies()) {
			subCubes.add(new SubCubeMeasureHierarchy(context, hierarchy));
		}
		return subCubes;
	}
	
}
