package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;

/**
 * Formats a location by writing its coordinates, with a wildcard for null coordinates.
 */
public class LocationFormatter extends ALocationFormatter {
	
	@Override
	public String format(final ILocation location) {
		final StringBuilder sb = new StringBuilder();
		
		format(sb, location);
		
		return sb.toString();
	}
	
	@Override
	public void format(final StringBuilder sb, final ILocation location) {
		// Separators go only between hierarchies and between levels. For example, two levels with
		// a null second coordinate print as the first value, LEVEL_SEPARATOR, then WILDCARD.
		final int hierarchyCount = location.getHierarchyCount();
		for (int d = 0; d < hierarchyCount; ++d) {
			if (d > 0) {
				sb.append(ILocation.HIERARCHY_SEPARATOR);
			}
			final int levelDepth = location.getLevelDepth(d);
			for (int l = 0; l < levelDepth; ++l) {
				if (l > 0) {
					// Separate the two levels of a hierarchy if needed
					sb.append(ILocation.LEVEL_SEPARATOR);
				}
				final Object coordinate = location.getCoordinate(d, l);
				if (coordinate == null) {
					// If it is a wildcard, append it
					sb.append(ILocation.WILDCARD);
				} else {
					// Non-null coordinates, including collections, are written through their
					// toString.
					sb.append(coordinate);
				}
			}
		}
	}
}
