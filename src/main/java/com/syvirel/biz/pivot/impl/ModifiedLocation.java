package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import java.io.Serializable;

/**
 * A location equal to another one except on some hierarchies, whose paths are replaced. A
 * {@code null} path leaves the hierarchy unexpressed.
 */
public class ModifiedLocation implements ILocation, Serializable {

	private static final long serialVersionUID = 1L;

	/** The resulting location. */
	protected final Location modified;

	/**
	 * Replaces the path of one hierarchy.
	 *
	 * @param location the original location
	 * @param hierarchyIdx the index of the hierarchy
	 * @param path its new path
	 */
	public ModifiedLocation(final ILocation location, final int hierarchyIdx, final Object[] path) {
		this(location, new int[] { hierarchyIdx }, new Object[][] { path });
	}

	/**
	 * Replaces the paths of several hierarchies.
	 *
	 * @param location the original location
	 * @param hierarchyIndices the indexes of the hierarchies
	 * @param paths their new paths, in the same order
	 */
	public ModifiedLocation(final ILocation location, final int[] hierarchyIndices, final Object[][] paths) {
		if (hierarchyIndices.length != paths.length) {
			throw new IllegalArgumentException(hierarchyIndices.length + " hierarchies but " + paths.length + " paths");
		}
		final Object[][] array = location.arrayCopy();
		for (int i = 0; i < hierarchyIndices.length; i++) {
			array[hierarchyIndices[i]] = paths[i] == null ? new Object[0] : paths[i].clone();
		}
		this.modified = new Location(array);
	}

	@Override
	public int getHierarchyCount() {
		return modified.getHierarchyCount();
	}

	@Override
	public int getLevelDepth(final int hierarchyNumber) {
		return modified.getLevelDepth(hierarchyNumber);
	}

	@Override
	public Object getCoordinate(final int hierarchyNumber, final int levelNumber) {
		return modified.getCoordinate(hierarchyNumber, levelNumber);
	}

	@Override
	public Object[][] arrayCopy() {
		return modified.arrayCopy();
	}

	@Override
	public boolean isRange() {
		return modified.isRange();
	}

	@Override
	public ILocationPattern createPattern(final boolean[][] coordPositionMask) {
		return new LocationPattern(this, coordPositionMask);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	@Override
	public int hashCode() {
		return modified.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || modified.equals(obj);
	}

	@Override
	public String toString() {
		return modified.toString();
	}

}
