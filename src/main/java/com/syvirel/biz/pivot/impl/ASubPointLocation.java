package com.syvirel.biz.pivot.impl;

import com.syvirel.biz.pivot.ILocation;
import com.syvirel.biz.pivot.ILocationPattern;
import com.syvirel.biz.pivot.IPointLocationBuilder;
import com.syvirel.biz.pivot.IPointLocationReader;
import com.syvirel.biz.pivot.cube.provider.IHierarchicalMapping;

import java.util.Arrays;

/**
 * {@link ILocation} implementation for builders.
 * <p>
 * This particular implementation only reads values from a builder.
 * <p>
 * It is intended to avoid the cost of copying a builder's content when a partial location (with range coordinates) is needed.
 * 
 *
 */
public abstract class ASubPointLocation implements  IPointLocationReader {

	/**
	 * The wrapped builder.
	 */
	protected final PointLocationBuilder builder;
	
	/**
	 * Array to read the applicable range coord values in the builder.
	 * Have to match the {@link PointLocationBuilder#rangeCoordsToMappingIndexes} property of the builder.
	 */
	protected final int[] rangeCoordValues;
	
	/**
	 * Constructor of {@link ASubPointLocation}.
	 * 
	 * @param builder The wrapped builder.
	 * @param rangeCoordValues The coordinates of the location to uses when reading coordinates inside the range.
	 */
	protected ASubPointLocation(PointLocationBuilder builder, int[] rangeCoordValues) {
		this.builder = builder;
		this.rangeCoordValues = rangeCoordValues;
	}
	
	/**
	 * @return The new hash code.
	 */
	protected int computeHashCode() {
		// The hash starts from the builder's partialHashCode and adds one term per range
		// coordinate. A negative dictionary value counts as a null coordinate.
		final int[] rangeCoordToMappingIndexes = this.builder.rangeCoordsToMappingIndexes;
		final IHierarchicalMapping mapping = this.builder.mapping;
		int hashCode = this.builder.partialHashCode;
		final int numRangeCoords = this.rangeCoordValues.length;
		for(int c=0;c<numRangeCoords;++c) {
			final int mappingIdx = rangeCoordToMappingIndexes[c];
			final int coordValue = this.rangeCoordValues[c];
			final Object coordinate = coordValue>=0
					? mapping.getDictionaries()[mappingIdx].read(coordValue)
					: null;
			// Mapping hierarchy indexes are one higher than location hierarchy indexes, hence the
			// -1. getCoordinate applies +1 in the other direction.
			final int hier = mapping.getHierarchyIndex(mappingIdx)-1;
			final int level = mapping.getLevelIndex(mappingIdx);
			final int coef = LocationUtil.hashMix(hier, level);
			if(coordinate != null) {
				hashCode+=coef * coordinate.hashCode();
			} else {
				// Fixed hash used for null coordinates
				hashCode+=coef * ILocation.WILDCARD_HASHCODE;
			}
		}
		return hashCode;
	}
	
	@Override
	public int getHierarchyCount() {
		return this.builder.scopeLocation.getHierarchyCount();
	}
	@Override
	public int getLevelDepth(final int hierarchyIndex) {
		return this.builder.scopeLocation.getLevelDepth(hierarchyIndex);
	}
	@Override
	public boolean isCoordinateExpressed(int mappingIdx) {
		// Notice that this only return true for the fully expressed coordinates of the pattern (including range coordinates).
		final IHierarchicalMapping mapping = this.builder.mapping;
		final int h = mapping.getHierarchyIndex(mappingIdx) -1;
		final int l = mapping.getLevelIndex(mappingIdx);
		// A coordinate is expressed only when its level lies within the scope depth of its
		// hierarchy.
		return this.builder.scopeLocation.getLevelDepth(h) > l;
	}
	@Override
	public Object getCoordinate(final int hierarchyIndex, final int levelIndex) {
		final PointLocationBuilder writer = this.builder;
		// Handle AllMember for range coords
		if(levelIndex==0 && writer.mapping.hierarchyHasAll(hierarchyIndex+1)) {  return "AllMember"; }			
		final int mappingIdx = writer.mapping.getCoordinate(hierarchyIndex+1, levelIndex);
		final int valueDic = this.getDictionarizedCoordinate(mappingIdx);
		// A negative dictionarized value means no member and yields null.
		return valueDic >=0
				? writer.mapping.getDictionaries()[mappingIdx].read(valueDic)
				: null;
	}
	@Override
	public Object[][] arrayCopy() {
		final PointLocationBuilder writer = this.builder;
		final IHierarchicalMapping mapping = writer.mapping;
		final int[] rangeCoords = writer.rangeCoordsToMappingIndexes;
		final int[] rangeCoordValues = this.rangeCoordValues;
		// The copy starts from the scope location, then each range coordinate cell is overwritten
		// with the value this location holds.
		final Object[][] copy = writer.scopeLocation.arrayCopy();
		final int numRangeCoords = rangeCoords.length;
		for(int expressedCoord=0;expressedCoord<numRangeCoords;++expressedCoord) {
			final int mappingIdx = rangeCoords[expressedCoord];
			final int valueDic = rangeCoordValues[expressedCoord];
			final Object value = valueDic>=0
					? writer.mapping.getDictionaries()[mappingIdx].read(valueDic)
					: null;
			copy[mapping.getHierarchyIndex(mappingIdx)-1][mapping.getLevelIndex(mappingIdx)] = value;				
		}
		return copy;
	}
	
	@Override
	public boolean isRange() {
		return false;
	}
	
	@Override
	public ILocationPattern createPattern(boolean[][] pattern) {
		return new LocationPattern(this, pattern);
	}
	
	@Override
	public ILocationPattern createRangeCoordPattern() {
		return new LocationPattern(this);
	}
	
	@Override
	public IHierarchicalMapping getMapping() {
		return this.builder.mapping;
	}
	
	@Override
	public int getDictionarizedCoordinate(final int mappingIdx) {
		final int scopePointVal = this.builder.scopePoint[mappingIdx];
		// Values below -1 encode a range coordinate index as -v-2. For example, -2 reads
		// rangeCoordValues[0] and -5 reads rangeCoordValues[3]. Values of -1 or above are returned
		// unchanged.
		return scopePointVal < -1
				? this.rangeCoordValues[-scopePointVal - 2]
				: scopePointVal;
	}
	
	@Override
	public IPointLocationBuilder getPointLocationPattern() {
		return this.builder;
	}
	
	@Override
	public int[] getExpressedValues() {
		// This is the internal array, not a copy. Changing its contents changes this location and
		// its hash.
		return this.rangeCoordValues;
	}
	
	@Override
	public abstract int hashCode();
	
	@Override
	public boolean equals(final Object obj) {
		if(obj==null) { return false; }
		if(obj==this) { return  true; }
		if(obj instanceof ASubPointLocation) {
			return equals(this, (ASubPointLocation) obj);
		} else if (obj instanceof ILocation) {
			return LocationUtil.equals(this, (ILocation) obj);
		} else {
			return false;
		}
	}
	
	protected static boolean equals(final ASubPointLocation l1, final ASubPointLocation l2) {
		// Optimized the common case of same builder with equal positions
		if(l1.builder==l2.builder) {
			// A shared builder means a shared scope point, so only the range values can differ.
			return Arrays.equals(l1.rangeCoordValues, l2.rangeCoordValues);
		}
		// Compare the scope points, resolving range coordinates when needed
		final int[] scope1 = l1.builder.scopePoint;
		final int[] scope2 = l2.builder.scopePoint;
		// The length of the first scope point is used for both, so the two builders must have the
		// same mapping size.
		final int numCoords = scope1.length;
		for(int c=0;c<numCoords;++c) {
			final int val1 = scope1[c];
			final int val2 = scope2[c];
			// Two fixed values are compared directly. If either side is a range slot, both are
			// resolved through getDictionarizedCoordinate.
			if(val1 >= -1 && val2 >= -1) {
				if(val1 != val2) {
					return false;
				}
			} else {
				if(l1.getDictionarizedCoordinate(c) != l2.getDictionarizedCoordinate(c)) {
					return false;
				}
			}
		}
		return true;
	}
	
	/**
	 * Gets the string representation of the location.<br/>
	 * It contains an ordered paths in the cube for each hierarchy.
	 */
	@Override
	public String toString() {
		return LocationUtil.locationToString(this);
	}
	
}
