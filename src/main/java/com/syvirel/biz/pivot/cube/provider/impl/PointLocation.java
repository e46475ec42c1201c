package com.syvirel.biz.pivot.cube.provider.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;
import com.syvirel.biz.pivot.impl.AbstractSubLocation;
import com.syvirel.biz.pivot.impl.Location;
import com.syvirel.biz.pivot.impl.LocationUtil;

/**
 * A location generated from a {@link ILocationPattern pattern} and a partial point: the
 * dictionarized member of each position of the pattern, decoded through the dictionaries of a
 * mapping. The other coordinates are those of the reference of the pattern.
 */
public class PointLocation extends AbstractSubLocation {

	private static final long serialVersionUID = 1L;

	/** The mapping whose dictionaries decode the partial point. */
	protected final transient IHierarchicalMapping mapping;
	/** The members of the positions of the pattern, decoded. */
	protected final Object[] expressedCoordinates;
	/** The hash code. */
	protected final int hashCode;

	/**
	 * @param mapping the mapping whose dictionaries decode the partial point
	 * @param locationPattern the pattern
	 * @param partialPoint the dictionarized member of each position of the pattern
	 */
	public PointLocation(final IHierarchicalMapping mapping, final ILocationPattern locationPattern, final int[] partialPoint) {
		super(locationPattern);
		if (partialPoint.length != locationPattern.getPatternCount()) {
			throw new IllegalArgumentException("The point has " + partialPoint.length + " coordinates but the pattern "
					+ locationPattern + " has " + locationPattern.getPatternCount() + " positions");
		}
		this.mapping = mapping;
		this.expressedCoordinates = new Object[partialPoint.length];
		for (int i = 0; i < partialPoint.length; i++) {
			final int hierarchy = locationPattern.getHierarchy(i);
			final int level = locationPattern.getLevel(i);
			// The mapping numbers the hierarchies from 1
			final int coordinate = mapping.getCoordinate(hierarchy + 1, level);
			final Object member = mapping.getDictionaries()[coordinate].read(partialPoint[i]);
			expressedCoordinates[i] = member;
		}
		// Hashed as any equal location
		this.hashCode = new Location(arrayCopy()).hashCode();
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIdx) {
		final int position = locationPattern.getPatternIndex(hierarchyIdx, levelIdx);
		return position < 0
				? locationPattern.getReference().getCoordinate(hierarchyIdx, levelIdx)
				: expressedCoordinates[position];
	}

	@Override
	public Object[][] arrayCopy() {
		final Object[][] array = locationPattern.arrayCopy();
		for (int i = 0; i < expressedCoordinates.length; i++) {
			array[locationPattern.getHierarchy(i)][locationPattern.getLevel(i)] = expressedCoordinates[i];
		}
		return array;
	}

	/**
	 * A point location is a range only if its pattern leaves range coordinates out.
	 */
	@Override
	public boolean isRange() {
		return !locationPattern.coversAllRangeCoords();
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public boolean equals(final Object obj) {
		return obj == this || obj instanceof ILocation && LocationUtil.equals(this, (ILocation) obj);
	}

}
