package com.syvirel.biz.pivot.impl;

import com.selsaren.logging.MessagesCore;
import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collection;
import java.util.logging.Logger;

/**
 * The Location class holds a coordinate for each {@link IHierarchy hierarchy}
 * from its {@link IActivePivotVersion Pivot version}. <br/>
 * Coordinates are stored in an array that containing, for each hierarchy, an
 * object array of coordinates, indexed by the level ordinal.
 * <ul>
 * <li>Coordinates can be <code>null</code> when it is not indicated in the
 * location.</li>
 * <li>Coordinates can be collections, in which case the location is a
 * range.</li>
 * </ul>
 *
 */
public final class Location implements ILocation, Externalizable {

	/** Default serialVersionUID. */
	private static final long serialVersionUID = 444916353209434334L;
	final static Logger logger = MessagesCore.getLogger(Location.class);

	/**
	 * The "[hierarchyIndex][levelDepth]" array of coordinates.
	 */
	protected Object[][] arrayLocation;

	/**
	 * The hashCode of this location (computed during construction)
	 */
	protected int hashCode;

	/**
	 * Whether the location contains a collection or a <code>null</code>
	 * coordinate.
	 */
	protected boolean isRange;

	/**
	 * Empty location: zero hierarchies, hash 0, not a range.
	 */
	public Location() {
		super();
		arrayLocation = new Object[0][0];
		hashCode = 0;
		isRange = false;
	}

	public Location(final String stringLocation) {
		this(LocationUtil.stringToArrayLocation(stringLocation));
	}
	
	/**
	 * Returns a Location containing the arrayLocation arrays. Do NOT modified
	 * this array after the call to this method
	 * 
	 * @param arrayLocation
	 */
	public Location(final Object[][] arrayLocation) {
		// The array is kept without copying. Changing it later makes hashCode and isRange stale.
		this.arrayLocation = arrayLocation;
		computeHashCodeAndIsRange(arrayLocation);
	}

	/* Constructor */
	public Location(final ILocation location) {
		// The hash is taken from the source rather than recomputed. Equality with other Locations,
		// which compares hashes first, needs the source to use the same hash formula.
		arrayLocation = location.arrayCopy();
		hashCode = location.hashCode();
		isRange = location.isRange();
	}

	@Override
	public boolean isRange() {
		return isRange;
	}

	@Override
	public int hashCode() {
		return hashCode;
	}

	@Override
	public Object getCoordinate(final int hierarchyIdx, final int levelIndex) {
		return arrayLocation[hierarchyIdx][levelIndex];
	}

	@Override
	public int getHierarchyCount() {
		return arrayLocation.length;
	}

	@Override
	public int getLevelDepth(final int hierarchyIdx) {
		// A null hierarchy entry counts as depth 0.
		return arrayLocation[hierarchyIdx] == null
				? 0 : arrayLocation[hierarchyIdx].length;
	}

	@Override
	final public boolean equals(final Object obj) {
		if (obj == null) {
			return false;
		} else if (obj == this) {
			return true;
		} else if (obj instanceof Location) {
			return equals(this, (Location) obj);
		} else if (obj instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) obj);
		} else {
			// Not an ILocation
			return false;
		}
	}

	final protected static boolean equals(final Location l1, final Location l2) {
		// Comparing the precomputed hashes first gives a cheap reject before the arrays are
		// walked.
		if (l1.hashCode != l2.hashCode) {
			return false;
		} else {
			final Object[][] array1 = l1.arrayLocation;
			final Object[][] array2 = l2.arrayLocation;

			final int l = array1.length;
			if (l != array2.length)
				return false;
			// The first pass checks shapes only. A null hierarchy matches an empty one, and
			// otherwise the lengths must be equal.
			for (int i = 0; i < l; i++)
				if (array1[i] == null) {
					if ((array2[i] != null) && (array2[i].length > 0))
						return false;
				} else if (array2[i] == null) {
					if (array1[i].length > 0)
						return false;
				} else if (array1[i].length != array2[i].length)
					return false;
			// The second pass compares coordinates by equals. Null coordinates only match null.
			for (int i = 0; i < l; i++)
				if (array1[i] != null)
					for (int j = 0; j < array1[i].length; j++)
						if (array1[i][j] == null) {
							if (array2[i][j] != null)
								return false;
						} else if (!array1[i][j].equals(array2[i][j]))
							return false;
			return true;
		}
	}

	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}

	@Override
	public Object[][] arrayCopy() {
		// The outer and inner arrays are copied, but the coordinate objects themselves are shared.
		if (arrayLocation == null) {
			return null;
		}
		final Object[][] copy = new Object[arrayLocation.length][];
		for (int i = 0; i < arrayLocation.length; i++) {
			if (arrayLocation[i] == null) {
				copy[i] = null;
			} else {
				copy[i] = new Object[arrayLocation[i].length];
				System.arraycopy(arrayLocation[i], 0, copy[i], 0, arrayLocation[i].length);
			}
		}
		return copy;
	}

	@Override
	public ILocationPattern createPattern(final boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}

	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}

	/**
	 * For serialization
	 */
	@Override
	public void writeExternal(final ObjectOutput out) throws IOException {
		LocationUtil.writeExternal(this, out);
	}

	/**
	 * For deserialization
	 */
	@Override
	public void readExternal(final ObjectInput in) throws IOException,
			ClassNotFoundException {
		// Layout read: hierarchy count, then for each hierarchy its level count followed by that
		// many coordinate objects.
		final int numHierarchies = in.readInt();

		final Object[][] locArray = (arrayLocation = new Object[numHierarchies][]);
		for (int h = 0; h < numHierarchies; h++) {

			final int numLevels = in.readInt();

			final Object[] lvlArray = (locArray[h] = new Object[numLevels]);
			for (int l = 0; l < numLevels; l++) {
				lvlArray[l] = in.readObject();
			}
		}

		// The hash and range flag are recomputed from the data, not read from the stream.
		computeHashCodeAndIsRange(arrayLocation);
	}

	/**
	 * Computes the hashCode and the isRange status at the current position. <br/>
	 * A location is a range when it contains at least one collection or one
	 * <code>null</code> coordinate.
	 */
	protected void computeHashCodeAndIsRange(final Object[][] arrayLocation) {
		boolean isRangeTmp = false;
		int hashCodeTmp = 0;

		for (int d = 0; d < arrayLocation.length; d++) {
			final Object[] hierarchy = arrayLocation[d];
			if (hierarchy != null) {
				for (int l = 0; l < hierarchy.length; l++) {
					// Each position gets its own coefficient, so the same value at a different
					// hierarchy or level changes the hash. The sum may overflow and wrap.
					final int coef = LocationUtil.hashMix(d, l);
					final Object coordinate = hierarchy[l];
					if (coordinate != null) {
						if (coordinate instanceof Collection<?>) {
							isRangeTmp = true;
						}
						hashCodeTmp += coef * coordinate.hashCode();
					} else {
						// A null value indicating the absence of member
						isRangeTmp = true;
						// A missing member adds a fixed constant instead of 0, so it still affects
						// the hash. It also makes the location a range.
						hashCodeTmp += coef * ILocation.WILDCARD_HASHCODE;
					}
				}
			}
		}
		this.hashCode = hashCodeTmp;
		this.isRange = isRangeTmp;
	}
}
