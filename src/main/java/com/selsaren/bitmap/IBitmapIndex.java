package com.selsaren.bitmap;

import com.selsaren.monitoring.memory.IMemoryMonitored;

import gnu.trove.list.array.TIntArrayList;

import java.util.List;

/**
 * The {@link IBitmapIndex} class describes a BitmapIndex across multiple dimensions.
 */
public interface IBitmapIndex extends IMemoryMonitored {

	/**
	 * In case of in condition, define an algorithm to know when we should select the included bitmaps or the non included
	 * bitmaps, in order to limit the number of operations
	 */
	double MATCH_FROM_ALLOWED_RATIO_THRESHOLD = 0.666_666_666_666_666_6;

	/** A wildcard value. */
	int ANY = -1;

	/**
	 * Function that allows to retrieve directly a concrete bitmap implementation.
	 * 
	 * @param values
	 *            The condition
	 * @return the bitmap containing all ids matching the specified condition
	 */
	public IBitmap matchBitmap(int[] values);

	public IBitmap matchBitmap(int[] values, IBitmap allowed);

	/**
	 * Function that allows to retrieve directly a concrete bitmap implementation.
	 * 
	 * @param values
	 *            The condition
	 * @param prefixedMatch
	 *            If true, match all rows with values prefixed by the given values
	 * @return the bitmap containing all ids matching the specified condition
	 */
	public IBitmap matchBitmap(int[] values, boolean prefixedMatch);

	public IBitmap matchBitmap(int[] values, IBitmap allowed, boolean prefixedMatch);

	/**
	 * Function that allows to retrieve directly a concrete bitmap implementation.
	 * 
	 * @param values
	 *            The condition
	 * @return the bitmap containing all ids matching the specified condition
	 */
	public IBitmap matchBitmap(int[][] values);

	public IBitmap matchBitmap(int[][] values, IBitmap allowed);

	/**
	 * This method is responsible to evaluate a given condition against the index in order to find matching row(s). It directly
	 * streams each matching row to the procedure instead of returning a bitmap.
	 * 
	 * 
	 * @param values
	 * 
	 * @param procedure
	 * 
	 * @param and
	 *            Additional allowed elements
	 */
	public void matchProcedure(int[] values, IMatchProcedure procedure, IBitmap... and);

	/**
	 * This method is responsible to evaluate a given condition against the index in order to find matching row(s). It implements
	 * the logic of the function {@link #matchBitmap(int[][])} except that it directly streams each matching row instead of
	 * returning a bitmap.
	 * 
	 * @param values
	 * 
	 * @param procedure
	 * 
	 * @param and
	 *            Additional allowed elements
	 */
	public void matchProcedure(int[][] values, IMatchProcedure procedure, IBitmap... and);

	/**
	 * Creates a bitmap corresponding to a forEach on the excluded values. Allows to optimize the operations when the number of
	 * excluded values is smaller than the size of the level
	 * 
	 * @param mappingCoord
	 * 
	 * @param excluded
	 *            Points to exclude
	 * @param trueBitmap
	 *            Bitmap returned when no excluded value is found
	 * @return the resulting bitmap
	 */
	public default IBitmap matchFromExcludedValues(int mappingCoord, TIntArrayList excluded, IBitmap trueBitmap) {
		// These are the bitmaps of every level value not in the list. The list holds the values
		// the caller wants, despite the parameter name.
		final List<? extends IBitmap> excludedFilters = getOtherBitmaps(mappingCoord, excluded);
		// An empty result means the list covers every value of the level, so all rows match. The
		// caller's trueBitmap is returned as the same instance.
		if (!excludedFilters.isEmpty()) {
			// The OR collects every row whose value is outside the list. Negating it leaves the
			// rows whose value is in the list.
			final IBitmap excludedFilter = or(excludedFilters);
			excludedFilter.not(size());
			return excludedFilter;
		} else {
			// No excluded value, everything is included
			return trueBitmap;
		}
	}

	/**
	 * Creates a bitmap corresponding to a forEach on the included values
	 * 
	 * @param mappingCoord
	 * 
	 * @param included
	 *            Values to include
	 * @param falseBitmap
	 *            Bitmap returned when no included value is found
	 * @return the resulting bitmap
	 */
	public default IBitmap matchFromIncludedValues(int mappingCoord, TIntArrayList included, IBitmap falseBitmap) {
		final List<? extends IBitmap> includedFilters = getBitmaps(mappingCoord, included);
		// No bitmap exists for any listed value, so nothing matches. The caller's falseBitmap is
		// returned as the same instance.
		if (!includedFilters.isEmpty()) {
			return or(includedFilters);
		} else {
			// no included value is found in the level, no result for this filter
			return falseBitmap;
		}
	}

	/**
	 *
	 * @param mappingCoord
	 * @param values
	 *            The condition
	 * @return whether to match the rows to exclude or not depending on the condition
	 */
	public default boolean shouldMatchFromExcludedValues(int mappingCoord, TIntArrayList values) {
		// With a level cardinality of 30 the threshold is about 20. A list of 19 values goes
		// through the included bitmaps, while 21 values go through the bitmaps of the other values
		// instead, so fewer bitmaps are ORed either way.
		return values.size() >= this.getLevelCardinality(mappingCoord) * MATCH_FROM_ALLOWED_RATIO_THRESHOLD;
	}

	/**
	 * @param mappingCoord
	 * 
	 * @param filter
	 *            The condition
	 * @return the bitmaps containing all ids matching the specified condition
	 */
	public default IBitmap matchInCondition(int mappingCoord, TIntArrayList filter, IBitmap trueBitmap, IBitmap falseBitmap) {
		// Both branches give the rows whose value is in the filter. Only the number of bitmaps
		// combined differs.
		final IBitmap bitmap;
		if (this.shouldMatchFromExcludedValues(mappingCoord, filter)) {
			bitmap = matchFromExcludedValues(mappingCoord, filter, trueBitmap);
		} else {
			bitmap = matchFromIncludedValues(mappingCoord, filter, falseBitmap);
		}
		return bitmap;
	}

	/**
	 * @return size in number of rows of the bitmap index
	 */
	int size();

	public int getLevelCardinality(int mappingCoord);

	public IBitmap getBitmap(int mappingCoord, int i);

	public List<? extends IBitmap> getBitmaps(int mappingCoord, TIntArrayList ids);

	/**
	 * Returns every bitmap of a given property except the bitmaps for the given ids
	 * 
	 * @param mappingCoordId
	 *            Index of the property
	 * @param excludedMembers
	 *            Values of the property to remove or exclude
	 * @return filters for the values not in the list of matches for this property
	 */
	public List<? extends IBitmap> getOtherBitmaps(int mappingCoordId, TIntArrayList excludedMembers);

	public IBitmap and(IBitmap... bitmaps);

	void and(IMatchProcedure procedure, IBitmap[] bitmaps);

	public IBitmap or(List<? extends IBitmap> filters);

	/**
	 * @return a Bitmap instance corresponding to the setup of this bitmap index.
	 */
	public IBitmap createBitmap();

	public IBitmap createBitmap(final int expectedSize);

	public IBitmap createOnesBitmap(int size);

	public int getLevels();

	long sizeInBytes();

	long dataSizeInBytes();

}
