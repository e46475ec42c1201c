package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.concurrent.cancellable.IInterruptor;
import com.selsaren.concurrent.cancellable.impl.CancellationUtils;
import com.selsaren.dic.IDictionary;
import com.selsaren.dic.impl.ColumnarIntegerArrayDictionary;
import com.selsaren.monitoring.statistic.memory.IMemoryStatistic;
import com.selsaren.monitoring.statistic.memory.impl.DefaultMemoryStatistic;
import com.selsaren.util.impl.QfsArrays;

import gnu.trove.list.array.TIntArrayList;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lombok.SneakyThrows;

/**
 * This class is responsible for matching facts among a level
 * thanks to a bitmap index. It allows querying by component value.
 */
public class LeafBitmapMatcher implements IBitmapIndex {

	/** Levels contained in the index. */
	protected final int levels;

	/** Leaf dictionaries used to encode facts into the index. */
	protected final IDictionary<Object>[] dictionaries;

	/** Index containing all the fact of the cube encoded as integer array. */
	protected final ColumnarIntegerArrayDictionary pointIndex;

	/**
	 * Creates the bitmap matcher with the specified point index containing
	 * all the facts of a cube, leaf dictionaries and the number of levels.
	 *
	 * @param levels - number of levels of the cube.
	 * @param pointIndex - index containing all the facts of the cube.
	 * @param dictionaries - dictionaries used to encode facts into index.
	 */
	public LeafBitmapMatcher(final int levels, ColumnarIntegerArrayDictionary pointIndex, IDictionary<Object>[] dictionaries) {
		// dictionaries may be null; levels is the only pattern length that checkPatternLength
		// accepts.
		this.levels = levels;
		this.pointIndex = pointIndex;
		this.dictionaries = dictionaries;
	}

	/**
	 * Creates the bitmap matcher with the specified point index containing
	 * all the facts of a cube and the number of levels. Without dictionaries
	 * the cardinality of every level is reported as zero.
	 *
	 * @param levels - number of levels of the cube.
	 * @param pointIndex - index containing all the facts of the cube.
	 */
	public LeafBitmapMatcher(final int levels, ColumnarIntegerArrayDictionary pointIndex) {
		this(levels, pointIndex, null);
	}

	// INTERFACE IMPLEMENTATION

	@Override
	public IBitmap matchBitmap(final int[] pattern, final IBitmap filter) {
		return matchBitmap(pattern, filter, true);
	}

	@Override
	public IBitmap matchBitmap(final int[] pattern, final IBitmap filter, boolean cloneResult) {
		// A null filter means no restriction, so the unfiltered match is used. matchProcedure also
		// takes this path when it gets no filters, because and() then returns null.
		if (null == filter) {
			return matchBitmap(pattern);
		}

		// The caller's filter must stay untouched, so the scan starts at level 0 with
		// canOverwriteFilter false.
		checkPatternLength(pattern.length);
		// scan pattern levels to match each one
		return scanLevelsFrom(0, filter, pattern, false);
	}

	@Override
	public IBitmap matchBitmap(int[] pattern, boolean cloneResult) {
		return matchBitmap(pattern);
	}

	@Override
	public IBitmap matchBitmap(int[] pattern) {
		checkPatternLength(pattern.length);

		// result of the current level matching
		IBitmap currentResult = null;

		int currentLevel, size = size();

		// first step is to search the first level that has a valid pattern: no pattern (-1)
		for (currentLevel = 0; currentLevel < pattern.length; currentLevel++) {
			// -1 is the wild-card. The first constrained level is matched against all size() rows
			// to seed the result, and later levels only test rows already kept.
			if (-1 != pattern[currentLevel]) {
				// there is a pattern, match this level's bitmap
				currentResult = createBitmap(size);
				this.pointIndex.findRowsEqualToInColumn(currentLevel, Integer.valueOf(pattern[currentLevel]), size, currentResult);
				// Step past the seeded level so that scanLevelsFrom does not match it again.
				currentLevel++;
				break;
			}
		}

		if (null == currentResult) {
			// return the ones bitmap because all the pattern are no pattern (-1)
			return createOnesBitmap(size);
		}
		// The seed bitmap is owned by this method, so it may be reused as scratch space.
		return scanLevelsFrom(currentLevel, currentResult, pattern, true);
	}

	@Override
	public IBitmap matchBitmap(int[][] compositePattern) {
		checkPatternLength(compositePattern.length);
		// result of the current level matching
		IBitmap currentResult = null;
		// first step is to search the first level that has a valid pattern: no pattern (-1)
		int size = size(), currentLevel = 0;
		for (; currentLevel < compositePattern.length; currentLevel++) {
			// A level counts as a wild-card when its value list contains -1 anywhere, even beside
			// other values. For example {2, -1} matches every row.
			if (QfsArrays.contains(compositePattern[currentLevel], -1)) {
				continue;
			}
			// there is a pattern, match this level's bitmap
			currentResult = createBitmap(size);
			// Values are boxed to Integer, as in the single-value lookups.
			Set<Object> values = intArrayToObjectSet(compositePattern[currentLevel]);
			this.pointIndex.findRowsInSetInColumn(currentLevel, values, size, currentResult);
			currentLevel++;
			break;
		}

		if (null == currentResult) {
			// return the ones bitmap
			return createOnesBitmap(size);
		}
		// scan pattern levels to match each one
		return scanLevelsFrom(currentLevel, currentResult, compositePattern, true);
	}

	@Override
	public IBitmap matchBitmap(int[][] compositePattern, IBitmap filter) {
		if (null == filter) {
			return matchBitmap(compositePattern);
		}
		checkPatternLength(compositePattern.length);
		return scanLevelsFrom(0, filter, compositePattern, false);
	}

	/**
	 * Scans all levels of the pattern to refine the filter.
	 *
	 * @param startLevel - index of the level to start scan at.
	 * @param filter - initial filter to apply on the pattern matching.
	 * @param pattern - pattern to match.
	 * @param canOverwriteFilter - whether the given filter may be reused to hold intermediate results.
	 * @return a bitmap filtered with all the levels of the pattern which have a valid value
	 * (different from wild-card, i.e. -1).
	 */
	@SneakyThrows
	protected IBitmap scanLevelsFrom(int startLevel, final IBitmap filter, final int[] pattern, boolean canOverwriteFilter) {
		// When every level from startLevel is a wild-card, no swap happens and the input filter
		// itself is the result, hence the clone check at the end.
		IBitmap currentFilter = filter, currentResult = null;

		final int size = size();

		for (int level = startLevel; level < pattern.length; level++) {
			// Two bitmaps alternate: each level reads currentFilter, writes currentResult, then
			// they swap. After a swap currentResult may be the caller's filter, which is replaced
			// by a fresh bitmap unless canOverwriteFilter allows clearing it.
			if (-1 != pattern[level]) {
				// there is a pattern, match this level's bitmap
				if (null == currentResult || (currentResult == filter && !canOverwriteFilter)) {
					currentResult = createBitmap(size);
				} else {
					currentResult.clear();
				}
				// Only rows set in the current filter are tested, so the cost drops as each level
				// narrows the match.
				this.pointIndex.findRowsEqualToInColumn(level, pattern[level], currentFilter.getIterator(), currentResult);
				IBitmap aux = currentResult;
				currentResult = currentFilter;
				currentFilter = aux;
			}
		}

		// if we are still on the inital filter and cannot overwrite it
		if (currentFilter == filter && !canOverwriteFilter) {
			// clone is necessary
			return filter.clone();
		} else {
			// currentFilter is either a bitmap created here or a filter the caller allowed to be
			// overwritten.
			return currentFilter;
		}
	}

	/**
	 * Scans all levels of the pattern (with composite values) to refine the filter.
	 *
	 * @param startLevel - index of the level to start scan at.
	 * @param filter - initial filter to apply on the pattern matching.
	 * @param compositePattern - pattern to match.
	 * @param canOverwriteFilter - whether the given filter may be reused to hold intermediate results.
	 * @return a bitmap filtered with all the levels of the pattern which have a valid value
	 * (different from wild-card, i.e. -1).
	 */
	@SneakyThrows
	protected IBitmap scanLevelsFrom(int startLevel, final IBitmap filter, final int[][] compositePattern, boolean canOverwriteFilter) {
		IBitmap currentFilter = filter, currentResult = null;

		final int size = size();

		for (int level = startLevel; level < compositePattern.length; level++) {
			// Same ping-pong as the single-value scan; any -1 among a level's values skips that
			// level.
			if (QfsArrays.contains(compositePattern[level], -1)) {
				continue;
			}
			Set<Object> values = intArrayToObjectSet(compositePattern[level]);

			// there is a pattern, match this level's bitmap
			if (null == currentResult || (currentResult == filter && !canOverwriteFilter)) {
				currentResult = createBitmap(size);
			} else {
				currentResult.clear();
			}
			this.pointIndex.findRowsInSetInColumn(level, values, currentFilter.getIterator(), currentResult);
			IBitmap aux = currentResult;
			currentResult = currentFilter;
			currentFilter = aux;
		}

		// if we are still on the initial filter and cannot overwrite it
		if (currentFilter == filter && !canOverwriteFilter) {
			// clone is necessary
			return filter.clone();
		} else {
			return currentFilter;
		}
	}

	/**
	 * Duplicate values collapse into one entry.
	 */
	protected Set<Object> intArrayToObjectSet(int[] values) {
		Set<Object> result = new HashSet<>();
		for (int value : values) {
			result.add(value);
		}
		return result;
	}

	@Override
	public void matchProcedure(int[] pattern, IMatchProcedure procedure, IBitmap... filters) {
		// With every level a wild-card the pattern matches all rows, so only the filters need
		// intersecting. With no filters, every row of the index is visited.
		boolean allWildcard = true;
		for (int i : pattern) {
			if (-1 != i) {
				allWildcard = false;
				break;
			}
		}
		if (allWildcard) {
			// No need to compute the matchBitmap.
			and(procedure, filters);
		} else {
			// and(filters) returns null when there are no filters, and matchBitmap treats that as
			// no filter.
			matchBitmap(pattern, and(filters)).forEachBit(procedure);
		}
	}


	@Override
	public void matchProcedure(int[][] pattern, IMatchProcedure procedure, IBitmap... filters) {
		boolean allWildcard = true;
		for (int[] values : pattern) {
			// As in matchBitmap, any -1 in a level's values makes it a wild-card.
			if (!QfsArrays.contains(values, -1)) {
				allWildcard = false;
				break;
			}
		}
		if (allWildcard) {
			// No need to compute the matchBitmap.
			and(procedure, filters);
		} else {
			matchBitmap(pattern, and(filters)).forEachBit(procedure);
		}
	}

	@Override
	public int size() {
		return this.pointIndex.size();
	}

	@Override
	public int getLevelCardinality(int level) {
		// Without dictionaries every level reports 0, so getOtherBitmaps then returns an empty
		// list.
		return null == this.dictionaries ? 0 : this.dictionaries[level].size();
	}

	@Override
	public IBitmap getBitmap(int level, int value) {
		IBitmap result = createBitmap();
		int size = size();
		this.pointIndex.findRowsEqualToInColumn(level, Integer.valueOf(value), size, result);
		return result;
	}

	@Override
	public List<? extends IBitmap> getBitmaps(int level, TIntArrayList positions) {
		IBitmap result = createBitmap();
		int size = size();
		final Set<Object> values = new HashSet<>();
		positions.forEach(values::add);
		this.pointIndex.findRowsInSetInColumn(level, values, size, result);
		// All requested values are matched into one bitmap, so the list holds at most one element
		// and is empty when no row matches.
		return result.isEmpty() ? Collections.emptyList() : Collections.singletonList(result);
	}

	@Override
	public List<? extends IBitmap> getOtherBitmaps(int level, TIntArrayList excluded) {
		// excluded must be sorted ascending, with distinct values below the level cardinality,
		// because the first loop walks it in step with i. For example, with cardinality 5 and
		// excluded [1, 3], the first loop matches 0 and 2 and stops after 3, and the second loop
		// matches 4. All matches go into one bitmap.
		int numExcluded = excluded.size();
		IBitmap result = createBitmap();
		int size = size();
		IInterruptor interruptor = null;
		for (int i = 0, excludedInd = 0, levelCardinality = getLevelCardinality(level); i < levelCardinality && excludedInd < numExcluded; i++) {
			// Cancellation is checked once every 128 values (i = 1, 129, 257, ...). The
			// interruptor is looked up only when first needed.
			if ((i & 127) == 1) {
				if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}
				interruptor.checkInterruption();
			}
			if (excluded.getQuick(excludedInd) == i) {
				excludedInd++;
			} else {
				this.pointIndex.findRowsEqualToInColumn(level, Integer.valueOf(i), size, result);
			}
		}
		// with no excluded value, every value of the level is matched
		int first = numExcluded == 0 ? 0 : excluded.getQuick(numExcluded - 1) + 1;
		for (int i = first, levelCardinality = getLevelCardinality(level); i < levelCardinality; i++) {
			if ((i & 127) == 1) {
				if (interruptor == null) {
					interruptor = CancellationUtils.getCurrentInterruptor();
				}
				interruptor.checkInterruption();
			}
			this.pointIndex.findRowsEqualToInColumn(level, Integer.valueOf(i), size, result);
		}
		return result.isEmpty() ? Collections.emptyList() : Collections.singletonList(result);
	}

	private void checkPatternLength(int patternLength) {
		if (levels != patternLength) {
			throw new IllegalArgumentException("The pattern has incorrect size. Expected " + levels + ", found " + patternLength + ".");
		}
	}

	/**
	 * Returns the "logical and" of the given bitmaps.
	 *
	 * @param bitmaps - the bitmaps on which the "logical and" must be processed.
	 * @return a {@link IBitmap} which is the "logical and" of the given bitmaps.
	 */
	@Override
	@SneakyThrows
	public IBitmap and(IBitmap... bitmaps) {
		// No bitmap means no constraint; matchBitmap reads the null result as "no filter".
		if (null == bitmaps || 0 == bitmaps.length) {
			return null;
		}
		// the first bitmap is cloned so that the inputs are left untouched
		IBitmap result = bitmaps[0].clone();
		// we use only one cache allocation to apply the successive "and"
		IBitmap cacheBitmap = null;
		for (int i = 1; i < bitmaps.length; i++) {
			if (null == cacheBitmap) {
				cacheBitmap = createBitmap();
			} else {
				cacheBitmap.clear();
			}
			// the "and" is written into the cache, then result and cache are swapped
			result.and(bitmaps[i], cacheBitmap);
			IBitmap aux = result;
			result = cacheBitmap;
			cacheBitmap = aux;
		}
		return result;
	}

	@Override
	public void and(IMatchProcedure procedure, IBitmap[] filters) {
		if (null == filters || 0 == filters.length) {
			// Every row is offered to the procedure in order, stopping as soon as it returns
			// false.
			for (int row = 0; row < size(); row++) {
				if (!procedure.match(row)) {
					return;
				}
			}
		} else {
			and(filters).forEachBit(procedure);
		}
	}
	
	@Override
	public IBitmap or(List<? extends IBitmap> bitmaps) {
		if (null == bitmaps || 0 == bitmaps.size()) {
			return createBitmap();
		}
		// With a single element, that element itself is returned, not a new bitmap.
		IBitmap result = bitmaps.get(0);
		for (int i = 1; i < bitmaps.size(); i++) {
			result = result.or(bitmaps.get(i));
		}
		return result;
	}

	@Override
	public IBitmap createBitmap() {
		// At least 1, so an empty index still gets a non-zero initial buffer size.
		return createBitmap(Math.max(1, size()));
	}

	@Override
	public IBitmap createBitmap(int initialBufferSize) {
		return new ChunkedBitmap(initialBufferSize);
	}

	@Override
	public IBitmap createOnesBitmap(int size) {
		return ChunkedBitmap.ones(size);
	}

	@Override
	public int getLevels() {
		return this.levels;
	}

	@Override
	public long sizeInBytes() {
		return this.pointIndex.getTotalMemoryFootprint();
	}

	@Override
	public long dataSizeInBytes() {
		return sizeInBytes();
	}

	@Override
	public IMemoryStatistic getMemoryStatistic() {
		return new DefaultMemoryStatistic.Builder()
				.withName("BitmapIndex")
				.withCreatorClasses(this.getClass())
				.build();
	}
}
