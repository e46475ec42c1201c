package com.selsaren.pivot.cube.provider.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IBitmapIndex;
import com.selsaren.bitmap.impl.LeafBitmapMatcher;
import gnu.trove.list.array.TIntArrayList;
import gnu.trove.map.hash.TLongObjectHashMap;
import java.util.function.Function;

/**
 * Compiles a dictionarized filter into a function producing the bitmap of the matching rows of a
 * leaf provider. A leaf provider holds no bitmap index: its {@link LeafBitmapMatcher} scans the
 * point index for each condition, so the bitmaps found while evaluating one filter are kept in a
 * {@link LeafConditionCache}.
 */
public class LeafFilterCompiler extends AIndexedFilterCompiler<LeafFilterCompiler.LeafConditionCache> {

	/** The bitmap matching no row. */
	public static final IBitmap FALSE_BITMAP = BitmapFilterCompiler.FALSE_BITMAP;
	/** The bitmap matching all rows: {@code null}, as for the {@link BitmapFilterCompiler}. */
	public static final IBitmap TRUE_BITMAP = null;

	/** The compiled filter matching all rows, recognised by identity. */
	public static final Function<LeafConditionCache, IBitmap> ALWAYS_TRUE = cache -> TRUE_BITMAP;
	/** The compiled filter matching no row, recognised by identity. */
	public static final Function<LeafConditionCache, IBitmap> ALWAYS_FALSE = cache -> FALSE_BITMAP;

	@Override
	protected IBitmapIndex getBitmapMatcher(final LeafConditionCache cache) {
		return cache.matcher;
	}

	@Override
	protected IBitmap falseBitmap() {
		return FALSE_BITMAP;
	}

	@Override
	protected IBitmap trueBitmap() {
		return TRUE_BITMAP;
	}

	@Override
	public Function<LeafConditionCache, IBitmap> alwaysFalse() {
		return ALWAYS_FALSE;
	}

	@Override
	public Function<LeafConditionCache, IBitmap> alwaysTrue() {
		return ALWAYS_TRUE;
	}

	@Override
	public Function<LeafConditionCache, IBitmap> equals(final int mappingCoord, final int value) {
		return cache -> {
			final IBitmap bitmap = cache.getBitmap(mappingCoord, value);
			// A null bitmap would read as TRUE
			return bitmap == null ? FALSE_BITMAP : bitmap;
		};
	}

	@Override
	public Function<LeafConditionCache, IBitmap> in(final int mappingCoord, final TIntArrayList values) {
		values.sort();
		return memoize(cache -> cache.matcher.matchInCondition(mappingCoord, values, TRUE_BITMAP, FALSE_BITMAP));
	}

	/**
	 * The bitmaps of the {@code (level, value)} conditions already matched on a
	 * {@link LeafBitmapMatcher}, for the evaluation of one filter.
	 */
	public static class LeafConditionCache {

		/** The matcher scanning the point index. */
		protected final LeafBitmapMatcher matcher;
		/** The bitmaps by condition: level in the high bits, value in the low bits. */
		protected final TLongObjectHashMap<IBitmap> bitmaps = new TLongObjectHashMap<>();

		/**
		 * @param matcher the matcher of the provider
		 */
		public LeafConditionCache(final LeafBitmapMatcher matcher) {
			this.matcher = matcher;
		}

		/**
		 * @param level a level of the point index
		 * @param value a dictionarized value of the level
		 * @return the rows whose level holds the value
		 */
		public IBitmap getBitmap(final int level, final int value) {
			final long key = ((long) level << 32) | (value & 0xFFFFFFFFL);
			IBitmap bitmap = bitmaps.get(key);
			if (bitmap == null) {
				bitmap = matcher.getBitmap(level, value);
				bitmaps.put(key, bitmap);
			}
			return bitmap;
		}

	}

}
