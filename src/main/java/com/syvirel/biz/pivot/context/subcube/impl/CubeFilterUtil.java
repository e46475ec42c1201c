package com.syvirel.biz.pivot.context.subcube.impl;

import com.syvirel.biz.pivot.context.subcube.ICubeFilter;
import com.syvirel.biz.pivot.context.subcube.ICubeFilterBuilder;
import com.syvirel.biz.pivot.cube.hierarchy.IHierarchyInfo;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

/**
 * Exposes some utilities related to the management of a {@link ICubeFilter}.
 */
public class CubeFilterUtil {
	
	/**
     * Returns an human readable string representation of a given {@link ICubeFilter}.
     * Filters equal to {@link CubeFilter#NO_FILTER} or {@link CubeFilter#NO_ACCESS} are named as such,
     * a {@link CubeFilter} is represented by its underlying subcube, any other filter by its own string.
	 * @param filter {@link ICubeFilter} whose representation is returned
	 * @return {@link String} representing the {@link ICubeFilter}
	 */
    public static String getPrettyString(final ICubeFilter filter) {
        // Uses equals, not identity, so any filter equal to a sentinel gets its name. The filter
        // must not be null.
        if (filter.equals(CubeFilter.NO_FILTER)) {
            return "NO_FILTER";
        } else if (filter.equals(CubeFilter.NO_ACCESS)) {
            return "NO_ACCESS";
        } else if (filter instanceof CubeFilter) {
            final CubeFilter filterCast = (CubeFilter) filter;
            return filterCast.getUnderlyingSubCube().toString();
        } else {
            return filter.toString();
        }
    }
    
    /**
     * Returns a {@link ICubeFilter cube filter} based on the provided {@code filter} but where any
     * Analysis hierarchy has been removed from the security subcube.
     * @param filter {@link ICubeFilter} to cleanse of analysis hierarchies.
     * @param mapping {@link IHierarchicalMapping cube mapping} that contains cube levels info
     * @return {@link ICubeFilter} a new filter with only standard hierarchies in its subcube
     */
	public static ICubeFilter cleanseFilterOfAnalysisHierarchies(ICubeFilter filter, IHierarchicalMapping mapping) {
		// Edits a copy; the given filter is left unchanged.
		final ICubeFilterBuilder underlyingFilterBuilder = filter.edit();

		// Loop over the coordinates that follow the standard ones
		for (int i = mapping.getStandardCoordinateCount(), maxHier = mapping.getCoordinateCount();
				i < maxHier; ++i) {

			final IHierarchyInfo hierarchy = mapping.getLevelInfo(i).getHierarchyInfo();

			// Restrictions are read from the original filter, not the builder. -1 means the
			// hierarchy is unrestricted. A filter that is not a CubeFilter throws here.
			if (CubeFilter.getUnderlyingSubCube(filter).isHierarchyRestricted(
					hierarchy.getDimensionInfo().getName(),
					hierarchy.getName()) != -1) {
				underlyingFilterBuilder.clear(hierarchy);
			}
		}

		return underlyingFilterBuilder.build();
	}

}
