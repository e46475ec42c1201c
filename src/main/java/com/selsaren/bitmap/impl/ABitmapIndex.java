package com.selsaren.bitmap.impl;

import com.selsaren.bitmap.IBitmap;
import com.selsaren.bitmap.IMatchProcedure;
import com.selsaren.bitmap.IWritableBitmapIndex;
import com.selsaren.dic.IPointList;

import gnu.trove.list.array.TIntArrayList;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Inverted bitmap index: for each level, the bitmap of each value holds the rows whose point has this value
 * at this level.
 *
 * @param <B> the type of the bitmaps
 */
public abstract class ABitmapIndex<B extends IBitmap> implements IWritableBitmapIndex, Serializable {

	private static final long serialVersionUID = 1L;

	/** The index of each level */
	protected final LevelBitmapIndex[] index;

	/** The number of rows */
	protected int size;

	/**
	 * Constructor.
	 *
	 * @param levels the number of levels
	 */
	@SuppressWarnings("unchecked")
	protected ABitmapIndex(final int levels) {
		this.index = (LevelBitmapIndex[]) Array.newInstance(LevelBitmapIndex.class, levels);
		for (int level = 0; level < levels; level++) {
			this.index[level] = createLevelIndex(level);
		}
	}

	/**
	 * @param level a level
	 * @return a new index for the level
	 */
	protected LevelBitmapIndex createLevelIndex(final int level) {
		return new LevelBitmapIndex();
	}

	/**
	 * @param length a length
	 * @return a new array of bitmaps
	 */
	protected abstract B[] createBitmapArray(int length);

	/**
	 * @return a new bitmap used as a scratch space
	 */
	protected abstract B createCacheBitmap();

	/**
	 * @return a new empty bitmap
	 */
	protected abstract B createEmptyBitmap();

	@Override
	public abstract B createBitmap();

	@Override
	public abstract B createBitmap(int initialBufferSize);

	@Override
	public abstract B createOnesBitmap(int size);

	/**
	 * @param level a level
	 * @param value a value of the level
	 * @return the bitmap of the value, created if needed
	 */
	protected B getOrCreateBitmap(final int level, final int value) {
		return this.index[level].getOrCreate(value);
	}

	@Override
	public B getBitmap(final int mappingCoord, final int i) {
		return this.index[mappingCoord].get(i);
	}

	@Override
	public int size() {
		return this.size;
	}

	@Override
	public int getLevels() {
		return this.index.length;
	}

	@Override
	public int getLevelCardinality(final int mappingCoord) {
		return this.index[mappingCoord].cardinality();
	}

	@Override
	public int append(final int[] values) {
		final int row = this.size;
		for (int level = 0; level < this.index.length; level++) {
			getOrCreateBitmap(level, values[level]).set(row);
		}
		this.size = row + 1;
		return row;
	}

	@Override
	public int append(final IPointList pointList, final int pos) {
		return append(pointList.readCoordinates(pos));
	}

	@Override
	public int append(final IPointList pointList) {
		return append(pointList, 0, pointList.size());
	}

	@Override
	public int append(final IPointList pointList, final int from, final int to) {
		int row = this.size;
		for (int pos = from; pos < to; pos++) {
			row = append(pointList, pos);
		}
		return row;
	}

	@Override
	public void clear() {
		for (int level = 0; level < this.index.length; level++) {
			this.index[level] = createLevelIndex(level);
		}
		this.size = 0;
	}

	@Override
	public List<B> getBitmaps(final int mappingCoord, final TIntArrayList ids) {
		final List<B> bitmaps = new ArrayList<>(ids.size());
		for (int i = 0; i < ids.size(); i++) {
			final B bitmap = getBitmap(mappingCoord, ids.get(i));
			if (bitmap != null) {
				bitmaps.add(bitmap);
			}
		}
		return bitmaps;
	}

	@Override
	public List<B> getOtherBitmaps(final int mappingCoordId, final TIntArrayList excludedMembers) {
		final LevelBitmapIndex level = this.index[mappingCoordId];
		final List<B> bitmaps = new ArrayList<>();
		for (int value = 0; value < level.cardinality(); value++) {
			final B bitmap = level.get(value);
			if (bitmap != null && !excludedMembers.contains(value)) {
				bitmaps.add(bitmap);
			}
		}
		return bitmaps;
	}

	/**
	 * @param level a level
	 * @param values the values, containing {@link #ANY} for all values
	 * @return the rows of one of the values at the level, or null for all rows
	 */
	protected IBitmap matchLevel(final int level, final int[] values) {
		final List<IBitmap> bitmaps = new ArrayList<>(values.length);
		for (final int value : values) {
			if (value == ANY) {
				return null;
			}
			final B bitmap = getBitmap(level, value);
			if (bitmap != null) {
				bitmaps.add(bitmap);
			}
		}
		return bitmaps.isEmpty() ? createEmptyBitmap() : or(bitmaps);
	}

	/**
	 * @param levels the values by level, {@link #ANY} for all values
	 * @param allowed the allowed rows, or null for all rows
	 * @return the rows matching the values at every level
	 */
	protected IBitmap match(final int[][] levels, final IBitmap allowed) {
		IBitmap result = allowed;
		for (int level = 0; level < levels.length; level++) {
			final IBitmap matched = matchLevel(level, levels[level]);
			if (matched != null) {
				result = result == null ? matched : matched.and(result);
			}
		}
		return result == null ? createOnesBitmap(this.size) : result == allowed ? allowed.clone() : result;
	}

	/**
	 * @param values one value per level
	 * @return the values as lists of one value
	 */
	protected static int[][] single(final int[] values) {
		final int[][] levels = new int[values.length][];
		for (int i = 0; i < values.length; i++) {
			levels[i] = new int[] { values[i] };
		}
		return levels;
	}

	@Override
	public IBitmap matchBitmap(final int[] values) {
		return match(single(values), null);
	}

	@Override
	public IBitmap matchBitmap(final int[] values, final IBitmap allowed) {
		return match(single(values), allowed);
	}

	@Override
	public IBitmap matchBitmap(final int[] values, final boolean prefixedMatch) {
		return matchBitmap(values);
	}

	@Override
	public IBitmap matchBitmap(final int[] values, final IBitmap allowed, final boolean prefixedMatch) {
		return matchBitmap(values, allowed);
	}

	@Override
	public IBitmap matchBitmap(final int[][] values) {
		return match(values, null);
	}

	@Override
	public IBitmap matchBitmap(final int[][] values, final IBitmap allowed) {
		return match(values, allowed);
	}

	@Override
	public void matchProcedure(final int[] values, final IMatchProcedure procedure, final IBitmap... and) {
		matchProcedure(single(values), procedure, and);
	}

	@Override
	public void matchProcedure(final int[][] values, final IMatchProcedure procedure, final IBitmap... and) {
		IBitmap result = match(values, null);
		for (final IBitmap filter : and) {
			result = result.and(filter);
		}
		result.forEachBit(procedure);
	}

	@Override
	public long sizeInBytes() {
		long size = 0L;
		for (final LevelBitmapIndex level : this.index) {
			for (int value = 0; value < level.cardinality(); value++) {
				final B bitmap = level.get(value);
				size += bitmap == null ? Long.BYTES : bitmap.sizeInBytes();
			}
		}
		return size;
	}

	@Override
	public long dataSizeInBytes() {
		long size = 0L;
		for (final LevelBitmapIndex level : this.index) {
			for (int value = 0; value < level.cardinality(); value++) {
				final B bitmap = level.get(value);
				size += bitmap == null ? 0L : bitmap.dataSizeInBytes();
			}
		}
		return size;
	}

	/**
	 * The bitmaps of the values of one level.
	 */
	protected class LevelBitmapIndex implements Serializable {

		private static final long serialVersionUID = 1L;

		/** The bitmaps, by value */
		protected B[] bitmaps = createBitmapArray(16);

		/** One more than the largest value */
		protected int cardinality;

		/**
		 * Constructor.
		 */
		protected LevelBitmapIndex() {
			// The bitmaps are created with their first row.
		}

		/**
		 * @param value a value
		 * @return its bitmap, or null
		 */
		protected B get(final int value) {
			return value >= 0 && value < this.cardinality ? this.bitmaps[value] : null;
		}

		/**
		 * @param value a value
		 * @return its bitmap, created if needed
		 */
		protected B getOrCreate(final int value) {
			if (value >= this.bitmaps.length) {
				this.bitmaps = Arrays.copyOf(this.bitmaps, Math.max(value + 1, this.bitmaps.length << 1));
			}
			B bitmap = this.bitmaps[value];
			if (bitmap == null) {
				bitmap = createBitmap();
				this.bitmaps[value] = bitmap;
				this.cardinality = Math.max(this.cardinality, value + 1);
			}
			return bitmap;
		}

		/**
		 * @return one more than the largest value
		 */
		protected int cardinality() {
			return this.cardinality;
		}

	}

}
