package com.syvirel.biz.pivot.cube.hierarchy.dimension.impl;

import com.syvirel.biz.pivot.context.IContext;
import com.syvirel.biz.pivot.cube.dimension.IDimension;
import com.syvirel.biz.pivot.cube.hierarchy.axis.IAxisHierarchy;
import com.syvirel.biz.pivot.cube.hierarchy.axis.impl.SubCubeAxisHierarchy;

import java.util.ArrayList;
import java.util.List;

/**
 * {@link ISubCubeDimension} for {@link IAxisDimension}
 * 
 *
 */
public class SubCubeAxisDimension extends ASubCubeDimension<IAxisHierarchy> {

    /** Serial UID */
	private static final long serialVersionUID = 2336001258626946681L;
	
	/** List of the sub-cube axis hierarchies */
	protected final List<IAxisHierarchy> subcubeHierarchies;
	
	/** Default sub-cube axis hierarchy */
	protected final IAxisHierarchy subcubeDefaultHierarchy;
	
	/**
	 * Build a sub-cube axis dimension
	 * 
	 * @param context context
	 * @param dim dimension
	 */
	public SubCubeAxisDimension(IContext context, IDimension<? extends IAxisHierarchy> dim) {
		super(context, dim);
		
		// Built before the default search below, because the default must be one of these wrappers
		// and not a base hierarchy.
		this.subcubeHierarchies = createSubCubeHierarchies(element);
		
		// Search the sub-cube default hierarchy
		final int defaultHierarchyOrdinal = element.getDefaultHierarchy().getOrdinal();
		IAxisHierarchy defaultHierarchy = null;
		for(IAxisHierarchy h : subcubeHierarchies) {
			// Matched by ordinal. This only works if each wrapper reports the same ordinal as the
			// hierarchy it wraps.
			if(h.getOrdinal() == defaultHierarchyOrdinal) {
				defaultHierarchy = h;
				break;
			}
		}
		// No wrapper has that ordinal: construction fails instead of leaving the default null.
		if(null == defaultHierarchy) {
			throw new IllegalArgumentException("Cannot find default hierarchy of " + dim.getName());
		}
		this.subcubeDefaultHierarchy = defaultHierarchy;
	}

	/**
	 * Create sub-cube axis hierarchies
	 * 
	 * @param element base {@link IDimension}
	 * @return list of sub-cube axis hierarchies
	 */
	protected List<IAxisHierarchy> createSubCubeHierarchies(IDimension<? extends IAxisHierarchy> element) {
		// One wrapper per base hierarchy, kept in base order.
		List<IAxisHierarchy> subCubes = new ArrayList<>(element.getHierarchies().size());
		for (IAxisHierarchy hierarchy : element.getHierarchies()) {
			// Uses the context field, which the super constructor has already assigned.
			subCubes.add(new SubCubeAxisHierarchy(context, hierarchy));
		}
		return subCubes;
	}

	@Override
	public List<IAxisHierarchy> getHierarchies() {
		return this.subcubeHierarchies;
	}

	@Override
	public IAxisHierarchy getDefaultHierarchy() {
		return this.subcubeDefaultHierarchy;
	}

}
